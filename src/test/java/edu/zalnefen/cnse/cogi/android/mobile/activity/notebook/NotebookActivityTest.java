/*
 * Robolectric tests for the notebook list: opening a session from it, searching, following
 * changes, the long-press action mode with rename, delete and details, and the social notice
 * posted once there are enough sessions. setUp serves CogiService through AppHost and binds it in
 * process. Every test then reads and changes sessions through that service's current notebook.
 * openNotebook inserts the demo session first, then builds the activity and keeps its controller
 * so tests can deliver new intents or pause and resume. Position 0 of the list is the "Recent"
 * header, so the single session sits at the last position.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.notebook;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.SocialMediaBroadcastReceiver;
import edu.zalnefen.cnse.cogi.android.mobile.SplashActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.SessionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.sessiondetails.SessionDetailsActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProvider;
import edu.zalnefen.cnse.cogi.android.mobile.share.DemoSessionFactory;

@RunWith(RobolectricTestRunner.class)
public class NotebookActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private CogiServiceProvider service;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		CogiService cogi = AppHost.serve(CogiService.class);
		// onBind is called directly and the binder is wrapped as the provider interface, so tests
		// call the service in process without going through bindService.
		service = CogiServiceProvider.Stub.asInterface(cogi.onBind(new Intent(app, CogiService.class)));
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/**
	 * Advances the paused main looper by 100 ms per round, so delayed posts also run, for up to
	 * 100 rounds. It fails the test if the condition never holds.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/**
	 * Set by openNotebook and used by the tests that pause, resume or send new intents to that
	 * same activity; tests that build their own activity leave it unset.
	 */
	private ActivityController<NotebookActivity> controller;

	private NotebookActivity openNotebook() throws Exception {
		// The demo session goes in before the activity is built, so the first load already
		// contains it.
		new DemoSessionFactory().insertDemoSessions(app, service);
		controller = Robolectric.buildActivity(NotebookActivity.class).setup();
		NotebookActivity notebook = controller.get();
		ListView list = notebook.findViewById(android.R.id.list);
		// The adapter is set only once the sessions are loaded, and rows can be read only after
		// that.
		await(() -> list.getAdapter() != null);
		return notebook;
	}

	private static String rowTitle(ListView list, int position) {
		// Builds a fresh row with no view to reuse and reads its title; position 0 is the header,
		// so callers pass 1 or the last position.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.session_title)).getText().toString();
	}

	/** The start imports the demo session; Review on the capture screen lists it, and a tap opens it. */
	@Test
	public void reviewListsTheImportedDemoSessionAndOpensItOnTap() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Splash starts the capture screen once the start work, the demo import included, is done;
		// the wait is for that launch.
		await(() -> shadowOf(splash).peekNextStartedActivity() != null);
		SnapshotActivity snapshot = Robolectric.buildActivity(SnapshotActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		snapshot.findViewById(R.id.review).performClick();
		Intent review = shadowOf(snapshot).getNextStartedActivity();
		assertEquals(NotebookActivity.class.getName(), review.getComponent().getClassName());

		NotebookActivity notebook = Robolectric.buildActivity(NotebookActivity.class, review).setup().get();
		ListView list = notebook.findViewById(android.R.id.list);
		await(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount()); // "Recent" header + the demo session
		assertEquals(app.getString(R.string.demo_session_title), rowTitle(list, 1));

		// Clicking row 1 with id 1 stands for a tap on the only session.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent open = shadowOf(notebook).getNextStartedActivity();
		assertEquals(SessionActivity.class.getName(), open.getComponent().getClassName());
		// The launch intent must hold no file descriptors; the session travels as a parcelable
		// extra.
		assertFalse(open.hasFileDescriptors());
		Session session = open.getParcelableExtra(SessionActivity.EXTRA_SESSION);
		assertEquals(app.getString(R.string.demo_session_title), session.getTitle(app));
		// The demo session has pictures, so the session opens on its default tab.
		assertFalse(open.hasExtra(SessionActivity.EXTRA_TAB));
	}

	/** A search from the SearchView reaches the shown notebook; it lists matches, or the no-results text. */
	@Test
	public void searchShowsMatchesAndNoResults() throws Exception {
		NotebookActivity notebook = openNotebook();
		ListView list = notebook.findViewById(android.R.id.list);
		// The SearchView starts this activity with ACTION_SEARCH; it must come to this instance.
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, NotebookActivity.class);
		// The manifest's singleTop launch mode lets a search started from this screen reach the
		// shown instance through newIntent, which is how the test delivers it next.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
				app.getPackageManager().getActivityInfo(search.getComponent(), 0).launchMode);
		// The query is padded with spaces; the search box below shows it trimmed to follow.
		controller.newIntent(search.putExtra(SearchManager.QUERY, " follow "));
		// The adapter switches to search-results mode once the search has run.
		await(() -> ((SessionArrayAdapter) list.getAdapter()).isSearchResultsMode());
		assertEquals("follow", ((TextView) notebook.findViewById(R.id.search_src_text)).getText().toString());
		// The demo session, which is the match, is the last row.
		assertEquals(app.getString(R.string.demo_session_title), rowTitle(list, list.getAdapter().getCount() - 1));

		// This intent has no class set; newIntent hands it to the instance anyway.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "no such words"));
		TextView noResults = notebook.findViewById(R.id.no_results);
		// With nothing found, the no-results text shows and the list is hidden.
		await(() -> noResults.getVisibility() == View.VISIBLE);
		assertEquals("No sessions match your search.", noResults.getText().toString());
		assertEquals(View.GONE, list.getVisibility());
	}

	/** A search that starts the notebook lists its matches once the notebook is loaded. */
	@Test
	public void searchAtLaunchShowsMatches() throws Exception {
		// Sessions are inserted before the activity is built, so the search in the starting intent
		// runs against them.
		new DemoSessionFactory().insertDemoSessions(app, service);
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, NotebookActivity.class)
				.putExtra(SearchManager.QUERY, "follow");
		NotebookActivity notebook = Robolectric.buildActivity(NotebookActivity.class, search).setup().get();
		ListView list = notebook.findViewById(android.R.id.list);
		// The wait is for rows as well as the adapter, since the search at launch lists matches
		// only once the notebook has loaded.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals(app.getString(R.string.demo_session_title), rowTitle(list, list.getAdapter().getCount() - 1));
	}

	/** After leaving and coming back, a session deleted elsewhere leaves the list. */
	@Test
	public void afterResumeTheListFollowsNotebookChanges() throws Exception {
		NotebookActivity notebook = openNotebook();
		ListView list = notebook.findViewById(android.R.id.list);
		// Pause and resume come before the deletion, so the list must go on following changes
		// after it returns to the front.
		controller.pause().resume();
		shadowOf(getMainLooper()).idle();
		// Deleting through the service rather than the screen stands for a change made elsewhere.
		service.getCurrentNotebook().getSessions(app).get(0).delete(app);
		await(() -> list.getAdapter().getCount() == 1); // the "Recent" header only
	}

	private View longPressSession(NotebookActivity notebook) {
		ListView list = notebook.findViewById(android.R.id.list);
		// The last position is the session row; position 0 is the header.
		int last = list.getAdapter().getCount() - 1;
		// The listener is called directly with no view, which starts the action mode for that row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, last, last);
		shadowOf(getMainLooper()).idle();
		// The action mode's menu items live in the window's decor view, not in the list, so
		// callers look up rename and delete there.
		return notebook.getWindow().getDecorView();
	}

	/** Long-press, rename: the new title is saved and shown. */
	@Test
	public void longPressRenameSavesTheTitle() throws Exception {
		NotebookActivity notebook = openNotebook();
		longPressSession(notebook).findViewById(R.id.rename).performClick();
		shadowOf(getMainLooper()).idle();
		// The rename dialog is found by its fragment tag once the idle above has committed it.
		AlertDialog dialog = (AlertDialog) ((DialogFragment) notebook.getSupportFragmentManager()
				.findFragmentByTag("dialog.tag.action.rename")).getDialog();
		((EditText) dialog.getCurrentFocus()).setText("Budget meeting");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		// get(0) is the only session, the demo one.
		assertEquals("Budget meeting", service.getCurrentNotebook().getSessions(app).get(0).getTitle(app));
	}

	/** Long-press, rename, then back out of the dialog: the action mode ends. */
	@Test
	public void cancellingTheRenameDialogEndsTheActionMode() throws Exception {
		NotebookActivity notebook = openNotebook();
		longPressSession(notebook).findViewById(R.id.rename).performClick();
		shadowOf(getMainLooper()).idle();
		Dialog dialog = ((DialogFragment) notebook.getSupportFragmentManager()
				.findFragmentByTag("dialog.tag.action.rename")).getDialog();
		// cancel is what backing out of a dialog triggers, as opposed to pressing one of its
		// buttons.
		dialog.cancel();
		shadowOf(getMainLooper()).idle();

		// The rename item is gone from the window, which shows the action mode has ended.
		assertNull(notebook.findViewById(R.id.rename));
	}

	/** Long-press, delete, OK: the session is gone from the list and the notebook. */
	@Test
	public void longPressDeleteRemovesTheSession() throws Exception {
		NotebookActivity notebook = openNotebook();
		longPressSession(notebook).findViewById(R.id.delete).performClick();
		shadowOf(getMainLooper()).idle();
		Dialog dialog = ((DialogFragment) notebook.getSupportFragmentManager()
				.findFragmentByTag("dialog.tag.action.delete")).getDialog();
		// A session that is not active gets the regular delete title, and its positive button
		// deletes it.
		assertEquals(app.getString(R.string.session_delete_title), ((TextView) dialog.findViewById(R.id.title)).getText());
		dialog.findViewById(R.id.positive).performClick();
		shadowOf(getMainLooper()).idle();

		assertTrue(service.getCurrentNotebook().getSessions(app).isEmpty());
	}

	/** The session being recorded can't be deleted: an information dialog only. */
	@Test
	public void theActiveSessionIsNotDeleted() throws Exception {
		NotebookActivity notebook = openNotebook();
		// Making the session current marks it active, which turns the delete dialog into an
		// information dialog.
		service.changeSession(service.getCurrentNotebook().getSessions(app).get(0));
		longPressSession(notebook).findViewById(R.id.delete).performClick();
		shadowOf(getMainLooper()).idle();
		Dialog dialog = ((DialogFragment) notebook.getSupportFragmentManager()
				.findFragmentByTag("dialog.tag.action.delete")).getDialog();
		assertEquals(app.getString(R.string.session_delete_title_active), ((TextView) dialog.findViewById(R.id.title)).getText());
		dialog.findViewById(R.id.positive).performClick();

		// The session is still there after the positive button.
		assertEquals(1, service.getCurrentNotebook().getSessions(app).size());
	}

	/** Long-press, details: opens the session details screen for that session. */
	@Test
	public void longPressDetailsOpensSessionDetails() throws Exception {
		NotebookActivity notebook = openNotebook();
		longPressSession(notebook);
		// Looked up on the activity, because the details item sits in the action mode's bar as an
		// ActionMenuItemView.
		androidx.appcompat.view.menu.ActionMenuItemView details = notebook.findViewById(R.id.details);
		assertNotNull(details);
		details.performClick();
		Intent intent = shadowOf(notebook).getNextStartedActivity();
		assertEquals(SessionDetailsActivity.class.getName(), intent.getComponent().getClassName());
		// The session is passed under the same extra the session screen uses.
		assertNotNull(intent.getParcelableExtra(SessionActivity.EXTRA_SESSION));
	}

	/** Ten sessions bring the like/follow notice; its buttons and its dismissal are broadcasts to the app's own receiver. */
	@Test
	public void socialNoticeButtonsReachTheApp() throws Exception {
		// Nine new sessions plus the demo session that openNotebook inserts make ten, the count
		// the notice needs.
		for (int i = 0; i < 9; i++) {
			service.getCurrentNotebook().newSession(app); // with the demo session, ten
		}
		openNotebook();
		// The notice is looked up by the id held in the social_media_notification resource.
		Notification notice = shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(app.getResources().getInteger(R.integer.social_media_notification));
		// Both action buttons and the dismissal must carry intents limited to the app's package,
		// so only its own receiver gets these broadcasts.
		for (PendingIntent button : new PendingIntent[] {notice.actions[0].actionIntent, notice.actions[1].actionIntent, notice.deleteIntent}) {
			assertEquals(app.getPackageName(), shadowOf(button).getSavedIntent().getPackage());
		}
		// Sending the first action and idling lets the receiver run; it opens the like page, seen
		// as the next started activity with that URL.
		notice.actions[0].actionIntent.send();
		shadowOf(getMainLooper()).idle();
		assertEquals(SocialMediaBroadcastReceiver.URL_FACEBOOK_LIKE, shadowOf(app).getNextStartedActivity().getDataString());
	}
}
