/*
 * Drives the app's test-creation screens end to end under Robolectric: clicks views, follows each
 * started activity with AppDriver, and checks what the SurveyServer recorded. Helpers build the
 * path main menu → subject → categories → questions → share screen, and each test enters that path
 * where it needs to. The subject name, the server and the app's singletons carry state between
 * these steps. Share buttons are checked through the intents the app starts, which are read one at
 * a time from the application shadow.
 */
package com.quaratra.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaStore;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratra.survey.model.QuestionModel;
import com.quaratra.survey.model.TestModel;
import com.quaratra.survey.util.shorteners.IsgdShortener;

import stubs.server.SurveyServer;

/** Issue 4: creating a test, from the main menu to the share screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateTestTest {

	/**
	 * Robolectric's application, through which preferences, started activities and installed
	 * packages are read and set.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private SurveyServer server;
	/**
	 * The name typed on the subject screen by categories(); tests that need a name with a percent
	 * sign set it before calling that helper.
	 */
	private String subjectName = "Alice";

	@Before
	public void startServer() throws Exception {
		// Each test starts its own server here and stops it after, so users, tests and questions
		// from one test do not reach the next.
		server = SurveyServer.start();
		server.proxy();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The main menu as login leaves it: a guest known to the server. */
	private Activity mainMenu() throws Exception {
		// Registers user "7" on the server and stores that same serial in the key_env preferences,
		// so the app's requests name a user the server knows.
		SurveyServer.User user = new SurveyServer.User();
		user.srl = "7";
		server.users.put(user.srl, user);
		app.getSharedPreferences("key_env", 0).edit().putBoolean("guest_login_type", true).putString("user_srl", "7").commit();
		return AppDriver.launch(new Intent(app, FBMainMenuActivity.class).putExtra("premotion_link", "")
				.putExtra("check_version", "1.0").putExtra("version_update", true).putExtra("daily_bomp", "N"));
	}

	/** From the main menu through "build test" and a subject to the loaded categories screen. */
	private Activity categories(Activity mainMenu, Uri picture) throws Exception {
		mainMenu.findViewById(R.id.buildTestButton).performClick();
		Activity subject = AppDriver.follow();
		// With a picture, tapping the button starts an ACTION_PICK intent; feeding the URI back as
		// its result is how the gallery choice is simulated, and the remove button only shows once
		// a picture is set.
		if (picture != null) {
			subject.findViewById(R.id.selectImageButton).performClick();
			Intent pick = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			shadowOf(subject).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
			assertEquals(View.VISIBLE, subject.findViewById(R.id.removeImageButton).getVisibility());
		}
		((EditText) subject.findViewById(R.id.subjectNameEditText)).setText(subjectName);
		subject.findViewById(R.id.nextButton).performClick();
		Activity categories = AppDriver.follow();
		assertEquals(FBCategoriesActivity.class, categories.getClass());
		// The latest dialog closing is taken as the sign that the categories have loaded. A dialog
		// must have been shown by then, or getLatestDialog() returns null.
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return categories;
	}

	/** Taps the categories screen's view and returns the questions screen it opens. */
	private static Activity open(Activity categories, int id) throws Exception {
		categories.findViewById(id).performClick();
		return AppDriver.follow();
	}

	/** The list of a question page. */
	private static ListView page(Activity questions, int n) throws Exception {
		// Reads the activity's private list of pager pages by reflection, so renaming that field
		// breaks every test that uses this helper. A page is either a bare ListView or a layout
		// that holds one.
		Field views = FBSelectQuestionsActivity.class.getDeclaredField("mPagerViews");
		views.setAccessible(true);
		View page = (View) ((List<?>) views.get(questions)).get(n);
		return page instanceof ListView ? (ListView) page : (ListView) page.findViewById(R.id.questionsListView);
	}

	private static void tap(ListView list, int row) {
		// Clicking with a null view still runs the list's choice mode and item listener, which is
		// all the app reacts to.
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
	}

	/** Footer markers lit. */
	private static int footer(Activity activity) {
		// The footer lights one marker per checked question, so this count follows the number of
		// questions in the current test, as the checks for 2 and 10 show.
		ViewGroup footer = (ViewGroup) activity.findViewById(R.id.footerSubLayout);
		int lit = 0;
		for (int i = 0; i < footer.getChildCount(); i++)
			lit += footer.getChildAt(i).isSelected() ? 1 : 0;
		return lit;
	}

	/** Taps the button of the latest dialog that shows this text. */
	private static void tapDialog(String text) {
		// Button is a TextView, so a search by exact text finds it. The assert fails, with the
		// text as its message, when the match is a plain label or is missing.
		View button = AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		assertTrue(text, button instanceof Button);
		button.performClick();
	}

	/** Checks the first popular question and creates the test: the share screen. */
	private Activity createTest(Activity categories) throws Exception {
		// Checks the first row of page 0, taps next, then confirms the preview dialog to reach the
		// share screen.
		Activity questions = open(categories, R.id.popularQuestionButton);
		tap(page(questions, 0), 0);
		questions.findViewById(R.id.nextButton).performClick();
		tapDialog(app.getString(R.string.next_step));
		return AppDriver.follow();
	}

	private Intent next() {
		// Each call takes the oldest started intent off the queue and returns null when none is
		// left, so calls must follow the clicks in the same order.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Installs each app, taps its button and checks the text goes to that app. */
	private void sendsToInstalledApps(Activity share, String[] apps, int[] buttons, String text) {
		// Each package is installed before its button is tapped, so every button in turn finds its
		// app and sends an intent addressed to that package.
		for (int i = 0; i < apps.length; i++) {
			PackageInfo info = new PackageInfo();
			info.packageName = apps[i];
			shadowOf(app.getPackageManager()).installPackage(info);
			share.findViewById(buttons[i]).performClick();
			Intent sent = next();
			assertEquals(apps[i], sent.getPackage());
			assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void wholePathFromStartToShareScreen() throws Exception {
		// The percent sign checks that the name passes unchanged through the app's string
		// formatting.
		subjectName = "Ann 100%";
		// Starts from the launcher activity and follows every activity it starts until the main
		// menu opens.
		Activity activity = AppDriver.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		while (!(activity instanceof FBMainMenuActivity))
			activity = AppDriver.follow();
		// A 40x20 gallery picture, stored turned by 90 degrees
		ContentValues row = new ContentValues();
		// Orientation 90 with a 40x20 stub thumbnail: the stored picture is expected to be 20 wide
		// and 40 high, which shows it was turned upright.
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "alice.png");
		row.put(MediaStore.Images.Media.ORIENTATION, 90);
		Uri picture = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
		Activity questions = open(categories(activity, picture), R.id.popularQuestionButton);

		// Next with nothing checked only shows the zero-question message; OK closes it.
		questions.findViewById(R.id.nextButton).performClick();
		assertTrue(AppDriver.dialogTexts().contains(app.getString(R.string.zero_question_message)));
		tapDialog(app.getString(R.string.ok));
		tap(page(questions, 0), 0);
		tap(page(questions, 0), 1);
		questions.findViewById(R.id.nextButton).performClick();
		// Runs the pending main-looper work so the preview dialog is built before its text is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppDriver.dialogTexts().contains("Is Ann 100% kind?\nWould you tell Ann 100% a secret?\n"));
		// The preview list is found as the parent of its first row's text. Tapping its second row
		// leaves one question, so the stored test holds only question 101.
		ListView preview = (ListView) ((ViewGroup) AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				"Is Ann 100% kind?").getParent());
		tap(preview, 1);
		tapDialog(app.getString(R.string.next_step));
		Activity share = AppDriver.follow();

		assertEquals(FBSelectFriendsActivity.class, share.getClass());
		assertTrue(AppDriver.texts(share.getWindow().getDecorView()).contains("Is Ann 100% kind?"));
		// Only one test was made, so the first stored test is the one this path created.
		SurveyServer.Test test = server.tests.values().iterator().next();
		assertEquals("Ann 100%", test.subject);
		assertEquals(1, test.questions.size());
		assertEquals(101, test.questions.get(0).getLong("id"));
		// The server stores the picture as Base64 text; decoding it gives the PNG whose size is
		// checked.
		byte[] png = Base64.decode(test.picture, Base64.DEFAULT);
		Bitmap stored = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(20, stored.getWidth());
		assertEquals(40, stored.getHeight());
		// This button starts a chooser, so the sent text sits in the intent wrapped in
		// EXTRA_INTENT. The link runs from the first "http" to the end, and expanding it must give
		// the test's answer page.
		share.findViewById(R.id.imageButtonEtc).performClick();
		String text = next().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		String link = text.substring(text.indexOf("http"));
		assertEquals("http://polls.example/answer.asp?id=" + test.id, IsgdShortener.lookupShortUrl(link));
	}

	@Test
	public void subjectNeedsANameAndThePictureIsOptional() throws Exception {
		mainMenu().findViewById(R.id.buildTestButton).performClick();
		Activity subject = AppDriver.follow();
		((EditText) subject.findViewById(R.id.subjectNameEditText)).setText("   ");
		subject.findViewById(R.id.nextButton).performClick();
		assertTrue(AppDriver.dialogTexts().contains(app.getString(R.string.question_subject_invalid_message)));
		assertNull(next());
		((EditText) subject.findViewById(R.id.subjectNameEditText)).setText("Bob");
		subject.findViewById(R.id.nextButton).performClick();
		assertEquals(FBCategoriesActivity.class, AppDriver.follow().getClass());
		assertEquals("Bob", TestCreationSingleton.getCurrentTest().getQuestionSubject());
		// Without a chosen picture the test has no preview bitmap.
		assertNull(TestCreationSingleton.getCurrentTest().getPreviewImageBitmap());
	}

	@Test
	public void categoriesOpenTheirQuestionPages() throws Exception {
		Activity categories = categories(mainMenu(), null);
		// The category rows must appear in this order, because the taps below use their positions.
		assertTrue(AppDriver.texts(categories.getWindow().getDecorView()).contains("New questions\nPersonality\nFriendship\nLifestyle\n"));
		categories.findViewById(R.id.nextButton).performClick();
		assertTrue(AppDriver.dialogTexts().contains(app.getString(R.string.zero_question_message)));
		ListView rows = (ListView) categories.findViewById(R.id.categoriesListView);
		// rows "New questions" and "Lifestyle", then "popular", "custom", "make custom question"
		int[] taps = { 0, 3, R.id.popularQuestionButton, R.id.customQuestionButton, R.id.makeCustomQuestionButton };
		int[] pages = { 1, 4, 0, 5, 5 };
		String[] titles = { "New", "Lifestyle", "Popular", "My questions", "My questions" };
		for (int i = 0; i < taps.length; i++) {
			// The row id passed equals its position.
			if (i < 2)
				rows.performItemClick(null, taps[i], taps[i]);
			else
				categories.findViewById(taps[i]).performClick();
			Activity questions = AppDriver.follow();
			assertEquals(pages[i], ((ViewPager) questions.findViewById(R.id.questionViewPager)).getCurrentItem());
			assertEquals(titles[i], ((TextView) questions.findViewById(android.R.id.text1)).getText().toString());
		}
	}

	@Test
	public void questionsStayCheckedOnEveryPageUpToTen() throws Exception {
		Activity categories = categories(mainMenu(), null);
		((ListView) categories.findViewById(R.id.categoriesListView)).performItemClick(null, 3, 3);
		Activity questions = AppDriver.follow();
		// Rows 0 and 3 of the Lifestyle page are never tapped directly; they must show checked
		// because the questions checked on pages 0 and 1 also appear there.
		ListView lifestyle = page(questions, 4);
		questions.findViewById(R.id.popularQuestionButton).performClick();
		tap(page(questions, 0), 2); // "punctual", popular
		questions.findViewById(R.id.questionPagerRightButton).performClick();
		tap(page(questions, 1), 1); // "sports", new
		assertTrue(page(questions, 0).isItemChecked(2));
		assertTrue(lifestyle.isItemChecked(0));
		assertTrue(lifestyle.isItemChecked(3));
		assertEquals(2, footer(questions));
		// Unchecking the question on Lifestyle also unchecks it on the popular page, which leaves
		// one question.
		tap(lifestyle, 0);
		assertEquals(1, TestCreationSingleton.getCurrentTest().getQuestionCount());
		assertFalse(page(questions, 0).isItemChecked(2));

		// Moves two more pages right; rows 0 to 3 on pages 2 and 3 add 8 questions, making 9, and
		// Lifestyle row 1 brings the count to 10.
		questions.findViewById(R.id.questionPagerRightButton).performClick();
		questions.findViewById(R.id.questionPagerRightButton).performClick();
		for (int i = 0; i < 4; i++) {
			tap(page(questions, 2), i);
			tap(page(questions, 3), i);
		}
		tap(lifestyle, 1);
		assertEquals(10, footer(questions));
		// An eleventh question is refused: the limit dialog shows, the row stays unchecked and the
		// count stays 10.
		tap(lifestyle, 2);
		assertTrue(AppDriver.dialogTexts().contains(app.getString(R.string.questions_over_limit_message, 10)));
		assertFalse(lifestyle.isItemChecked(2));
		assertEquals(10, TestCreationSingleton.getCurrentTest().getQuestionCount());
	}

	@Test
	public void customQuestionIsWrittenListedAndDeleted() throws Exception {
		Activity menu = mainMenu();
		Activity questions = open(categories(menu, null), R.id.makeCustomQuestionButton);
		final ListView mine = page(questions, 5);
		questions.findViewById(R.id.custom_layout_makeCustomQuestionButton).performClick();
		// Tapping create with the fields empty shows the notice; answering yes returns to the
		// form.
		questions.findViewById(R.id.create).performClick();
		assertTrue(AppDriver.dialogTexts().contains(app.getString(R.string.custom_question_notice)));
		tapDialog(app.getString(R.string.yes));
		((EditText) questions.findViewById(R.id.edit_subject)).setText("Can she sing?");
		((EditText) questions.findViewById(R.id.edit_question1)).setText("Like a star");
		questions.findViewById(R.id.create).performClick();
		// The new question is saved on the server, so the list fills later; wait until it has one
		// row and shows.
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return mine.getCount() == 1 && mine.isShown();
			}
		});
		assertEquals(1, server.questionOwners.size());
		// Only the first answer was typed; the four others hold the texts the app fills in.
		assertEquals("[Like a star, Quite a lot, Somewhat, A little, Not at all]",
				QuestionModel.getSharedInstance(app).getUserQuestions().get(0).getAnswers().toString());
		// The row shows the subject name, Alice, in front of the question text.
		assertEquals("About Alice: Can she sing?", mine.getItemAtPosition(0).toString());
		// A later test loads it from the server
		questions = open(categories(menu, null), R.id.customQuestionButton);
		final ListView loaded = page(questions, 5);
		assertEquals(1, loaded.getCount());
		tap(loaded, 0);
		assertEquals(1, footer(questions));

		// A long click asks for confirmation; after OK the question disappears from the list and
		// from the server, and its footer marker goes out.
		loaded.getOnItemLongClickListener().onItemLongClick(loaded, null, 0, loaded.getItemIdAtPosition(0));
		tapDialog(app.getString(R.string.ok));
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return loaded.getCount() == 0;
			}
		});
		assertTrue(server.questionOwners.isEmpty());
		assertEquals(0, footer(questions));
	}

	@Test
	public void customQuestionWithPercentSignMakesATest() throws Exception {
		Activity menu = mainMenu();
		final boolean[] made = new boolean[1];
		// Creates the question directly for user "7" and waits for the callback's success, so it
		// exists before the categories screen loads.
		TestModel.getSharedInstance(app).makeNewUserQuestion("Can she sing 100%?", new String[] { "Yes", "Quite", "Somewhat", "A little", "No" },
				new TestModel.NewUserQuestionCallback() {
					public void userQuestionCreated(boolean success, String index, String coin, String[] answers) {
						made[0] = success;
					}
				}, "7");
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return made[0];
			}
		});
		Activity questions = open(categories(menu, null), R.id.customQuestionButton);
		assertEquals("Can she sing 100%?", page(questions, 5).getItemAtPosition(0).toString());
		tap(page(questions, 5), 0);
		questions.findViewById(R.id.nextButton).performClick();
		tapDialog(app.getString(R.string.next_step));
		// The percent sign must reach the share screen's firstQuestion extra unchanged.
		assertEquals("Can she sing 100%?", AppDriver.follow().getIntent().getStringExtra("firstQuestion"));
	}

	@Test
	public void shareButtonsSendTheLinkOrTellTheAppIsMissing() throws Exception {
		Activity share = createTest(categories(mainMenu(), null));
		String text = app.getString(R.string.share_string_long_format_update, "Alice", share.getIntent().getStringExtra("testUrl"));
		int[] buttons = { R.id.imageButtonKakao, R.id.imageButtonKakaoStory, R.id.imageButtonFacebook, R.id.imageButtonTwitter,
				R.id.imageButtonMessage };
		String[] apps = { "com.kakao.talk", "com.kakao.story", "com.facebook.katana", "com.twitter.android" };
		// With activity checking on, each share button finds no app to start and shows the
		// not-installed message. The split count is the number of times that message occurs; it
		// never ends the text, because each dialog's text ends with a newline.
		shadowOf(app).checkActivities(true);
		for (int button : buttons)
			share.findViewById(button).performClick();
		assertEquals(5, AppDriver.dialogTexts().split(app.getString(R.string.app_not_installed)).length - 1);
		// Only the first four buttons have an app to install; the message button is checked
		// separately below.
		shadowOf(app).checkActivities(false);
		sendsToInstalledApps(share, apps, buttons, text);
		// The short text holds the name cut to "Ali..." and the test's link, and goes out as an
		// sms_body.
		share.findViewById(R.id.imageButtonMessage).performClick();
		assertEquals(app.getString(R.string.share_string_short_format, "Ali...", share.getIntent().getStringExtra("testUrl")),
				next().getStringExtra("sms_body"));
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseShareScreenSendsTheLinkThroughWeChat() throws Exception {
		subjectName = "Ann 100%";
		Activity share = createTest(categories(mainMenu(), null));
		assertEquals(FBSelectFriendsActivity_CN.class, share.getClass());
		String text = app.getString(R.string.share_string_long_format_update, subjectName, share.getIntent().getStringExtra("testUrl"));
		// Moments needs the WeChat package, which is not installed yet.
		share.findViewById(R.id.imageButtonMoments).performClick();
		assertTrue(AppDriver.dialogTexts().contains(app.getString(R.string.app_not_installed)));
		String[] apps = { "com.sina.weibo", "com.tencent.WBlog", "com.tencent.mm" };
		int[] buttons = { R.id.imageButtonSinaWeibo, R.id.imageButtonTencentWeibo, R.id.imageButtonWechat };
		sendsToInstalledApps(share, apps, buttons, text);
		share.findViewById(R.id.imageButtonEmail).performClick();
		// The name cut to "Ann..." goes in the short text.
		assertEquals(app.getString(R.string.share_string_short_format, "Ann...", share.getIntent().getStringExtra("testUrl")),
				next().getStringExtra("sms_body"));
		share.findViewById(R.id.imageButtonEtc).performClick();
		assertEquals(text, next().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		// WeChat is installed by now, so Moments sends the long text, which is seen in the WXAPI
		// log.
		share.findViewById(R.id.imageButtonMoments).performClick();
		assertTrue(ShadowLog.getLogsForTag("WXAPI").toString().contains("text: " + text));
	}
}
