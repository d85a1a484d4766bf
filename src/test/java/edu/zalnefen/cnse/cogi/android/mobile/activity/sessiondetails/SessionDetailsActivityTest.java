/*
 * Checks, under Robolectric, that the session details screen shows a demo session's record and one
 * row per note. The test binds the service in-process through AppHost, has DemoSessionFactory fill
 * the current notebook, and hands the first session to the activity as an intent extra.
 * AppHost.start must run before anything touches the service, and AppHost.stop must run after; the
 * setUp and tearDown pair keeps that order.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.sessiondetails;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProvider;
import edu.zalnefen.cnse.cogi.android.mobile.share.DemoSessionFactory;

@RunWith(RobolectricTestRunner.class)
public class SessionDetailsActivityTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** The notebook's "details" action shows the session's record with its audio and image notes. */
	@Test
	public void showsTheSessionAndItsNotes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Calls onBind directly and wraps the returned binder, so the test reaches the service
		// without a real bind and uses the same interface to read the notebook the factory fills.
		CogiServiceProvider service = CogiServiceProvider.Stub.asInterface(
				AppHost.serve(CogiService.class).onBind(new Intent(app, CogiService.class)));
		new DemoSessionFactory().insertDemoSessions(app, service);
		// Takes the first session in the notebook; the row counts asserted below (7 audio
		// conversation rows, 3 image rows) are this session's as the factory builds it.
		Session session = service.getCurrentNotebook().getSessions(app).get(0);

		ActivityController<SessionDetailsActivity> controller = Robolectric.buildActivity(SessionDetailsActivity.class,
				new Intent(app, SessionDetailsActivity.class).putExtra("com.cogi.activity.session.extra.session", session))
				.setup();
		SessionDetailsActivity details = controller.get();
		assertEquals(app.getString(R.string.demo_session_title), ((TextView) details.findViewById(R.id.title)).getText().toString());
		assertEquals(Integer.toString(session.getId()), ((TextView) details.findViewById(R.id.session_id)).getText().toString());
		assertEquals(session.getUuid(), ((TextView) details.findViewById(R.id.uuid)).getText().toString());
		// The deleted flag of a live session is shown as the word "no".
		assertEquals("no", ((TextView) details.findViewById(R.id.is_deleted)).getText().toString());
		assertEquals(7, ((ViewGroup) details.findViewById(R.id.audio_note_conversation_list)).getChildCount());
		assertEquals(3, ((ViewGroup) details.findViewById(R.id.image_note_list)).getChildCount());

		// Coming back to the screen shows the same rows, not a second copy.
		controller.pause().resume();
		assertEquals(7, ((ViewGroup) details.findViewById(R.id.audio_note_conversation_list)).getChildCount());
		assertEquals(3, ((ViewGroup) details.findViewById(R.id.image_note_list)).getChildCount());
	}
}
