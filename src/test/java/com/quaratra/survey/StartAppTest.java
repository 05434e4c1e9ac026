package com.quaratra.survey;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

import stubs.server.SurveyServer;

/**
 * The start: runs the app as a phone would, against the server stand-in, from the launcher
 * activity until the main menu shows; prints what it shows and saves target/start-screen.png.
 * Run it with: mvn -q test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	private SurveyServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void startReachesMainMenu() throws Exception {
		// The server is started inside the test, so stopServer relies on it having been set.
		server = SurveyServer.start();
		server.proxy();
		Activity activity = AppDriver.launch(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		// The loop has no limit. It ends at the main menu or when follow() throws.
		while (!(activity instanceof FBMainMenuActivity)) {
			activity = AppDriver.follow();
		}
		System.out.println("Activity: " + activity.getClass().getName());
		System.out.println("Screen:\n" + AppDriver.texts(activity.getWindow().getDecorView()));
		System.out.println("Dialog:\n" + AppDriver.dialogTexts());
		// The image has real pixels only because the class uses NATIVE graphics mode.
		AppDriver.screenshot(activity, "target/start-screen.png");
		System.out.println("Screen saved to target/start-screen.png");
		assertEquals(FBMainMenuActivity.class, activity.getClass());
	}
}
