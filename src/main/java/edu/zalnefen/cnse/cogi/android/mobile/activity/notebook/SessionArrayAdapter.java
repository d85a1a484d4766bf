/*
 * Shows the notebook's sessions as a list with date-group header rows placed between them. Session
 * rows and headers share the single sessionsAndHeaders list, and every position-based method reads
 * from it. The constructor and refresh(List) copy the sessions into that list, then createHeaders
 * inserts headers at computed indexes. getView chooses the row or header layout for each position.
 * Each session row has a ViewInfo holder with a SessionObserver and a background updater that
 * recomputes cached counts and redraws the row. Network, cloud and sync flags set by the caller
 * decide which sync icon a row shows.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.notebook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.android.util.date.DateGroupGenerator;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.SessionObserver;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class SessionArrayAdapter extends ArrayAdapter<ListItem>
{
	public static final String LOG_TAG = "SessionArrayAdapter";

	/**
	 * Read from ConnectivityManager in the constructor and in refresh(). The other three flags
	 * change only through their setters and take effect the next time rows are drawn.
	 */
	private boolean hasInternetConnection;
	private boolean isWifiOnlyDisablingSyc;
	private boolean isCloudSyncAllowed;
	private boolean userHasCloud;

	/**
	 * Session rows plus inserted SessionHeader items, in display order. Every adapter position
	 * indexes this list, not sessions.
	 */
	private List<ListItem> sessionsAndHeaders = new ArrayList<ListItem>();
	/**
	 * This is the same list object passed to the constructor, so refresh(List) clears and refills
	 * the caller's list as well.
	 */
	private final List<SessionListItem> sessions;
	private final Handler updateHandler;
	private OnPlayAllListener onPlayAllListener;
	private boolean searchResultsMode = false;
	/**
	 * Holds one observer per inflated row view, not per session. Recycled views reuse the observer
	 * they already have.
	 */
	private final Set<SessionObserver> sessionObservers = new HashSet<>();

	/**
	 * A date group with fewer rows than this does not keep its own header; its header is replaced
	 * by one for the merged group.
	 */
	private final static int MIN_ITEMS_PER_GROUP = 2;
	/**
	 * Outside search mode, the first three sessions sit under the RECENT header and are skipped by
	 * the date grouping.
	 */
	private final static int COUNT_ITEMS_RECENT = 3;

	SessionArrayAdapter(Context context, List<SessionListItem> sessions, Handler updateHandler)
	{
		super(context, R.layout.session_adapter_item);
		this.sessions = sessions;
		this.updateHandler = updateHandler;
		updateNetworkConnectionState();
		this.sessionsAndHeaders.addAll(sessions);
		// searchResultsMode is still false here, so the first layout always includes the RECENT
		// header. Switching to search mode needs refresh(List) to regroup the list.
		createHeaders();
	}

	/**
	 * Stops the observers of every row view this adapter has inflated. If a row is bound again
	 * later, getSessionItemView calls start on its observer again.
	 */
	void stopObservers()
	{
		for (SessionObserver observer : sessionObservers)
		{
			observer.stop(getContext());
		}
	}

	void setOnPlayAllListener(OnPlayAllListener onPlayAllListener)
	{
		this.onPlayAllListener = onPlayAllListener;
	}

	/**
	 * Walks the sessions in list order and inserts a header wherever a session's date group is not
	 * contained in the previous group. pushHeadersDown holds the index of the most recent header,
	 * and headersAdded shifts session indexes past the headers already inserted. Outside search
	 * mode, the RECENT header is added at index 0 only after all other indexes are computed.
	 */
	private void createHeaders()
	{
		int pushHeadersDown = 0;
		int headersAdded = 0;
		int itemsSinceLastHeader = 0;

		// With three or fewer sessions outside search mode, all of them fall under the single
		// RECENT header. In search mode an empty list adds no headers at all.
		if (isSearchResultsMode() || sessions.size() > COUNT_ITEMS_RECENT)
		{
			// Start the generator from the current timestamp
			DateGroupGenerator timeGroups = new DateGroupGenerator(System.currentTimeMillis());

			// Show a group at the top that contains the "recent" sessions first.
			// This only occur when not in search mode.
			DateGroupGenerator.Group prevGroup = isSearchResultsMode() ? null : DateGroupGenerator.Group.RECENT;

			// Add extra count to account for the RECENT group
			itemsSinceLastHeader = isSearchResultsMode() ? 0 : COUNT_ITEMS_RECENT;

			// Find where to put the group headers
			for (int i = isSearchResultsMode() ? 0 : COUNT_ITEMS_RECENT; i < sessions.size(); i++)
			{
				DateGroupGenerator.Group gr = timeGroups.getGroup(sessions.get(i).getSession().getStartTime());

				// Reached only in search mode, for the first session, where no previous group
				// exists; its header goes to index 0.
				if (prevGroup == null)
				{
					this.sessionsAndHeaders.add(pushHeadersDown, SessionHeader.fromGroup(getContext(), gr));
					prevGroup = gr;
					headersAdded++;
				}
				else if (!prevGroup.contains(gr) )
				{
					// Example in search mode, with groups A, B, C, C where no group contains the
					// next. At i=0, header A goes to 0 (headersAdded 1, count 1). At i=1 the count
					// is 1 < 2, so header 0 becomes merge(B, A) (count 2). At i=2 the count is 2,
					// so the header goes to 2 + 1 = 3, giving [H, s0, s1, H, s2, s3].
					if ( itemsSinceLastHeader < MIN_ITEMS_PER_GROUP )
					{
						// If we need to merge with previous group, just remove previous group header
						// and continue as normal. This is so that we don't accidentally skip a header
						// when a group only has a single child item
						this.sessionsAndHeaders.remove(pushHeadersDown);
						// The merged group becomes prevGroup, so later sessions are tested against
						// it. pushHeadersDown still points at the replaced header's index.
						gr = DateGroupGenerator.mergeGroup(gr, prevGroup);
					}
					else
					{
						// Item positions are shifted by the headers already inserted
						pushHeadersDown = i + headersAdded;
						headersAdded++;
						itemsSinceLastHeader = 0;
					}

					this.sessionsAndHeaders.add(pushHeadersDown, SessionHeader.fromGroup(getContext(), gr));
					prevGroup = gr;
				}
				// Counts the current session toward the group whose header was inserted last,
				// including the first session of a new group.
				itemsSinceLastHeader++;
			}
		}

		if (!isSearchResultsMode())
		{
			// Inserted last so that the indexes computed in the loop did not have to allow for it.
			this.sessionsAndHeaders.add(0, SessionHeader.fromGroup(getContext(), DateGroupGenerator.Group.RECENT));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if ( Log.isLoggable(LOG_TAG, android.util.Log.DEBUG) )
		{
			Log.d(LOG_TAG, "getView(" + position + ",...)");
		}

		// getItemViewType keeps the two kinds of recycled convertView apart, so the casts in each
		// builder hold.
		return sessionsAndHeaders.get(position).isSession() ? getSessionItemView(position, convertView, parent) : getSessionHeaderView(position, convertView, parent);
	}

	@Override
	public int getItemViewType(int position)
	{
		// Returns 0 for session rows and 1 for headers; both values must stay below
		// getViewTypeCount.
		return sessionsAndHeaders.get(position).isSession() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	/**
	 * Inflates a row and its ViewInfo holder only when no view is recycled; a recycled view brings
	 * its holder in the tag. The row is drawn at once from cached values. Then
	 * requestUpdate(false) recomputes those values in the background without refreshing the
	 * session, and redraws the row when done.
	 */
	private View getSessionItemView(int position, View convertView, ViewGroup parent)
    {
		if ( Log.isLoggable(LOG_TAG, android.util.Log.DEBUG) )
		{
			Log.d(LOG_TAG, "getSessionItemView(" + position + ",...)");
		}

		ViewInfo viewInfo;

		ViewGroup v = (ViewGroup) convertView;
		if (v == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

			v = (ViewGroup) inflater.inflate(R.layout.session_adapter_item, parent, false);

			viewInfo = new ViewInfo();
			viewInfo.title = (TextView) v.findViewById(R.id.session_title);
			viewInfo.defaultSubtitle = (TextView) v.findViewById(R.id.session_subtitle);
			viewInfo.fromCogiSubtitle = (TextView) v.findViewById(R.id.session_subtitle_from_cogi);
			viewInfo.playAllButton = v.findViewById(R.id.noteIcon);

			viewInfo.subTitle = viewInfo.defaultSubtitle;
			viewInfo.noteCountMedia = (TextView) v.findViewById(R.id.session_note_count_media);
			viewInfo.noteCountImage = (TextView) v.findViewById(R.id.session_note_count_image);
			viewInfo.noteCountMedia.setText("0"); // FIXME hard coded
			viewInfo.noteCountImage.setText("0"); // FIXME hard coded
			viewInfo.syncState = (ImageView) v.findViewById(R.id.sync_state_img);
			// viewInfo is the observer's listener, so a change reported for the bound session id
			// reaches onSessionDataChange.
			viewInfo.observer = new SessionObserver(updateHandler, viewInfo);
			sessionObservers.add(viewInfo.observer);

			v.setTag(viewInfo);
		}
		else
		{
			viewInfo = (ViewInfo) v.getTag();
		}

		// make sure the recycled view is not shown as selected
		v.setSelected(false);
		v.dispatchSetSelected(false);
		SessionListItem s = (SessionListItem) getItem(position);
		if (s != null)
		{
			// A recycled row's observer is switched to the new session id before it is started, so
			// callbacks follow the row's current session.
			viewInfo.observer.setSessionId(s.getSession().getId(), getContext());
			viewInfo.observer.start(getContext());
			viewInfo.sessionListItem = s;
			updateSessionView(viewInfo);
			viewInfo.requestUpdate(false);
		}
        return v;
    }

	/**
	 * Draws a row from the current values of its SessionListItem. It runs when the row is bound
	 * and again after each background update.
	 */
	private void updateSessionView(final ViewInfo viewInfo)
	{
		viewInfo.title.setText(viewInfo.sessionListItem.getSession().getTitle(getContext()));
		String subtitle;

		// Demo and promo sessions use the separate subtitle view with a fixed string and hide the
		// default one. The other branch does the reverse, because a recycled view may have shown
		// either.
		if (viewInfo.sessionListItem.getSession().isDemo() || viewInfo.sessionListItem.getSession().isPromo())
		{
			subtitle = getContext().getResources().getString(R.string.from_cogi_com);
			viewInfo.subTitle = viewInfo.fromCogiSubtitle;
			viewInfo.defaultSubtitle.setVisibility(View.GONE);
		}
		else
		{
			viewInfo.subTitle = viewInfo.defaultSubtitle;
			viewInfo.fromCogiSubtitle.setVisibility(View.GONE);

			// If the title is the same as the default generated title (using the timestamps like "Yesterday")
			// then use that as part of the sub-title. Convert the first letter to upper case.
			if (viewInfo.title.getText().equals(viewInfo.sessionListItem.getSession().getDefaultTitle()))
			{
				subtitle = DateUtils.getRelativeTimeSpanString(viewInfo.sessionListItem.getSession().getStartTime()).toString();
				subtitle = subtitle.substring(0, 1).toUpperCase(Locale.getDefault()) + subtitle.substring(1);
			}
			else
			{
				// Otherwise, format the subtitle string like the default title.
				subtitle = MessageFormat.format(getContext().getResources().getString(R.string.session_timestamp_format), viewInfo.sessionListItem.getSession().getStartTime());
				subtitle = viewInfo.sessionListItem.getSession().titleFormatter(subtitle);
			}
		}


		viewInfo.subTitle.setVisibility(View.VISIBLE);
		viewInfo.subTitle.setText(subtitle);

		// The listener reads viewInfo.sessionListItem at click time, so after recycling it reports
		// the session now bound to the row.
		viewInfo.playAllButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (onPlayAllListener != null )
				{
					onPlayAllListener.onPlayAll(viewInfo.sessionListItem.getSession(), viewInfo.sessionListItem.getImageNoteCount(), viewInfo.sessionListItem.hasTranscriptOrAsr());
				}
			}
		});

		viewInfo.noteCountMedia.setText(String.format(Locale.getDefault(), "%d", viewInfo.sessionListItem.getAudioNoteCount()));
		viewInfo.noteCountImage.setText(String.format(Locale.getDefault(), "%d", viewInfo.sessionListItem.getImageNoteCount()));

		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
		{
			Log.d(LOG_TAG, "updateSessionView, userHasCloud: " + userHasCloud);
		}

		// The icon is hidden when the user has no cloud or the item has no sync state. An
		// in-progress sync shows the paused icon when Wi-Fi-only mode, no connection or a
		// disallowed sync stops it. Unlisted states get the problem icon.
		if (!userHasCloud || viewInfo.sessionListItem.getSyncState() == null)
		{
			viewInfo.syncState.setVisibility(View.GONE);
		}
		else
		{
			switch (viewInfo.sessionListItem.getSyncState())
			{
				case IN_PROGRESS:
					if (isWifiOnlyDisablingSyc || !hasInternetConnection || !isCloudSyncAllowed)
					{
						viewInfo.syncState.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_paused));
					}
					else
					{
						viewInfo.syncState.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_synching));
					}
					break;
				case NOT_DOWNLOADED:
					viewInfo.syncState.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_download));
					break;
				case PAUSED:
					viewInfo.syncState.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_paused));
					break;
				case DONE:
					viewInfo.syncState.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_synched));
					break;
				default:
					viewInfo.syncState.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_problem));

			}

			viewInfo.syncState.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Header rows are disabled so they cannot be clicked. Position 0 gets the larger top padding
	 * for the first heading. Both branches set the padding because a recycled header view can come
	 * from any position.
	 */
	private View getSessionHeaderView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if ( v == null )
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			v = inflater.inflate(R.layout.session_adapter_category, parent, false);
		}

		v.setEnabled(false);

		if ( position == 0 )
		{
			v.setPadding(
					v.getPaddingLeft(),
					getContext().getResources().getDimensionPixelSize(R.dimen.list_item_heading_padding_top_first),
					v.getPaddingRight(),
					v.getPaddingBottom());
		}
		else
		{
			v.setPadding(
					v.getPaddingLeft(),
					getContext().getResources().getDimensionPixelSize(R.dimen.list_item_heading_padding_top),
					v.getPaddingRight(),
					v.getPaddingBottom());
		}

		TextView labelTextView = (TextView)v.findViewById(R.id.sessionCategory);
		labelTextView.setText(((SessionHeader)sessionsAndHeaders.get(position)).getTitle());

        return v;
    }

	/**
	 * Header items are ignored. Removing a session rebuilds all headers. A copy of sessions is
	 * passed because refresh(List) clears sessions before adding the new list back.
	 */
	@Override
	public void remove(ListItem item)
	{
		if ( item.isSession() )
		{
			sessions.remove(item);
			refresh(new ArrayList<>(sessions));
		}
	}

	/**
	 * Just a helper for identifying items in this adapter by their Session entity
	 *
	 * @param session object to compare each item to and see if they match
	 */
	public void remove(Session session)
	{
		for (ListItem item : sessionsAndHeaders)
		{
			if (item.isSession() && session.equals(((SessionListItem)item).getSession()) )
			{
				remove(item);
				// Stopping after one removal also keeps the loop from going on over
				// sessionsAndHeaders after remove has rebuilt it.
				break; // only remove one instance at a time
			}
		}
	}

	/**
	 * Replaces the content and regroups it using the current search mode. It then re-reads the
	 * network state and notifies the list view.
	 */
	public void refresh(List<SessionListItem> newList)
	{
		sessions.clear();
		sessionsAndHeaders.clear();
		sessions.addAll(newList);
		sessionsAndHeaders.addAll(newList);
		createHeaders();
		refresh();
	}

	public void refresh()
	{
		if ( Log.isLoggable(LOG_TAG, android.util.Log.DEBUG) )
		{
			Log.d(LOG_TAG, "refresh()");
		}

		updateNetworkConnectionState();
		notifyDataSetChanged();
	}

	/**
	 * No active network counts as offline; a network that is still connecting counts as connected.
	 */
	private void updateNetworkConnectionState()
	{
		ConnectivityManager connectivityManager
				= (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		hasInternetConnection = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	void setIsCloudSyncAllowed(boolean isCloudSyncAllowed)
	{
		this.isCloudSyncAllowed = isCloudSyncAllowed;
	}

	void setIsWifiOnlyDisablingSync(boolean isWifiOnlyDisablingSyc)
	{
		this.isWifiOnlyDisablingSyc = isWifiOnlyDisablingSyc;
	}

	/**
	 * Returns the size of the entire list, including headers
	 * @return total number of items and headers in the list
	 */
	@Override
	public int getCount()
	{
		return sessionsAndHeaders.size();
	}


	@Override
	public ListItem getItem(int position)
	{
		return sessionsAndHeaders.get(position);
	}

	/**
	 * Safely get the Session data object
	 *
	 * @param position in relation to count of all items, including headers
	 * @return null if the view item at this position is not a Session
	 */
	Session getSessionAtPosition(int position)
	{
		ListItem item = sessionsAndHeaders.get(position);
		return item.isSession() ? ((SessionListItem)item).getSession() : null;
	}

	@Override
	public int getPosition(ListItem item)
	{
		// Matching uses equals, so a header matches any header whose title is the same, ignoring
		// case.
		return sessionsAndHeaders.indexOf(item);
	}

	/**
	 * Find a position of a session instance in the list of sessions and headers
	 *
	 * @param session data object to compare each item to
	 * @return -1 if the session is not in the list
	 */
	int getPosition(Session session)
	{
		for ( int i = 0; i < sessionsAndHeaders.size(); i++ )
		{
			if ( sessionsAndHeaders.get(i).isSession() && session.equals(((SessionListItem)sessionsAndHeaders.get(i)).getSession()) )
			{
				return i;
			}
		}
		return -1;
	}

	boolean isSearchResultsMode()
	{
		return searchResultsMode;
	}

	/**
	 * Takes effect on the next refresh(List), which runs createHeaders again.
	 */
	void setSearchResultsMode(boolean enabled)
	{
		searchResultsMode = enabled;
	}

	/**
	 * Row holder that also listens to its SessionObserver. It keeps a reference only to the
	 * SessionInfoUpdater it started last.
	 */
	private class ViewInfo implements SessionObserver.Listener
	{
		public TextView title;
		TextView subTitle;
		TextView defaultSubtitle;
		TextView fromCogiSubtitle;
		TextView noteCountMedia;
		TextView noteCountImage;
		View playAllButton;
		ImageView syncState;
		SessionListItem sessionListItem;
		SessionObserver observer;
		SessionInfoUpdater updaterTask;

		/**
		 * Background reload for one row. It can refresh the session itself, then updates the
		 * item's cached values, checking for cancellation between the steps. onPostExecute redraws
		 * the row unless the task was cancelled.
		 */
		private class SessionInfoUpdater extends AsyncTask<Boolean, Void, Void>
		{

			@Override
			protected Void doInBackground(Boolean... updateSession)
			{
				if (!isCancelled())
				{
					// A missing or empty argument means the session is not refreshed.
					boolean shouldUpdateSession = updateSession != null && updateSession.length > 0 ?
							updateSession[0] : false;

					if (shouldUpdateSession)
					{
						sessionListItem.getSession().refresh(getContext());
					}

					if (!isCancelled())
					{
						sessionListItem.updateCachedValues(getContext());
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void v)
			{
				if (!isCancelled())
				{
					updateSessionView(ViewInfo.this);
				}
			}
		}

		/**
		 * Cancels the previous task first, so an older result cannot redraw the row after a newer
		 * request.
		 */
		synchronized void requestUpdate(boolean forceDownload)
		{
			if (updaterTask != null)
			{
				updaterTask.cancel(true);
			}

			updaterTask = new SessionInfoUpdater();

			updaterTask.execute(forceDownload);
		}

		@Override
		public void onSessionDataChange(int id)
		{
			Log.d(LOG_TAG, "onSessionChange(" + id + ")");
			Session session = sessionListItem.getSession();

			// A change for a different id is only logged; the row is not updated.
			if (sessionListItem.getSession().getId() == id)
			{
				requestUpdate(true);
			}
			else
			{
				Log.w(LOG_TAG, "session changed, " + id + ", is not for this view's session, " + session.getId());
			}
		}
	}

	/**
	 * Implemented by the caller. It receives the session, its image note count and whether a
	 * transcript or ASR is available.
	 */
	interface OnPlayAllListener
	{
		void onPlayAll(Session session, int imageCount, boolean recognitionDataAvailable);
	}
	/**
	 * Read in updateSessionView, so it affects rows only when they are next drawn.
	 */
	void setUserHasCloud(boolean userHasCloud)
	{
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
		{
			Log.d(LOG_TAG, "setUserHasCloud(" + userHasCloud + ")");
		}

		this.userHasCloud = userHasCloud;
	}
}
