/*
 * Shows one of three session tabs (pictures and video, notes, or transcript) as child fragments
 * placed in separate containers and switched by visibility. The selected tab comes from the
 * creation arguments, is overridden by saved state, and is then changed by the radio buttons. Each
 * change hides every tab container, shows the selected one, and reports the visible tab to the
 * host's listener and to analytics. The host supplies that listener through
 * SessionTabsFragmentActivity when the fragment attaches.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.TranscriptFragment;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.TranscriptScrollingController;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;

import java.util.ArrayList;

public class SessionTabsFragment extends Fragment implements View.OnClickListener {
	
	private static final String LOG_TAG = "SessionTabsFragment";
	/**
	 * Key for the selected tab's ordinal in saved state; it takes precedence over the ARG_TAB
	 * default.
	 */
	private static final String KEY_STATE_SELECTED_TAB = "sessiontabsfragment.selected";
	/**
	 * Analytics screen name for the current tab; it is assigned only in notifyListener and only
	 * while a listener is present.
	 */
	private String analyticString;
	
	private static final String ARG_SESSION = "arg_session";
	private static final String ARG_TAB = "arg_tab";
	
	/**
	 * The buttons are stored in Tab order, so a button's index equals the ordinal of its tab.
	 */
	private ArrayList<RadioButton> radioButtons;
	private ArrayList<View> radioButtonViews;
	private Tab selectedIdx = Tab.PICS_N_VID;
	
	private SessionTabsFragmentListener listener;
	
	public enum Tab {
		PICS_N_VID,
		NOTES,
		SCRIBE
	}
	
	private Session session;
	
	/**
	 * The tab is stored as its ordinal, so reordering Tab changes what stored arguments and saved
	 * state map back to.
	 */
	public static SessionTabsFragment newInstance(Session session, Tab defaultTab) {
		SessionTabsFragment fragment = new SessionTabsFragment();
		
		Bundle args = new Bundle();
		args.putParcelable(ARG_SESSION, session);
		args.putInt(ARG_TAB, defaultTab.ordinal());
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getArguments() != null) {
			session = getArguments().getParcelable(ARG_SESSION);
			selectedIdx = Tab.values()[getArguments().getInt(ARG_TAB)];
		}
		
		if(savedInstanceState != null) {
			// Falls back to the argument's tab when the saved bundle has no entry.
			selectedIdx = Tab.values()[savedInstanceState.getInt(KEY_STATE_SELECTED_TAB, selectedIdx.ordinal())];
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onCreate has savedInstanceState");
			}
		}
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onCreate, selectedIdx: " + selectedIdx);
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onAttach");
		}
		
		// Set the listener if the parent activity implements it
		try {
			// A host that does not implement SessionTabsFragmentActivity throws ClassCastException
			// here. The listener then stays null, and tab changes are not reported.
			listener = ((SessionTabsFragmentActivity) context).getSessionTabsFragmentListener();
			notifyListener();
		} catch(ClassCastException e) {
			Log.w(LOG_TAG, context.getClass().getName() + " should implement " + SessionTabsFragmentActivity.class.getName());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onResume");
		}
		
		// Re-syncs the button check marks with selectedIdx, which may have come from saved state.
		for(int i = 0; i < radioButtons.size(); i++) {
			if(i == selectedIdx.ordinal()) {
				radioButtons.get(i).setChecked(true);
			} else {
				radioButtons.get(i).setChecked(false);
			}
		}
		
		showSelectedTab();
		
		FirebaseAnalyticsWrapper.sendTrackerWithScreen(getContext(), analyticString);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onSaveInstanceState");
		}
		outState.putInt(KEY_STATE_SELECTED_TAB, selectedIdx.ordinal());
	}
	
	public int getMinHeight() {
		return getActivity().getResources().getDimensionPixelSize(R.dimen.fragment_session_tabs_min_height);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onCreateView(..., " + savedInstanceState + ")");
		}
		
		View v = inflater.inflate(R.layout.fragment_session_tabs, container, false);
		
		RadioButton picsAndVideoButton = (RadioButton) v.findViewById(R.id.picsAndVideoButton);
		RadioButton notesButton = (RadioButton) v.findViewById(R.id.notesButton);
		RadioButton transcriptionButton = (RadioButton) v.findViewById(R.id.transcriptionButton);
		radioButtons = new ArrayList<>();
		radioButtons.add(picsAndVideoButton);
		radioButtons.add(notesButton);
		radioButtons.add(transcriptionButton);
		
		radioButtonViews = new ArrayList<>();
		View picsAndVideoTab = v.findViewById(R.id.sessionTabPicsAndVideo);
		radioButtonViews.add(picsAndVideoTab);
		View notesTab = v.findViewById(R.id.sessionTabNotes);
		notesTab.setVisibility(View.INVISIBLE);
		radioButtonViews.add(notesTab);
		View transcriptionTab = v.findViewById(R.id.sessionTabTranscription);
		transcriptionTab.setVisibility(View.INVISIBLE);
		radioButtonViews.add(transcriptionTab);
		radioButtonViews.add(v.findViewById(R.id.sessionTabNotes));
		radioButtonViews.add(v.findViewById(R.id.sessionTabTranscription));
		
		// After recreation the child fragment manager already restores the three tab fragments, so
		// they are added only when none is present, which avoids duplicates.
		if(getChildFragmentManager().findFragmentById(R.id.sessionTabPicsAndVideo) == null) {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.add(R.id.sessionTabPicsAndVideo, PicsAndVideoFragment.newInstance(session));
			transaction.add(R.id.sessionTabNotes, SessionNotesFragment.newInstance(session));
			transaction.add(R.id.sessionTabTranscription, TranscriptFragment.newInstance(session));
			transaction.commit();
		}
		
		for(View radioButton : radioButtons) {
			radioButton.setOnClickListener(this);
		}
		
		showSelectedTab();
		return v;
	}
	
	@Override
	public void onClick(View v) {
		// indexOf relies on the buttons being added in Tab order; for example, the notes button at
		// index 1 selects NOTES.
		selectedIdx = Tab.values()[radioButtons.indexOf(v)];
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "tab clicked: " + selectedIdx);
		}
		showSelectedTab();
	}
	
	public TranscriptScrollingController getTranscriptScrollingController() {
		// Returns null until the transcript child fragment exists in its container.
		return ((TranscriptFragment) getChildFragmentManager().findFragmentById(R.id.sessionTabTranscription));
	}
	
	private void showSelectedTab() {
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "showSelectedTab, selectedIdx=" + selectedIdx);
		}
		// All containers are hidden first, so only the selected one ends up visible; for example,
		// SCRIBE (ordinal 2) shows the transcription container.
		for(View view : radioButtonViews) {
			view.setVisibility(View.INVISIBLE);
		}
		radioButtonViews.get(selectedIdx.ordinal()).setVisibility(View.VISIBLE);
		
		notifyListener();
	}
	
	private void notifyListener() {
		if(listener != null) {
			switch(selectedIdx) {
				case PICS_N_VID:
					// The pictures fragment may not exist yet, as on the call from onAttach; then
					// neither the listener nor the screen name is updated for this tab.
					PicsAndVideoFragment f = (PicsAndVideoFragment) getChildFragmentManager().findFragmentById(R.id.sessionTabPicsAndVideo);
					if(f != null) {
						analyticString = "Session Images";
						listener.onPicsAndVideoShown(f);
					}
					break;
				case NOTES:
					analyticString = "Session Notes";
					listener.onNotesShown();
					break;
				case SCRIBE:
					analyticString = "Session Transcript";
					listener.onTranscriptionShown();
					break;
				default:
					break;
			}
			
			FirebaseAnalyticsWrapper.sendTrackerWithScreen(getContext(), analyticString);
		}
	}
}
