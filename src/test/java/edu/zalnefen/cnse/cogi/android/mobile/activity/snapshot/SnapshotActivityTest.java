/*
 * Drives the home screen under Robolectric with a real CogiService instance bound in-process,
 * pressing its views as a user would and checking both the screen and the stored sessions, notes
 * and tags. setUp starts AppHost, paces the shadow microphone at real time and registers the
 * service's binder for bindService; tearDown stops any running session before destroying the
 * service. Activities, the service and recording all work across threads, so every step is
 * followed by settle, which alternates main-looper idling with short sleeps. Screens that one
 * activity starts are built by hand through startNext.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewSwitcher;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.HelpActivity;
import edu.zalnefen.cnse.cogi.android.mobile.ImageNoteActivity;
import edu.zalnefen.cnse.cogi.android.mobile.NoteTextActivity;
import edu.zalnefen.cnse.cogi.android.mobile.SplashActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.TextTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.PermissionsActivity;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.PermissionsHelper;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProvider;

/** The home (capture) screen: started from Splash, the Cogi button, the snapshot strip, the live word cloud, tags, rename, help, menu. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotActivityTest {

	private Application app;
	/**
	 * Created once per test and shared by every activity's bind, so a session that a screen starts
	 * can be seen through this controller in tearDown.
	 */
	private ServiceController<CogiService> service;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		// The microphone gives silence at a device's pace, not as fast as the buffer reads it.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
				try {
					// Sleeps for size/44100 seconds, e.g. 4410 shorts take 100 ms, then reports
					// every requested short as read without writing to the array.
					Thread.sleep(size * 1000L / 44100);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that sleep cleared, so the reading thread can
					// still see that it was asked to stop.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(CogiService.class).create();
		// Makes every bindService for the service's component return this binder, so activities
		// connect to the instance the test holds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CogiService.class),
				service.get().onBind(new Intent(app, CogiService.class)));
	}

	@After
	public void tearDown() throws Exception {
		// A session left running would be restored by the next test's service, which shares the databases' helpers.
		CogiServiceProvider running = CogiServiceProvider.Stub.asInterface(service.get().onBind(null));
		if (running.getCurrentSession() != null) {
			running.stopCurrentSession();
		}
		// The session is stopped first, then the service is destroyed and its posted work drained
		// by settle, and only after that is AppHost stopped.
		service.destroy();
		settle();
		AppHost.stop();
	}

	/** Runs the main looper while background tasks finish. */
	private static void settle() throws InterruptedException {
		// Ten rounds of about 20 ms each give background threads roughly 200 ms to post results,
		// and each idle runs whatever they posted.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private SnapshotActivity home() throws Exception {
		SnapshotActivity home = Robolectric.buildActivity(SnapshotActivity.class).setup().get();
		settle();
		return home;
	}

	private static void touch(View v, int action) {
		// Runs the pre-draw listeners first, as a frame would before input arrives; the event
		// lands at the view's centre, which is (0, 0) while the view has no size.
		v.getViewTreeObserver().dispatchOnPreDraw();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
	}

	/**
	 * A down and then an up, each with its own current timestamp, reach the view as a short click.
	 */
	private static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_UP);
	}

	/** A tap on the Cogi button: the session it starts is the one the service and the screen show. */
	private SnapshotActivity homeInSession() throws Exception {
		SnapshotActivity home = home();
		tap(home.findViewById(R.id.cogi_button));
		settle();
		assertNotNull(home.currentSession);
		return home;
	}

	/** Waits for the next screen that the given one starts, and starts it. */
	private Activity startNext(Activity from) throws Exception {
		Intent next = null;
		// Polls up to 100 times, each after a settle, and keeps going while the intent is absent
		// or has no component, since an implicit intent cannot be built into an activity.
		for (int i = 0; i < 100 && (next == null || next.getComponent() == null); i++) {
			settle();
			next = shadowOf(from).getNextStartedActivity();
		}
		// Loads the named class and builds it with the very intent it was started with, so its
		// action and extras reach the new screen.
		Activity started = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		settle();
		return started;
	}

	@Test
	public void splashGoesOnToTheHomeScreen() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		settle();
		// Advances the main looper's clock by the splash screen's minimum visible time, so its
		// delayed hand-off to the next screen fires.
		ShadowLooper.idleMainLooper(SplashActivity.MIN_TIME_VISIBLE, TimeUnit.MILLISECONDS);
		settle();
		Activity home = startNext(splash);
		assertTrue(home instanceof SnapshotActivity);
		assertTrue(((SnapshotActivity) home).cogiService.isConnected());
		assertTrue(home.findViewById(R.id.cogi_button).isShown());
		assertTrue(home.findViewById(R.id.welcome_text).isShown());
		// Before any session the action buttons stay gone while the welcome text shows.
		assertEquals(View.GONE, home.findViewById(R.id.buttons).getVisibility());
	}

	@Test
	public void cogiButtonStartsASessionAndHoldEndsIt() throws Exception {
		SnapshotActivity home = homeInSession();
		assertTrue(home.findViewById(R.id.snapshot_text).isShown());
		assertEquals(home.currentSession.getTitle(home),
				((TextView) home.findViewById(R.id.sessionName)).getText().toString());
		// The header is a ViewSwitcher; the header_text view inside its current child holds the
		// session-started message.
		assertEquals(home.getString(R.string.session_started),
				((TextView) ((ViewSwitcher) home.findViewById(R.id.snapshot_header)).getCurrentView()
						.findViewWithTag("header_text")).getText().toString());

		// The down event puts the button in its pressed state before the long click, as a held
		// finger would.
		touch(home.findViewById(R.id.cogi_button), MotionEvent.ACTION_DOWN);
		home.findViewById(R.id.cogi_button).performLongClick();
		settle();
		assertNull(home.cogiService.getCurrentSession());
	}

	/** A first start without the permissions shows the permissions screen, and the home screen after it. */
	@Test
	public void permissionsScreenComesBeforeTheHomeScreen() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		SnapshotActivity home = home();
		// With the microphone denied, the home screen starts the permissions screen for a result
		// and leaves its own layout uninflated, so cogi_button is absent.
		Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(PermissionsActivity.class.getName(), asked.getComponent().getClassName());
		assertNull(home.findViewById(R.id.cogi_button));
		PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, asked).setup().get();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		permissions.findViewById(R.id.permissions_button).performClick();
		// The permissions screen's result intent is handed back by hand; only then does the home
		// screen inflate its layout.
		shadowOf(home).receiveResult(asked, Activity.RESULT_OK, shadowOf(permissions).getResultIntent());
		settle();
		assertTrue(home.findViewById(R.id.cogi_button).isShown());
	}

	/** Without the microphone permission the touch waits for it, and is replayed once it is granted. */
	@Test
	public void cogiButtonAsksForTheMicrophoneFirst() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		// With PermissionsFirstCheck set, the home screen loads at once despite the denial, unlike
		// the previous test, so the tap reaches the button and leads to a runtime request instead.
		ApplicationState.PermissionsFirstCheck.set(app, true);
		SnapshotActivity home = home();
		tap(home.findViewById(R.id.cogi_button));
		settle();
		ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
		assertNull(home.cogiService.getCurrentSession());

		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Grant result 0 is PackageManager.PERMISSION_GRANTED; the activity replays the held
		// touch, and a session starts.
		home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
		settle();
		assertNotNull(home.cogiService.getCurrentSession());
	}

	/** A camera request that ends without an answer (the user was interrupted) leaves the home screen as it was. */
	@Test
	public void interruptedCameraRequestIsIgnored() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		ApplicationState.PermissionsFirstCheck.set(app, true);
		SnapshotActivity home = homeInSession();
		home.findViewById(R.id.snapshot_image).performClick();
		settle();
		assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
		// Empty permission and result arrays are how the platform reports a request cancelled
		// before the user answered; the fragment holding the snapshots must show no warning dialog
		// for it.
		home.getSupportFragmentManager().findFragmentById(R.id.snapshots)
				.onRequestPermissionsResult(PermissionsHelper.CAMERA_PERMISSION_REQUEST_CODE, new String[0], new int[0]);
		settle();
		assertNull(home.getSupportFragmentManager().findFragmentByTag("permissionswarning"));
		assertFalse(home.isFinishing());
	}

	@Test
	public void textButtonOpensANoteThatIsSavedInTheSession() throws Exception {
		SnapshotActivity home = homeInSession();
		home.findViewById(R.id.snapshot_text).performClick();
		settle();
		// Other screens may have been started first, so the app-wide queue is drained until the
		// note editor's intent turns up.
		Intent next = shadowOf(app).getNextStartedActivity();
		while (!NoteTextActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(app).getNextStartedActivity();
		}
		ActivityController<NoteTextActivity> note = Robolectric.buildActivity(NoteTextActivity.class, next).setup();
		settle();
		((TextView) note.get().findViewById(R.id.content)).setText("call Bob back");
		// Pausing the editor stores its text; the note id is read from the intent that opened it.
		note.pause();
		int id = next.getIntExtra(NoteTextActivity.EXTRA_NOTE_ID, -1);
		assertEquals("call Bob back", Note.get(app, id).getContent());
	}

	/** The image button opens the camera (here the test takes the picture), and the photo joins the session. */
	@Test
	public void imageButtonAddsAPhotoToTheSession() throws Exception {
		// As on a device, the public Pictures folder lies in the external storage folder.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		SnapshotActivity home = homeInSession();
		home.findViewById(R.id.snapshot_image).performClick();
		settle();
		Intent next = shadowOf(app).getNextStartedActivity();
		while (!ImageNoteActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(app).getNextStartedActivity();
		}
		ImageNoteActivity image = Robolectric.buildActivity(ImageNoteActivity.class, next).setup().get();
		settle();
		// The image note screen asks the camera for a result and passes the URI to write to in
		// EXTRA_OUTPUT.
		ShadowActivity.IntentForResult camera = shadowOf(image).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Maps the URI's path into the external storage folder, turning its "/pictures/" part into
		// the "Pictures/" folder set up above, so the photo lands at the file the URI names.
		File photo = new File(Environment.getExternalStorageDirectory(), output.getPath().replace("/pictures/", "Pictures/"));
		try (OutputStream out = new FileOutputStream(photo)) {
			// Writes a small 8 by 8 PNG into that file, as the camera app would write its photo.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Null data follows the capture contract: the picture is in the file named by
		// EXTRA_OUTPUT, not in the result intent.
		shadowOf(image).receiveResult(camera.intent, Activity.RESULT_OK, null);
		settle();
		assertTrue(image.isFinishing());
		ImageNote saved = (ImageNote) Session.get(app, home.currentSession.getId())
				.getNotes(app, new Note.Type[] {Note.Type.IMAGE}).get(0);
		assertTrue(saved.hasImage());
	}

	@Test
	public void tagsPaneTagsTheCurrentSession() throws Exception {
		SnapshotActivity home = homeInSession();
		home.findViewById(R.id.button_tag).performClick();
		settle();
		TabHost tabs = home.findViewById(R.id.tagsFragment);
		assertTrue(tabs.isShown());
		// Switches to the text tags tab, whose tag_text field takes free text.
		tabs.setCurrentTabByTag("texttagsfrag");
		settle();
		EditText tag = tabs.findViewById(R.id.tag_text);
		tag.requestFocus();
		tag.setText("big red");
		settle();
		// The Done action submits the tag, and back then closes the tags pane.
		tag.onEditorAction(EditorInfo.IME_ACTION_DONE);
		home.onBackPressed();
		settle();
		assertFalse(tabs.isShown());
		Session session = Session.get(app, home.currentSession.getId());
		TextTag saved = session.getTextTags(app).get(0);
		// The stored tag is camel-cased with its spaces removed, so "big red" becomes "BigRed".
		assertEquals("BigRed", saved.getText().getText());
	}

	@Test
	public void renamingTheSessionSavesItsTitle() throws Exception {
		SnapshotActivity home = homeInSession();
		EditText name = home.findViewById(R.id.sessionName);
		name.setText("Budget meeting");
		// The key-up of Enter saves the title at once, so no settle is needed before reading it
		// back.
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("Budget meeting", Session.get(app, home.currentSession.getId()).getTitle(app));
	}

	@Test
	public void helpOpensTheHomeScreensHelp() throws Exception {
		SnapshotActivity home = homeInSession();
		home.findViewById(R.id.menu_cloud).performClick();
		Activity help = startNext(home);
		assertTrue(help instanceof HelpActivity);
		assertEquals(HelpActivity.ACTION_SHOWHELP_SNAPSHOT_ACTIVITY, help.getIntent().getAction());
		// The help intent carries the in-session flag because a session is running.
		assertTrue(help.getIntent().getBooleanExtra(HelpActivity.EXTRA_IN_SESSION, false));
	}

	/** The live word cloud shows the words the recognizer streams back while a snapshot records. */
	@Test
	public void streamedTranscriptShowsItsWordsInTheCloud() throws Exception {
		// The fake recognizer streams these words back for any audio, and RealTimeASR turns live
		// transcription on.
		AppHost.watson.setTranscript("budget forecast");
		HighlightPreferences.RealTimeASR.set(app, true);
		// The first tap starts a session, the second an audio snapshot in it, whose audio the recognizer streams.
		SnapshotActivity home = homeInSession();
		tap(home.findViewById(R.id.cogi_button));
		settle();
		// The word cloud fragment's root view is a ListView.
		ListView cloud = (ListView) home.getSupportFragmentManager().findFragmentByTag("snapshot_word_cloud").getView();
		assertTrue(cloud.isShown());

		List<String> shown = new ArrayList<>();
		for (int i = 0; i < 100 && !shown.contains("forecast"); i++) {
			settle();
			// A ListView creates its child rows only when laid out, so each round measures and
			// lays it out at a fixed 1080 by 1920 before reading the rows.
			cloud.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			cloud.layout(0, 0, 1080, 1920);
			// Cleared each round, so only the rows of the latest layout count.
			shown.clear();
			words(cloud, shown);
		}
		// The collected words serve as the failure message, showing what the cloud held instead.
		assertTrue(shown.toString(), shown.contains("budget") && shown.contains("forecast"));
		AudioNote note = (AudioNote) home.currentSession.getNotes(app, new Note.Type[] {Note.Type.AUDIO}).get(0);
		// The stored transcript is capitalized and punctuated, unlike the streamed words.
		assertEquals("Budget forecast.", note.getAsr(app).getBestTranscript().trim());
	}

	/**
	 * Walks the view tree depth first and appends the text of every TextView in child order; other
	 * leaf views add nothing.
	 */
	private static void words(View v, List<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				words(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Each item that the main menu shows opens its screen; the account's items are shown once signed in. */
	@Test
	public void mainMenuItemsOpenTheirScreens() throws Exception {
		SnapshotActivity home = home();
		// Before sign-in, these four items open screens and the account-only items stay hidden.
		openMenuItems(home, R.id.settings, R.id.tutorial, R.id.account, R.id.about);
		home.findViewById(R.id.main_menu).performClick();
		assertFalse(home.findViewById(R.id.upgrade_account).isShown());
		assertFalse(home.findViewById(R.id.premium_services).isShown());

		AppHost.signUp("ann@example.com", "secret1");
		// A new home screen is built so that it reads the signed-in account.
		home = home();
		openMenuItems(home, R.id.upgrade_account, R.id.premium_services);
		home.findViewById(R.id.main_menu).performClick();
		assertFalse(home.findViewById(R.id.learn_phone).isShown()); // the new user's plan has Phone
	}

	/** A long press on the menu's feedback item offers to send debug data; with no email app, confirming starts nothing. */
	@Test
	public void debugEmailWithoutAnEmailAppStartsNothing() throws Exception {
		SnapshotActivity home = home();
		// Empties the queue of screens the home screen started on its own, so the final check sees
		// only what the dialog starts.
		while (shadowOf(home).getNextStartedActivity() != null) {
		}
		home.findViewById(R.id.main_menu).performClick();
		// A down with no up, followed by four seconds of looper time, lets the long-press timeout
		// fire on the feedback item.
		touch(home.findViewById(R.id.feedback), MotionEvent.ACTION_DOWN);
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		DialogFragment debug = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("debugemail");
		debug.getDialog().findViewById(R.id.positive).performClick();
		settle();
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(home.isFinishing());
	}

	private void openMenuItems(SnapshotActivity home, int... items) throws Exception {
		// Drains earlier starts so startNext sees only the screen that each item opens.
		while (shadowOf(home).getNextStartedActivity() != null) {
		}
		for (int item : items) {
			home.findViewById(R.id.main_menu).performClick();
			assertTrue(home.findViewById(item).isShown());
			home.findViewById(item).performClick();
			assertNotNull(startNext(home));
			// Closes the menu so the next item opens it afresh.
			home.closeMainMenu();
		}
	}
}
