/*
 * Builds one flat list of Session rows with date-group header rows mixed in for a ListView, and
 * binds both kinds of row. createHeaders walks the sessions in list order and gives each a group
 * relative to the current time. It inserts a header wherever the group changes, and replaces the
 * previous header with a merged-group header when that group would cover fewer than
 * MIN_ITEMS_PER_GROUP sessions. Outside search mode the first COUNT_ITEMS_RECENT sessions sit
 * under a RECENT header at the top. mSessions and mSessionsAndHeaders are rebuilt together by
 * refresh, and getCount, getItem and getItemViewType all index the combined list. Session rows
 * fill in their note counts through a background task.
 */
package edu.zalnefen.cnse.cogi.android.mobile.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.android.util.date.DateGroupGenerator;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SessionArrayAdapter extends ArrayAdapter<Object> {
  public static final String LOG_TAG = "SessionArrayAdapter";
  /**
   * Smallest number of sessions a date header may cover; in createHeaders a group with fewer is
   * merged with the group that follows it.
   */
  public static final int MIN_ITEMS_PER_GROUP = 2;
  /**
   * Number of newest sessions listed under the RECENT header outside search mode; with this many
   * sessions or fewer, no date header other than RECENT is built.
   */
  public static final int COUNT_ITEMS_RECENT = 3;

  /**
   * getItemViewType returns these ordinals and getView maps them back through values(), so the
   * constant order matters and getViewTypeCount is the count of constants.
   */
  private enum ViewType {
    SESSION_TYPE, SESSION_HEADER_TYPE
  }

  /**
   * This is the caller's list itself, so refresh clears and refills the list that was passed to
   * the constructor.
   */
  private final List<Session> mSessions;
  /**
   * Sessions in mSessions order with SessionHeader objects inserted among them; getCount, getItem
   * and getPosition all read this list.
   */
  private List<Object> mSessionsAndHeaders = new ArrayList<Object>();
  private final Context mContext;
  private boolean searchResultsMode = false;
  private OnPlayAllListener onPlayAllListener;

  public interface OnPlayAllListener {
    public void onPlayAll(Session session);
  }

  /**
   * Headers are built before mContext is set, so createHeaders must use getContext(), which super
   * sets, and not mContext. searchResultsMode is still false here, so the first build always uses
   * the RECENT layout.
   */
  public SessionArrayAdapter(Context context, List<Session> sessions) {
    super(context, R.layout.session_adapter_item);
    mSessions = sessions;
    mSessionsAndHeaders.addAll(sessions);
    createHeaders();
    mContext = context;
  }

  public void setOnPlayAllListener(OnPlayAllListener listener) {
    onPlayAllListener = listener;
  }

  /**
   * Inserts headers into mSessionsAndHeaders in place. iHeader is the index of the latest header,
   * offset counts the headers inserted so far so that session i sits at i + offset, and
   * countItemsBeforeHeader counts the sessions under the current header. Example outside search
   * mode, six sessions, s3 and s4 in group A, s5 in group B: A goes in at 3, B at 5 + 1 = 6, then
   * RECENT at 0, giving R s0 s1 s2 A s3 s4 B s5.
   */
  private void createHeaders() {
    // Outside search mode, three or fewer sessions get no date headers and only the RECENT header
    // below is added. In search mode the loop runs even for short lists.
    if (isSearchResultsMode() || mSessions.size() > COUNT_ITEMS_RECENT) {
      int offset = 0;
      DateGroupGenerator.Group lastHeaderGroup =
        isSearchResultsMode()
          ? null
          : DateGroupGenerator.Group.RECENT;
      int iHeader = 0;
      int countItemsBeforeHeader =
        isSearchResultsMode()
        ? 0
        : COUNT_ITEMS_RECENT;

      // Every session in one build is grouped against this single current time.
      DateGroupGenerator dateGroupGenerator = new DateGroupGenerator(System.currentTimeMillis());
      for (int i = countItemsBeforeHeader; i < mSessions.size(); i++) {
        Session session = mSessions.get(i);
        DateGroupGenerator.Group currentGroup = dateGroupGenerator.getGroup(
          session.getStartTime()
        );
        // Reached only in search mode, on the first session, because no header exists yet; that
        // header goes at index 0.
        if (lastHeaderGroup == null) {
          lastHeaderGroup = currentGroup;
          mSessionsAndHeaders.add(iHeader, SessionHeader.fromGroup(getContext(), currentGroup));
          offset++;
        } else {
          // A new header is needed only when the previous header's group does not contain this
          // session's group.
          if (lastHeaderGroup != null && !lastHeaderGroup.contains(currentGroup)) {
            boolean countBelowMinimum = countItemsBeforeHeader < MIN_ITEMS_PER_GROUP;
            // The current header covers fewer than MIN_ITEMS_PER_GROUP sessions, so it is removed
            // and a header for the merged group takes the same index, and offset stays unchanged.
            // E.g. if A held only s3 when s4 of group B arrives, the count is 1, the A header at 3
            // is dropped and a header for mergeGroup(B, A) goes in at 3.
            if (countBelowMinimum) {
              mSessionsAndHeaders.remove(iHeader);
              currentGroup = DateGroupGenerator.mergeGroup(currentGroup, lastHeaderGroup);
            } else {
              // i + offset is where session i currently sits, so inserting there puts the new
              // header directly before it.
              iHeader = i + offset;
              offset++;
              countItemsBeforeHeader = 0;
            }
            lastHeaderGroup = currentGroup;
            mSessionsAndHeaders.add(iHeader, SessionHeader.fromGroup(getContext(), currentGroup));
          }
        }
        // Counts this session toward the group under the header at iHeader.
        countItemsBeforeHeader++;
      }
    }
    // Added last so the index arithmetic above can start from 0; it shifts every entry down by
    // one.
    if (!isSearchResultsMode()) {
      mSessionsAndHeaders.add(0, SessionHeader.fromGroup(getContext(), DateGroupGenerator.Group.RECENT));
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
      Log.d(LOG_TAG, "getView(" + position + ", " + convertView + ", " + parent + ")");
    }
    View returnView;
    // getViewTypeCount is 2, so the ListView hands each branch only a convertView built by that
    // same branch, which the casts in the helpers depend on.
    switch (ViewType.values()[getItemViewType(position)]) {
      case SESSION_TYPE:
        returnView = getSessionItemView(position, convertView, parent);
        break;
      case SESSION_HEADER_TYPE:
      default:
        returnView = getSessionHeaderView(position, convertView, parent);
        break;
    }
    return returnView;
  }

  @Override
  public int getViewTypeCount() {
    return ViewType.values().length;
  }

  @Override
  public int getItemViewType(int position) {
    int viewType = ViewType.SESSION_TYPE.ordinal();
    Object sessionOrHeader = mSessionsAndHeaders.get(position);
    // Only SessionHeader entries count as headers; any other entry is bound as a session row.
    if (sessionOrHeader instanceof SessionHeader) {
      viewType = ViewType.SESSION_HEADER_TYPE.ordinal();
    }
    return viewType;
  }


  private static class ViewInfo {
    public TextView title;
    public TextView subTitle;
    public TextView defaultSubtitle;
    public TextView noteCountMedia;
    public TextView noteCountImage;
    public TextView fromCogiSubtitle;
    public View playAllButton;
  }

  private View getSessionItemView(int position, View viewReuse, ViewGroup parent) {
    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
      Log.d(LOG_TAG, "getSessionItemView(" + position + ", " + viewReuse + ", " + parent + ")");
    }
    ViewGroup v = (ViewGroup) viewReuse;
    ViewInfo viewInfo;
    if (v == null) {
      LayoutInflater r_inflater =
          (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = (ViewGroup) r_inflater.inflate(R.layout.session_adapter_item, parent, false);

      viewInfo = new ViewInfo();
      viewInfo.title = (TextView) v.findViewById(R.id.sessionTitle);
      viewInfo.defaultSubtitle = (TextView) v.findViewById(R.id.sessionSubtitle);
      viewInfo.fromCogiSubtitle = (TextView) v.findViewById(R.id.sessionSubtitleFromCogi);
      viewInfo.playAllButton = v.findViewById(R.id.noteIcon);
      viewInfo.subTitle = viewInfo.defaultSubtitle;
      viewInfo.noteCountMedia =
          (TextView) v.findViewById(R.id.sessionNoteCountMedia);
      viewInfo.noteCountImage =
          (TextView) v.findViewById(R.id.sessionNoteCountImage);
      // Counts start at "0" only on a newly inflated row; a recycled row shows its earlier counts
      // until the task below posts new ones.
      viewInfo.noteCountMedia.setText("0");
      viewInfo.noteCountImage.setText("0");
      v.setTag(viewInfo);
    } else {
      viewInfo = (ViewInfo) v.getTag();
    }

    // Clears the selected state of the row and its children, which a recycled row may still carry.
    v.setSelected(false);
    v.dispatchSetSelected(false);

    final Session session = (Session) getItem(position);
    viewInfo.title.setText(session.getTitle(getContext()));

    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
      Log.v(LOG_TAG, "Session " + session.getTitle(getContext()) + " has demo flag set: "
          + session.isDemo());
    }

    String subtitle ;
    // The two subtitle TextViews are swapped on each bind: subTitle points at the one in use and
    // the other is hidden, because a recycled row may have shown either.
    if (session.isDemo() || session.isPromo()) {
      subtitle = mContext.getResources().getString(R.string.from_cogi_com);
      viewInfo.subTitle = viewInfo.fromCogiSubtitle;
      viewInfo.defaultSubtitle.setVisibility(View.GONE);
    } else {
      viewInfo.subTitle = viewInfo.defaultSubtitle;
      viewInfo.fromCogiSubtitle.setVisibility(View.GONE);
      subtitle = DateUtils.getRelativeTimeSpanString(session.getStartTime()).toString();
      // Capitalizes only the first character of the relative time text, in the default locale.
      subtitle = subtitle.substring(0, 1).toUpperCase(Locale.getDefault()) + subtitle.substring(1);
    }
    viewInfo.subTitle.setVisibility(View.VISIBLE);
    viewInfo.subTitle.setText(subtitle);

    // Each bind creates a new listener that captures this row's session; the adapter's listener is
    // read at click time, so it may be set after the rows exist.
    viewInfo.playAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (onPlayAllListener != null) {
          onPlayAllListener.onPlayAll(session);
        }
      }
    });

    // Note counts are queried off the UI thread, and onPostExecute writes them on the UI thread
    // into the ViewInfo passed as the second parameter. Result index 0 holds audio plus call-audio
    // notes, index 1 holds image plus video notes.
    new AsyncTask<Object, Void, List<Integer>>() {
      private ViewInfo viewInfo;

      @Override
      protected List<Integer> doInBackground(Object... params) {
        Session session = (Session) params[0];
        this.viewInfo = (ViewInfo) params[1];
        List<Integer> result = new ArrayList<Integer>(2);
        result.add(session.getNotes(mContext, Note.Type.AUDIO, Note.Type.CALL_AUDIO).size());
        result.add(session.getNotes(mContext, Note.Type.IMAGE, Note.Type.VIDEO).size());
        return result;
      }

      @Override
      protected void onPostExecute(List<Integer> result) {
        viewInfo.noteCountMedia.setText(Integer.toString(result.get(0)));
        viewInfo.noteCountImage.setText(Integer.toString(result.get(1)));
      }
    }.execute(session, viewInfo);

    return v;
  }

  private View getSessionHeaderView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    if (v == null) {
      LayoutInflater r_inflater =
          (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = r_inflater.inflate(R.layout.session_adapter_category, parent, false);
    }

    v.setEnabled(false);

    int paddingTop;
    // Position 0 is the top header and gets its own top padding; the layout's left, right and
    // bottom padding are kept.
    if (position == 0) {
      paddingTop = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_heading_padding_top_first);
    } else {
      paddingTop = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_heading_padding_top);
    }
    v.setPadding(v.getPaddingLeft(), paddingTop, v.getPaddingRight(), v.getPaddingBottom());

    TextView title = (TextView) v.findViewById(R.id.sessionCategory);
    SessionHeader header = (SessionHeader) mSessionsAndHeaders.get(position);
    title.setText(header.getTitle());

    return v;
  }

  /**
   * mSessions is copied first because refresh clears mSessions before adding the given list;
   * passing mSessions itself would leave it empty.
   */
  @Override
  public void remove(Object object) {
    mSessions.remove(object);
    List<Session> sessions = new ArrayList<Session>(mSessions);
    refresh(sessions);
  }

  /**
   * Rebuilds both lists and their headers with the current searchResultsMode, so call it after
   * setSearchResultsMode for the flag to take effect.
   */
  public void refresh(List<Session> sessions) {
    mSessions.clear();
    mSessionsAndHeaders.clear();

    mSessions.addAll(sessions);
    mSessionsAndHeaders.addAll(sessions);
    createHeaders();
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mSessionsAndHeaders.size();
  }

  @Override
  public Object getItem(int position) {
    return mSessionsAndHeaders.get(position);
  }

  /**
   * Compares with equals, so for a header this finds the first SessionHeader whose title matches,
   * ignoring case.
   */
  @Override
  public int getPosition(Object item) {
    return mSessionsAndHeaders.indexOf(item);
  }

  public boolean isSearchResultsMode() {
    return searchResultsMode;
  }

  /**
   * Only stores the flag; the existing headers stay as they are until refresh or remove rebuilds
   * them.
   */
  public void setSearchResultsMode(boolean searchResultsMode) {
    this.searchResultsMode = searchResultsMode;
  }

  private static class SessionHeader {
    private String title;

    SessionHeader(String title) {
      this.title = title;
    }

    public String getTitle() {
      return title;
    }

    /**
     * Headers compare by title, ignoring case, which indexOf in getPosition relies on.
     */
    @Override
    public boolean equals(Object o) {
      boolean result = false;
      if (o instanceof SessionHeader) {
        result = ((SessionHeader) o).getTitle().equalsIgnoreCase(getTitle());
      }
      return result;
    }

    /**
     * Maps each listed group to its localized title string; any other group gets the error string.
     */
    public static SessionHeader fromGroup(Context context, DateGroupGenerator.Group group) {
      SessionHeader result;
      switch (group) {
        case LAST_2_DAYS: {
          result = new SessionHeader(context.getString(R.string.session_header_time_text_last_2_days));
        } break;
        case LAST_2_MONTHS: {
          result = new SessionHeader(context.getString(R.string.session_header_time_text_last_2_months));
        } break;
        case LAST_2_WEEKS: {
          result = new SessionHeader(context.getString(R.string.session_header_time_text_last_2_weeks));
        } break;
        case LAST_MONTH: {
          result = new SessionHeader(context.getString(R.string.session_header_time_text_last_month));
        } break;
        case LAST_WEEK: {
          result = new SessionHeader(context.getString(R.string.session_header_time_text_last_week));
        } break;
        case OLDER: {
          result = new SessionHeader(context.getString(R.string.session_header_time_text_older));
        } break;
        case RECENT: {
          result = new SessionHeader(context.getString(R.string.session_header_time_text_recent));
        } break;
        case THIS_MONTH: {
          result = new SessionHeader(context.getString(R.string.session_header_time_text_this_month));
        } break;
        case THIS_WEEK: {
          result = new SessionHeader(context.getString(R.string.session_header_time_text_this_week));
        } break;
        case THIS_YEAR: {
          result = new SessionHeader(context.getString(R.string.session_header_time_text_this_year));
        } break;
        case TODAY: {
          result = new SessionHeader(context.getString(R.string.session_header_time_text_today));
        } break;
        case YESTERDAY: {
          result = new SessionHeader(context.getString(R.string.session_header_time_text_yesterday));
        } break;
        default: {
          result = new SessionHeader(context.getString(R.string.session_header_time_text_error));
        }
      }
      return result;
    }
  }
}
