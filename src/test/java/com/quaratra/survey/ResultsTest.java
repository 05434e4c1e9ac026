/*
 * Drives the results screens end to end against a fresh SurveyServer per test. login() follows the
 * app to the main menu and creates tests through TestModel, AppDriver.answerPage plays the
 * respondents, and the test then opens the results list and a result card. Waits poll screen or
 * dialog texts until the expected row or message appears. Sharing is checked through the intents
 * the app starts, the packages registered with the shadow package manager, and the PNG the card
 * writes to its external cache.
 */
package com.quaratra.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratra.survey.model.SingleQuestionAnswerSet;
import com.quaratra.survey.model.TestHeader;
import com.quaratra.survey.model.TestModel;
import com.quaratra.survey.model.UserQuestionAnswerSet;

import stubs.server.SurveyServer;

/** The results jobs: list, delete, per-question cards and sharing, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsTest {

	/**
	 * The shared link text expected for a test about Anna: the escaped ? and dots match literally,
	 * and \w+ accepts any short-link code.
	 */
	private static final String LINK = "What do you think of Anna\\? Answer my test: http://is\\.gd/\\w+";

	// The apps the share dialogs name, with their buttons
	private static final String[] APPS = { "com.kakao.talk", "com.kakao.story", "com.facebook.katana", "com.twitter.android" };
	/**
	 * Parallel to APPS: BUTTONS[i] is the button that must send to APPS[i], so both arrays must
	 * keep the same order and length.
	 */
	private static final int[] BUTTONS = { R.id.imageButtonKakao, R.id.imageButtonKakaoStory, R.id.imageButtonFacebook, R.id.imageButtonTwitter };

	/**
	 * Each test instance takes the application Robolectric set up for that test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Assigned by login(), which every test calls first; stopServer() needs it set.
	 */
	private SurveyServer server;
	private Activity menu;

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app on a fresh server until the main menu shows, then makes the user's tests. */
	private void login(String... names) throws Exception {
		server = SurveyServer.start();
		server.proxy();
		// Starts from the launcher intent and follows each started activity until the main menu is
		// reached, as a user would.
		menu = AppDriver.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		while (!(menu instanceof FBMainMenuActivity))
			menu = AppDriver.follow();
		// Tests are created in the order named; on a fresh server the tests below expect the first
		// to get id 1 and the second id 2, which their answerPage and server.tests calls rely on.
		for (String name : names)
			makeTest(name);
	}

	/** Creates a test of the logged-in user as the question screen does (catalogue questions 101, 202). */
	private void makeTest(String name) throws Exception {
		ArrayList<SingleQuestionAnswerSet> questions = new ArrayList<SingleQuestionAnswerSet>();
		questions.add(new SingleQuestionAnswerSet(101, "", new ArrayList<String>()));
		questions.add(new SingleQuestionAnswerSet(202, "", new ArrayList<String>()));
		// A one-element array lets the anonymous callback set the flag; only a successful callback
		// sets it true, so the wait ends on success alone.
		final boolean[] done = new boolean[1];
		// The owner is the user_srl the app's login stored in the key_env preferences, empty if
		// none; 72 is the test's length in hours.
		TestModel.getSharedInstance(app).makeNewTest(app.getSharedPreferences("key_env", Context.MODE_PRIVATE).getString("user_srl", ""),
				new com.quaratra.survey.model.Test(name, questions, new ArrayList<UserQuestionAnswerSet>(), new Date(), 72), null,
				new TestModel.NewTestCallback() {
					public void testCreated(boolean success, String link, TestHeader header, String coin) {
						done[0] = success;
					}
				});
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
	}


	/**
	 * Polls until the text appears among the view's texts, or among the showing dialogs' texts
	 * when view is null.
	 */
	private static void waitFor(final View view, final String text) throws Exception {
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return (view == null ? AppDriver.dialogTexts() : AppDriver.texts(view)).contains(text);
			}
		});
	}

	/** Opens the results screen from the main menu and waits for the last row. */
	private Activity openResults(String lastRow) throws Exception {
		menu.findViewById(R.id.resultsButton).performClick();
		Activity results = AppDriver.follow();
		// Waiting for the last expected row makes sure every row the test goes on to read is
		// already on screen.
		waitFor(results.getWindow().getDecorView(), lastRow);
		return results;
	}

	/** Taps the first row of the results list and opens the result screen the list starts. */
	private Activity openCard(Activity results) throws Exception {
		tapFirstRow(results);
		return AppDriver.follow();
	}

	private static void tapFirstRow(Activity results) {
		// The pager's first child is taken as the first page's ListView, and row 0 as its top
		// item.
		ListView list = (ListView) ((ViewGroup) results.findViewById(R.id.resultsViewPager)).getChildAt(0);
		list.performItemClick(list.getChildAt(0), 0, 0);
	}

	private static void click(String text) {
		// Looks the label up in the most recent dialog only, so it must run after the dialog
		// showing that text has opened.
		AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
	}

	/** Opens the share dialog of the result screen and one of its two choices. */
	private static Dialog share(Activity card, int choice) {
		// The first getLatestDialog is the share choice dialog; after the choice, the next call
		// returns the dialog that choice opened, the one holding the app buttons.
		card.findViewById(R.id.newShareButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private void install(String... packages) {
		for (String name : packages) {
			// Registering a package with the shadow package manager is enough for the app's
			// installed check to find it.
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
	}

	/** Taps each app's button and checks the test link goes to that app. */
	private void sendsLink(Dialog dialog, String[] apps, int[] buttons) {
		for (int i = 0; i < apps.length; i++) {
			// Each button in turn must start an activity; started() takes the intent off the
			// queue, so the next iteration sees the next button's intent.
			dialog.findViewById(buttons[i]).performClick();
			Intent sent = started();
			assertEquals(apps[i], sent.getPackage());
			assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).matches(LINK));
		}
	}

	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** The share PNG the result screen wrote, checked to decode at the size of its backdrop. */
	private void assertSharePng(Activity card, int backdrop) throws Exception {
		// RESULTS_IMG.png in the card's external cache directory is the file the picture share
		// writes.
		File png = new File(card.getExternalCacheDir(), "RESULTS_IMG.png");
		byte[] bytes = java.nio.file.Files.readAllBytes(png.toPath());
		// Widths only are compared: the written PNG must decode to the width of the backdrop
		// resource it was made on.
		assertEquals(BitmapFactory.decodeResource(card.getResources(), backdrop).getWidth(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
		// Deleting the file makes every later check read a file written by the share just before
		// it, not an earlier one.
		assertTrue(png.delete());
	}

	/** What the WeChat stand-in logged last: the request the app sent it. */
	private static String lastWeChatLog() {
		// Takes the last entry logged under the WXAPI tag; get fails with an index error if
		// nothing was logged.
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WXAPI");
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void resultsListShowsTestsInPagesWithAnswerCounts() throws Exception {
		login("Anna", "Ben", "Cleo", "Dan", "Eve");
		// Test ids follow login's order, so test 1 is Anna's and test 2 Ben's: Anna gets three
		// answers, Ben one, and the rest none.
		for (int i = 0; i < 3; i++)
			AppDriver.answerPage(1, "0,1");
		AppDriver.answerPage(2, "2,2");
		Activity results = openResults("About Dan");
		ListView page = (ListView) ((ViewGroup) results.findViewById(R.id.resultsViewPager)).getChildAt(0);
		// Four rows fill the first page, and Eve, the fifth test, lands on the second, which is
		// why two page dots are expected.
		assertEquals("About Anna\n3\nAbout Ben\n1\nAbout Cleo\n0\nAbout Dan\n0\n", AppDriver.texts(page));
		// Anna's three answers give the completed colour; Ben's single answer gives the
		// not-completed colour.
		assertEquals(results.getResources().getColor(R.color.result_completed),
				((TextView) page.getChildAt(0).findViewById(R.id.resultDetailsTextView)).getCurrentTextColor());
		assertEquals(results.getResources().getColor(R.color.result_no_completed),
				((TextView) page.getChildAt(1).findViewById(R.id.resultDetailsTextView)).getCurrentTextColor());
		ViewGroup dots = (ViewGroup) results.findViewById(R.id.footerLayout);
		assertEquals(2, dots.getChildCount());
		((ViewPager) results.findViewById(R.id.resultsViewPager)).setCurrentItem(1);
		assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(0).isSelected());
		assertEquals("About Eve\n0\n", AppDriver.texts(((ViewGroup) results.findViewById(R.id.resultsViewPager)).getChildAt(1)));
	}

	@Test
	public void longPressDeletesTestAfterConfirmation() throws Exception {
		login("Anna", "Ben");
		Activity results = openResults("About Ben");
		ListView list = (ListView) ((ViewGroup) results.findViewById(R.id.resultsViewPager)).getChildAt(0);
		// Calls the long-click listener directly on row 0, Anna's test.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		assertTrue(AppDriver.dialogTexts().contains(results.getString(R.string.delete_test_format)));
		click(results.getString(R.string.ok));
		waitFor(null, results.getString(R.string.results_delete_completed));
		// Test 1 is Anna's; the server must have removed it by the time the completion message
		// shows.
		assertFalse(server.tests.containsKey(1L));
		click(results.getString(R.string.yes));
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				// The list refreshes after the second dialog, so the test waits until Anna's row
				// is gone.
				return !AppDriver.texts(results.getWindow().getDecorView()).contains("Anna");
			}
		});
		assertTrue(AppDriver.texts(results.getWindow().getDecorView()).contains("About Ben\n0\n"));
	}

	@Test
	public void tapShowsOneCardPerQuestionWithCountsAndScore() throws Exception {
		login("Anna");
		// Three respondents: the first question gets choices 0, 1 and 0, the second gets 1, 1 and
		// 4.
		AppDriver.answerPage(1, "0,1");
		AppDriver.answerPage(1, "1,1");
		AppDriver.answerPage(1, "0,4");
		Activity card = openCard(openResults("About Anna"));
		assertEquals(FBIndividualResultActivity.class, card.getClass());
		ViewPager pager = (ViewPager) card.findViewById(R.id.questionViewPager);
		assertEquals(2, pager.getAdapter().getCount());
		// Choice 0 (Very much) counts the two respondents who picked it and choice 1 (Quite) the
		// one; the pager holds one card per question, two here.
		assertEquals("Is Anna kind?\nPrevious\nShare\nNext\n5 points\nVery much\n2 people\n4 points\nQuite\n1 people\n3 points\nSomewhat\n0 people\n"
				+ "2 points\nA little\n0 people\n1 point\nNot at all\n0 people\n93 points\n", AppDriver.texts(pager.getChildAt(0)));
		assertTrue(AppDriver.texts(pager.getChildAt(1)).startsWith("Does Anna keep promises?"));
		// Only the third respondent picked choice 4 on the second question, so Never shows 1
		// people.
		assertTrue(AppDriver.texts(pager.getChildAt(1)).endsWith("Never\n1 people\n60 points\n"));
		assertTrue(((ImageView) pager.getChildAt(0).findViewById(R.id.summaryImageView)).getDrawable() != null);
		assertEquals(2, ((ViewGroup) card.findViewById(R.id.footerLayout)).getChildCount());
		// The card's Next and the bottom Previous turn the pager
		pager.getChildAt(0).findViewById(R.id.resultNextButton).performClick();
		assertEquals(1, pager.getCurrentItem());
		card.findViewById(R.id.resultPagePreButton).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void cardOpensForPercentQuestionAndForNoQuestions() throws Exception {
		login("Anna", "Ben");
		// A lone % that is no %s format must reach the share text as typed, with the subject put
		// in for %s.
		server.tests.get(1L).questions.get(0).put("text", "Is %s 100% kind?");
		// Ben's test, left with no questions, must still open, on an empty pager.
		server.tests.get(2L).questions.clear();
		Activity results = openResults("About Ben");
		assertTrue(openCard(results).getIntent().getStringExtra("test_share_long_text").contains("Is Anna 100% kind?"));
		ListView list = (ListView) ((ViewGroup) results.findViewById(R.id.resultsViewPager)).getChildAt(0);
		// Row 1 is Ben's test, the second one created.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(0, ((ViewPager) AppDriver.follow().findViewById(R.id.questionViewPager)).getAdapter().getCount());
	}

	@Test
	public void fewAnswersHideScoreAndRefuseImageShare() throws Exception {
		login("Anna");
		AppDriver.answerPage(1, "0,1");
		AppDriver.answerPage(1, "1,1");
		Activity card = openCard(openResults("About Anna"));
		View page = ((ViewGroup) card.findViewById(R.id.questionViewPager)).getChildAt(0);
		// Two answers are too few: the counts show as ?? with the more-answers notice, while the
		// three answers in the card test above show points.
		assertTrue(AppDriver.texts(page).endsWith("Not at all\n??\n??\n" + card.getString(R.string.more_answer_notice) + "\n"));
		assertEquals(View.GONE, page.findViewById(R.id.summaryImageView).getVisibility());
		// With too few answers, asking to share the picture shows the select-friends notice and
		// starts no activity.
		share(card, R.id.shareResultAnswer);
		assertTrue(AppDriver.dialogTexts().contains(Html.fromHtml(card.getString(R.string.select_friends_desc)).toString()));
		assertNull(started());
	}

	@Test
	public void shareLinkAsTextThroughEachButton() throws Exception {
		login("Anna");
		Activity card = openCard(openResults("About Anna"));
		Dialog dialog = share(card, R.id.shareMoreFriends);
		// Before install() no target package is registered, so the tap shows the not-installed
		// notice and starts nothing.
		dialog.findViewById(R.id.imageButtonKakao).performClick();
		assertTrue(AppDriver.dialogTexts().contains(card.getString(R.string.app_not_installed)));
		assertNull(started());
		install(APPS);
		sendsLink(dialog, APPS, BUTTONS);
		dialog.findViewById(R.id.imageButtonMessage).performClick();
		// The SMS body holds the subject cut short, "Ann..." for "Anna", followed by the link.
		assertTrue(started().getStringExtra("sms_body").matches("A test about Ann\\.\\.\\.: http://is\\.gd/\\w+"));
		dialog.findViewById(R.id.imageButtonEtc).performClick();
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The other-apps button wraps the link intent in a chooser; the inner intent carries the
		// same text.
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).matches(LINK));
	}

	@Test
	public void shareCardAsPictureThroughEachButton() throws Exception {
		login("Anna");
		// Three answers, the count at which the card shows its score, so the picture share goes
		// ahead.
		for (int i = 0; i < 3; i++)
			AppDriver.answerPage(1, "0,1");
		Activity card = openCard(openResults("About Anna"));
		Dialog dialog = share(card, R.id.shareResultAnswer);
		install(APPS);
		for (int i = 0; i < APPS.length; i++) {
			dialog.findViewById(BUTTONS[i]).performClick();
			Intent sent = started();
			// Package and MIME type are compared as one string so a failure shows both.
			assertEquals(APPS[i] + " image/png", sent.getPackage() + " " + sent.getType());
			// The app it goes to may read the image only through a content URI
			Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals("content", stream.getScheme());
			// Reading the content URI must give back exactly as many bytes as the cached PNG
			// holds.
			assertEquals(new File(card.getExternalCacheDir(), "RESULTS_IMG.png").length(), card.getContentResolver().openInputStream(stream).readAllBytes().length);
			assertSharePng(card, R.raw.image_generation_en);
		}
		dialog.findViewById(R.id.imageButtonMessage).performClick();
		// A picture sent by message starts one image/png intent; the null from the next started()
		// shows no second activity followed.
		assertEquals("image/png", started().getType());
		assertNull(started());
		dialog.findViewById(R.id.imageButtonEtc).performClick();
		assertEquals(Intent.ACTION_CHOOSER, started().getAction());
		assertSharePng(card, R.raw.image_generation_en);
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseResultPostsToMomentsThroughWeChat() throws Exception {
		login("Anna");
		for (int i = 0; i < 3; i++)
			AppDriver.answerPage(1, "0,1");
		Activity card = openCard(openResults("About Anna"));
		// The zh qualifier selects the Chinese result activity, with its own buttons and its own
		// backdrop resource.
		assertEquals(FBIndividualResultActivity_CN.class, card.getClass());
		// The bottom Next button turns to the second card.
		card.findViewById(R.id.resultPageNextButton).performClick();
		assertEquals(1, ((ViewPager) card.findViewById(R.id.questionViewPager)).getCurrentItem());
		install("com.tencent.mm", "com.sina.weibo", "com.tencent.WBlog");
		Dialog dialog = share(card, R.id.shareMoreFriends);
		String[] apps = { "com.sina.weibo", "com.tencent.WBlog", "com.tencent.mm" };
		int[] buttons = { R.id.imageButtonSinaWeibo, R.id.imageButtonTencentWeibo, R.id.imageButtonWechat };
		sendsLink(dialog, apps, buttons);
		dialog.findViewById(R.id.imageButtonMoments).performClick();
		// The moments share is checked through the WXAPI log: a text transaction with scene 1
		// carrying the share link.
		assertTrue(lastWeChatLog().matches("no WeChat to take transaction text\\d+, scene 1, text: " + LINK));
		dialog = share(card, R.id.shareResultAnswer);
		for (int i = 0; i < apps.length; i++) {
			dialog.findViewById(buttons[i]).performClick();
			Intent sent = started();
			assertEquals(apps[i] + " image/png", sent.getPackage() + " " + sent.getType());
			assertSharePng(card, R.raw.image_generation);
		}
		dialog.findViewById(R.id.imageButtonEmail).performClick();
		// The email button starts an intent titled for choosing a mail client.
		assertEquals("Choose Email Client", started().getStringExtra(Intent.EXTRA_TITLE));
		dialog.findViewById(R.id.imageButtonMoments).performClick();
		// The picture post logs an image transaction with its byte count.
		assertTrue(lastWeChatLog().matches("no WeChat to take transaction img\\d+, scene 1, image: \\d+ bytes"));
		assertSharePng(card, R.raw.image_generation);
	}

	@Test
	public void serverLostOnTapShowsErrorAndClosesList() throws Exception {
		login("Anna");
		Activity results = openResults("About Anna");
		// Closing the freshly bound port leaves it unanswered, and pointing both proxies at it
		// makes the next request from the tap fail.
		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		tapFirstRow(results);
		waitFor(null, results.getString(R.string.server_error));
		click(results.getString(R.string.accept));
		// Runs the work posted to the main thread, so the finish the accept button triggers has
		// taken effect before the check.
		ShadowLooper.idleMainLooper();
		assertTrue(results.isFinishing());
		// The failed tap opens no result card.
		assertNull(started());
	}
}
