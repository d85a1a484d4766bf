/*
 * Shows one of three session panes (pictures and video, notes, transcription) at a time, switched
 * by radio buttons, and hands the current Session to the child fragments hosted in those panes.
 * onCreateView collects the buttons in tab-index order and the pane views, looks up the child
 * fragments by pane id, and registers itself as the click handler. A click stores the button's
 * index in selectedIdx, leaves only that pane visible and tells the registered listener which
 * child fragment is now shown. The selected index survives recreation through the saved-instance
 * bundle, and a session set before the view exists is stored and pushed to the children once
 * onCreateView runs.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.sessionTabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;

import java.util.ArrayList;

public class SessionTabsFragment extends SherlockFragment implements View.OnClickListener {
	private static final String LOG_TAG = "SessionTabsFragment";
	
	/**
	 * Tab indices; they match the order in which onCreateView adds the buttons to radioButtons,
	 * which onClick relies on through indexOf.
	 */
	private static final int IDX_PICS_N_VID = 0;
	private static final int IDX_NOTES = 1;
	private static final int IDX_TRANSCRIPTION = 2;
	
	/**
	 * Bundle key under which onSaveInstanceState stores selectedIdx and onCreate reads it back.
	 */
	private static final String KEY_STATE_SELECTED_TAB = "sessiontabsfragment.selected";
	
	/**
	 * Index of the visible tab, 0 by default so the pictures-and-video pane shows first; restored
	 * in onCreate before onCreateView reads it.
	 */
	private int selectedIdx = 0;
	private ArrayList<View> radioButtons;
	private ArrayList<View> radioButtonViews;
	
	private SessionTabFragmentPicsAndVideo sessionTabFragmentPicsAndVideo;
	private SessionTabFragmentNotes sessionTabFragmentNotes;
	private SessionTabFragmentTranscription sessionTabFragmentTranscription;
	
	private Session session;
	
	private SessionTabsFragmentListener listener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null) {
			// Falls back to the current value when the key is absent.
			selectedIdx = savedInstanceState.getInt(KEY_STATE_SELECTED_TAB, selectedIdx);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_STATE_SELECTED_TAB, selectedIdx);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_session_tabs, container, false);
		
		RadioButton radioButtonPicsAndVideo = (RadioButton) view.findViewById(R.id.picsAndVideoButton);
		
		RadioButton radioButtonNotes = (RadioButton) view.findViewById(R.id.notesButton);
		
		RadioButton radioButtonTranscription = (RadioButton) view.findViewById(R.id.transcriptionButton);
		
		radioButtons = new ArrayList<View>();
		radioButtons.add(radioButtonPicsAndVideo);
		radioButtons.add(radioButtonNotes);
		radioButtons.add(radioButtonTranscription);
		
		radioButtonViews = new ArrayList<View>();
		
		View sessionTabPicsAndVideo = view.findViewById(R.id.sessionTabPicsAndVideo);
		radioButtonViews.add(sessionTabPicsAndVideo);
		
		View sessionTabNotes = view.findViewById(R.id.sessionTabNotes);
		// Only the first pane starts visible; showSelectedTab at the end of this method then
		// applies a restored selection.
		sessionTabNotes.setVisibility(View.INVISIBLE);
		radioButtonViews.add(sessionTabNotes);
		
		View sessionTabTranscription = view.findViewById(R.id.sessionTabTranscription);
		sessionTabTranscription.setVisibility(View.INVISIBLE);
		radioButtonViews.add(sessionTabTranscription);
		
		radioButtonViews.add(view.findViewById(R.id.sessionTabNotes));
		radioButtonViews.add(view.findViewById(R.id.sessionTabTranscription));
		
		// Child fragments are looked up by their pane container id; any of them may be null, so
		// each use checks for null.
		sessionTabFragmentPicsAndVideo = (SessionTabFragmentPicsAndVideo) 
			getChildFragmentManager().findFragmentById(R.id.sessionTabPicsAndVideo);
		
		sessionTabFragmentNotes = (SessionTabFragmentNotes) 
			getChildFragmentManager().findFragmentById(R.id.sessionTabNotes);
		
		sessionTabFragmentTranscription = (SessionTabFragmentTranscription) 
			getChildFragmentManager().findFragmentById(R.id.sessionTabTranscription);
		
		// A session given before the view existed was only stored, because the children were still
		// null; push it to them now.
		if(this.session != null) {
			updateFragmentsWithSession();
		}
		
		for(View rb : radioButtons) {
			rb.setOnClickListener(this);
		}
		
		showSelectedTab();
		
		return view;
	}

	@Override
	public void onClick(View view) {
		// Only the three registered buttons carry this listener, so indexOf yields 0, 1 or 2 here.
		selectedIdx = radioButtons.indexOf(view);
		
		if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
			Log.v(LOG_TAG, "tab clicked: " + selectedIdx);
		}
		
		showSelectedTab();
	}
	
	public void showSelectedTab() {
		// Hide every pane first, then show the selected one, so only the selected pane stays
		// visible.
		for(View view : radioButtonViews) {
			view.setVisibility(View.INVISIBLE);
		}
		
		radioButtonViews.get(selectedIdx).setVisibility(View.VISIBLE);
		
		notifyListener();
	}
	
	public void setSession(Session session) {
		this.session = session;
		
		updateFragmentsWithSession();
	}
	
	private void notifyListener() {
		if(listener != null) {
			// Reports the selected tab's child fragment; nothing is sent when there is no listener
			// or that child was not found.
			switch(selectedIdx) {
			case IDX_PICS_N_VID:
				if(sessionTabFragmentPicsAndVideo != null) {
					listener.onPicsAndVideoShown(sessionTabFragmentPicsAndVideo);
				}
				break;
			case IDX_NOTES:
				if(sessionTabFragmentNotes != null) {
					listener.onNotesShown(sessionTabFragmentNotes);
				}
				break;
			case IDX_TRANSCRIPTION:
				if(sessionTabFragmentTranscription != null) {
					listener.onTranscriptionShown(sessionTabFragmentTranscription);
				}
				break;
			}
		}
	}
	
	private void updateFragmentsWithSession() {
		if(sessionTabFragmentPicsAndVideo != null) {
			sessionTabFragmentPicsAndVideo.setSession(session);
		}
		
		if(sessionTabFragmentNotes != null) {
			sessionTabFragmentNotes.setSession(session);
		}
		
		if(sessionTabFragmentTranscription != null) {
			sessionTabFragmentTranscription.setSession(session);
		}
	}
	
	public void setListener(SessionTabsFragmentListener listener) {
		this.listener = listener;
		
		// Fires at once so a newly set listener learns which tab is already showing.
		notifyListener();
	}
	
	/**
	 * Get the minimum height for this Fragment.
	 * 
	 * @return the minimum usable height of this Fragment, in pixels.
	 */
	public int getMinHeight() {
		// getActivity() is null while the fragment is detached, so this must only be called while
		// attached.
		return getActivity().getResources().getDimensionPixelSize(R.dimen.fragment_session_tabs_min_height);
	
	}
}
