package edu.zalnefen.cnse.cogi.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** A first start runs under CogiApplication and shows the loading screen while first-use work runs. */
	@Test
	public void firstStartShowsTheLoadingScreen() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CogiApplication);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TextView progress = splash.findViewById(R.id.progress_text);
		assertEquals(splash.getString(R.string.splash_loading_session), progress.getText().toString());
	}
}
