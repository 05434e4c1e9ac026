/*
 * Drives the app from its launcher activity to the main menu, then works the menu's update prompt,
 * notifications question, promotion, announcements and back button. serve() starts and proxies a
 * SurveyServer before each test, and stopServer() stops it after. start() follows activities until
 * the menu shows, answer() clicks a dialog button by its label, and nextActivity() takes the
 * intents the app starts. The fields are static so these static helpers can reach the current
 * test's server and application.
 */
package com.quaratra.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gcm.GCMRegistrar;
import com.quaratra.survey.model.Announcement;

import stubs.server.SurveyServer;

/** The main menu as it opens after the start: update prompt, notifications question, promotion, announcements, leaving. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	static SurveyServer server;
	static Application app;

	@Before
	public void startServer() throws Exception {
		serve();
	}

	static void serve() throws Exception {
		server = SurveyServer.start();
		server.proxy();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app from its launcher activity and follows it to the main menu. */
	static FBMainMenuActivity start() throws Exception {
		// The launch intent is the package's launcher entry, so the run begins where a user's tap
		// would, not at the menu.
		Activity activity = AppDriver.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Steps through every screen the app passes before the menu, however many there are.
		while (!(activity instanceof FBMainMenuActivity))
			activity = AppDriver.follow();
		return (FBMainMenuActivity) activity;
	}

	/** Clicks the button with that text in the showing dialog that shows the message. */
	static void answer(String message, String button) {
		// ShadowDialog keeps dialogs that have already closed, so isShowing() filters them out;
		// the first showing dialog whose texts contain the message is used.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && AppDriver.texts(dialog.getWindow().getDecorView()).contains(message)) {
				// A false result means no visible view in that dialog has exactly this label and a
				// click listener, which fails the test here.
				assertTrue(click(dialog.getWindow().getDecorView(), button));
				return;
			}
		fail("no dialog shows " + message);
	}

	/**
	 * Depth-first search for a visible TextView, buttons included, whose text equals the label
	 * exactly; an invisible view hides its whole subtree. It returns what performClick returns, so
	 * a matching view with no click listener counts as not clicked.
	 */
	private static boolean click(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return false;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view.performClick();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (click(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	static Intent nextActivity() {
		// getNextStartedActivity removes the intent it returns, so each call yields the next one,
		// and null once none are left.
		return shadowOf(app).getNextStartedActivity();
	}

	/** The prompt at the start, then the settings' version row, offer the store page. */
	@Test
	public void newerServerVersionIsOffered() throws Exception {
		// With the server reporting 2.0, newer than the 1.0 the settings' message names, the
		// update prompt appears at the start.
		server.mData.put("check_version", "2.0");
		FBMainMenuActivity menu = start();
		answer("2.0 " + app.getString(R.string.update_notification), "Yes");
		assertEquals("market://details?id=com.quaratra.survey", nextActivity().getDataString());
		menu.findViewById(R.id.settingsButton).performClick();
		// A second path to the same store page: the settings screen's version row opens a dialog
		// whose update button starts a VIEW intent.
		SettingsFeedbackPushTest.tap((FBSettingActivity) AppDriver.follow(), "version");
		answer(app.getString(R.string.old_version_message, "1.0", "2.0"), app.getString(R.string.update));
		Intent market = nextActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.quaratra.survey", market.getDataString());
	}

	@Test
	public void notificationsNoStopsRegistrationAtTheNextStart() throws Exception {
		start();
		// The server's default version raises no update prompt, so the dialog answered here is the
		// notifications question.
		assertFalse(AppDriver.dialogTexts().contains(app.getString(R.string.update_notification)));
		answer(app.getString(R.string.local_notification_warning), "No");
		// An empty registration id shows no push registration happened after the No, and the
		// second start neither asks again nor registers.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		start();
		assertFalse(AppDriver.dialogTexts().contains(app.getString(R.string.local_notification_warning)));
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void promotionShowsUntilNeverShow() throws Exception {
		final FBMainMenuActivity menu = start();
		// The promotion image arrives asynchronously; it counts as loaded once the ImageView holds
		// a BitmapDrawable.
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return menu.imgPromotion.getDrawable() instanceof BitmapDrawable;
			}
		});
		assertNotNull(((BitmapDrawable) menu.imgPromotion.getDrawable()).getBitmap());
		menu.imgPromotion.performClick();
		// The tap only starts an activity; launching that intent builds the screen whose web view
		// loaded the promotion link.
		WebView page = (WebView) AppDriver.launch(nextActivity()).findViewById(R.id.webview);
		assertEquals("http://promo.example/event.html", shadowOf(page).getLastLoadedUrl());
		// Close only hides the promotion for now: the next start shows it again, and Never show is
		// tapped there.
		promotion().findViewById(R.id.btnClose).performClick();
		start();
		promotion().findViewById(R.id.btnNeverShow).performClick();
		start();
		assertNull(promotion());
	}

	/** The promotion dialog that shows, or null. */
	private static Dialog promotion() {
		// Same filter as answer(): closed dialogs stay in the list, and the promotion is the
		// showing one that holds the imgPromotion view.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.imgPromotion) != null)
				return dialog;
		return null;
	}

	@Test
	public void announcementTickerOpensThatAnnouncement() throws Exception {
		final FBMainMenuActivity menu = start();
		final ViewFlipper ticker = (ViewFlipper) menu.findViewById(R.id.announcementsViewFlipper);
		// The ticker fills only after the announcements arrive, so the test waits for its first
		// child.
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return ticker.getChildCount() > 0;
			}
		});
		assertEquals("Welcome to the survey app", ((TextView) ticker.getCurrentView()).getText().toString());
		menu.findViewById(R.id.announcementsViewFooter).performClick();
		final AnnouncementsActivity announcements = (AnnouncementsActivity) AppDriver.follow();
		final ExpandableListView list = announcements.getExpandableListView();
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter() != null;
			}
		});
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		// Each group's expanded state must match whether its title starts with "Welcome", the
		// announcement the ticker showed.
		for (int group = 0; group < 2; group++)
			assertEquals(((Announcement) adapter.getGroup(group)).getTitle().startsWith("Welcome"), list.isGroupExpanded(group));
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		FBMainMenuActivity menu = start();
		// The first back press only shows the toast; the activity must still be running for the
		// second press to finish it.
		menu.onBackPressed();
		assertEquals(app.getString(R.string.back_button_message), ShadowToast.getTextOfLatestToast());
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
		// Nothing of the app's stays under the menu: the splash keeps no history once the login has started
		assertTrue((app.getPackageManager().getActivityInfo(new ComponentName(app, SplashActivity.class), 0).flags
				& ActivityInfo.FLAG_NO_HISTORY) != 0);
	}
}
