/*
 * Tests that drive the settings screen, the feedback form, push registration and push messages,
 * the WeChat refresh broadcast and the Kakao, cookie and Facebook helpers, each against the
 * stubbed survey server. Every test shares the static `app` and `server` from MainMenuTest: the
 * server is started before each test and stopped after it, so tests read `server.users` and
 * `server.feedback` directly. The helpers `settings()`, `tap()` and `runGcmService()` carry the
 * common steps, and each test idles the main looper after a step before it asserts on the result.
 */
package com.quaratra.survey;

import static com.quaratra.survey.MainMenuTest.answer;
import static com.quaratra.survey.MainMenuTest.app;
import static com.quaratra.survey.MainMenuTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaStore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.kakao.example.android.common.KakaoManager;
import com.kakao.talk.external.CookieFileUtils;
import com.quaratra.survey.facebook.FacebookModel;

/** Settings, feedback, push messages, the WeChat receiver and the helpers nothing on screen calls. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFeedbackPushTest {

	/**
	 * Runs before every test, so each test has a server to talk to through the statically imported
	 * `server`.
	 */
	@Before
	public void startServer() throws Exception {
		MainMenuTest.serve();
	}

	@After
	public void stopServer() {
		// Stops the shared server after each test, including tests that never used it.
		server.stop();
	}

	/** The settings screen, opened from the main menu's settings button. */
	static FBSettingActivity settings() throws Exception {
		// The activity that `AppDriver.follow()` returns is cast, so this throws
		// ClassCastException if the settings button leads anywhere other than FBSettingActivity.
		MainMenuTest.start().findViewById(R.id.settingsButton).performClick();
		return (FBSettingActivity) AppDriver.follow();
	}

	/** Taps the preference's row in the settings list. */
	static void tap(FBSettingActivity settings, String key) {
		// Rows are matched by identity against `findPreference(key)`. If no row matches, nothing
		// is clicked and no error is raised, so a wrong key fails later in the caller's
		// assertions.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == settings.findPreference(key))
				list.performItemClick(null, i, i);
		// Runs the work the click posted to the main looper, so the caller sees the preference's
		// effect at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs GCMIntentService with each intent the app started it with, as Android would. */
	static void runGcmService() {
		// `getNextStartedService()` removes one intent each time it is called, so the loop drains
		// the queue and ends on null. Every intent is delivered with flags 0 and startId 1.
		GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			service.onStartCommand(intent, 0, 1);
	}

	@Test
	public void pushSwitchRegistersWithGcmAndTheServer() throws Exception {
		FBMainMenuActivity menu = MainMenuTest.start();
		answer(app.getString(R.string.local_notification_warning), "No");
		// "No" undid the login's registration
		shadowOf(app).clearStartedServices();
		menu.findViewById(R.id.settingsButton).performClick();
		FBSettingActivity settings = (FBSettingActivity) AppDriver.follow();
		tap(settings, "notifications");
		final String id = GCMRegistrar.getRegistrationId(app);
		assertFalse(id.isEmpty());
		runGcmService();
		// Polls until the first user the server holds carries the GCM id, which assumes that user
		// is the one that logged in.
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return id.equals(server.users.values().iterator().next().gcm);
			}
		});
		// The fallback `false` makes a missing `push_state` key fail here. The fallback `true`
		// below does the same for the switched-off check.
		assertTrue(app.getSharedPreferences("key_env", 0).getBoolean("push_state", false));
		tap(settings, "notifications");
		// The second tap switches push off, and the registration id reads back as an empty string.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertFalse(app.getSharedPreferences("key_env", 0).getBoolean("push_state", true));
	}

	@Test
	public void versionSaysUpToDate() throws Exception {
		tap(settings(), "version");
		assertTrue(AppDriver.dialogTexts().contains(app.getString(R.string.new_version_message)));
	}

	@Test
	public void faqOpensItsPage() throws Exception {
		tap(settings(), "faq");
		WebView page = (WebView) AppDriver.follow().findViewById(R.id.webview);
		assertEquals("http://en.survey-pages.example/test_en/survey/view2/FAQ.php", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void webPageAlertClosedWithBackIsAnswered() throws Exception {
		MainMenuTest.start().moveWebView("http://polls.example/answer.asp?id=1");
		WebView page = (WebView) AppDriver.follow().findViewById(R.id.webview);
		JsResult result = new JsResult(null);
		// The alert is raised through the page's own WebChromeClient with a fresh JsResult whose
		// cancel the shadow records.
		shadowOf(page).getWebChromeClient().onJsAlert(page, "http://polls.example/", "Hi", result);
		// Closing the dialog with back, with no button pressed, must still cancel the JsResult so
		// the page is not left waiting.
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(result).wasCancelled());
	}

	@Test
	public void copyrightShows() throws Exception {
		settings().findViewById(R.id.textCopyright).performClick();
		assertTrue(AppDriver.dialogTexts().contains(app.getString(R.string.copyright_desc)));
	}

	@Test
	public void guestCannotUnregister() throws Exception {
		settings().findViewById(R.id.textUnregister).performClick();
		assertTrue(AppDriver.dialogTexts().contains(app.getString(R.string.unregister_guest_message)));
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		FBSettingActivity settings = settings();
		tap(settings, "feedback");
		Activity feedback = AppDriver.follow();
		EditText email = (EditText) feedback.findViewById(R.id.editTextEmail);
		EditText content = (EditText) feedback.findViewById(R.id.editTextFeedbackContent);
		feedback.findViewById(R.id.btnSendFeedback).performClick();
		// The email is checked before the content: the first send, with both fields empty, shows
		// only the email message.
		answer(app.getString(R.string.invalid_email_message), "Close");
		email.setText("me@example.com");
		feedback.findViewById(R.id.btnSendFeedback).performClick();
		answer(app.getString(R.string.invalid_content_message), "Close");
		content.setText("Please add more questions.");
		// As on a phone, the spinner tells its listener the chosen row's view once it is laid out
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		((Spinner) feedback.findViewById(R.id.spinnerFeedback)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		System.clearProperty("robolectric.useRealSpinnerSelection");
		feedback.findViewById(R.id.btnScreenShot).performClick();
		// The screenshot button must start a pick activity for a result, and its intent is reused
		// below to return the picked image.
		Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A photo in the phone's gallery (MediaStore), which the gallery app hands back when picked
		ContentValues photo = new ContentValues();
		photo.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
		photo.put(MediaStore.Images.Media.ORIENTATION, 90);
		Uri picture = feedback.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		// Any thumbnail read from MediaStore comes back as a 4×3 bitmap, so the form has an image
		// to encode.
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
		// The inserted photo's content Uri is handed back as the gallery's RESULT_OK answer.
		shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		feedback.findViewById(R.id.btnSendFeedback).performClick();
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.dialogTexts().contains(app.getString(R.string.ok_feedback));
			}
		});
		// Index 0 is the first send, which carries the spinner row, email, text and a non-empty
		// `img`.
		JSONObject sent = server.feedback.get(0);
		assertEquals(app.getString(R.string.spinner_kind_2), sent.getString("division"));
		assertEquals("me@example.com", sent.getString("email"));
		assertEquals("Please add more questions.", sent.getString("context"));
		assertFalse(sent.getString("img").isEmpty());
		answer(app.getString(R.string.ok_feedback), "Yes");
		// The next form sends no earlier picture; leaving it while it sends shows nothing more
		tap(settings, "feedback");
		feedback = AppDriver.follow();
		((EditText) feedback.findViewById(R.id.editTextEmail)).setText("me@example.com");
		((EditText) feedback.findViewById(R.id.editTextFeedbackContent)).setText("Thanks.");
		feedback.findViewById(R.id.btnSendFeedback).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				// ShadowLog keeps every entry from this test, so a count of 2 means the second
				// send has also logged that its data was built.
				return ShadowLog.getLogsForTag("FeedbackActivity").stream().filter(l -> l.msg.equals("feedbackDataCreated")).count() == 2;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// The second send has an empty `img`, and leaving with back means no success dialog
		// appears.
		assertTrue(server.feedback.get(1).getString("img").isEmpty());
		assertFalse(AppDriver.dialogTexts().contains(app.getString(R.string.ok_feedback)));
	}

	@Test
	public void pushMessageBecomesANotificationOpeningTheApp() throws Exception {
		// Each broadcast uses the GCM receive action and the app's package as category, with the
		// name as the `message` extra.
		for (String name : new String[] { "Ann", "Bob" })
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
					.putExtra("message", name));
		shadowOf(Looper.getMainLooper()).idle();
		runGcmService();
		// Both messages arrive before the main thread runs
		Thread.sleep(500);
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return alarms.getScheduledAlarms().size() == 2;
			}
		});
		// Each scheduled alarm is fired, so both notifications get posted.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// The texts are joined, so the checks do not depend on the order the notifications were
		// posted.
		String texts = "";
		for (Notification each : notifications)
			texts += each.extras.getCharSequence(Notification.EXTRA_TEXT) + "\n";
		assertTrue(texts.contains(app.getString(R.string.notification_message_format, "Ann")));
		assertTrue(texts.contains(app.getString(R.string.notification_message_format, "Bob")));
		Notification notification = notifications.get(0);
		// Sending the first notification's intent must start SplashActivity.
		notification.contentIntent.send();
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void weChatRefreshRegistersTheApp() {
		app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		shadowOf(Looper.getMainLooper()).idle();
		// The first log entry under the tag `WXAPI` must be the registration with the app id.
		assertEquals("registerApp YOUR_WECHAT_APP_ID", ShadowLog.getLogsForTag("WXAPI").get(0).msg);
	}

	@Test
	public void kakaoManagerKeepsItsTokens() {
		KakaoManager.getKakao(app).setTokens("access", "refresh");
		// The tokens are stored in the preferences file `test.kakao.auth.pref.key` under
		// `access_token` and `refresh_token`.
		assertEquals("access", app.getSharedPreferences("test.kakao.auth.pref.key", 0).getString("access_token", null));
		assertEquals("refresh", app.getSharedPreferences("test.kakao.auth.pref.key", 0).getString("refresh_token", null));
	}

	@Test
	public void cookieIsReadBackOnce() {
		Uri link = Uri.parse("kakaolink://send?msg=hi");
		CookieFileUtils.saveData("kakaolink", link, CookieFileUtils.CookieType.KakaoLink);
		// The first read returns the saved Uri and the second returns null, so a saved cookie is
		// consumed by reading it.
		assertEquals(link, CookieFileUtils.readUri("kakaolink"));
		assertNull(CookieFileUtils.readUri("kakaolink"));
	}

	@Test
	public void facebookModelAnswersNobodySignedIn() {
		FacebookModel facebook = FacebookModel.getSharedFacebookModel(app);
		// A one-element holder cannot be written from the anonymous callback, so the array is used
		// instead: slot 0 records that the callback ran and slot 1 records its `success`.
		final boolean[] answered = new boolean[2];
		facebook.getFacebookId(new FacebookModel.FacebookBasicInfoCallback() {
			public void facebookBasicInfoReceived(boolean success, String facebookId, String facebookName) {
				answered[0] = true;
				answered[1] = success;
			}
		});
		// Runs whatever was posted to the main looper, so an answer delivered there is in before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(facebook.isUserAuthenticated());
		assertTrue(answered[0]);
		assertFalse(answered[1]);
	}
}
