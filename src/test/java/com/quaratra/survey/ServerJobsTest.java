/*
 * Exercises each group of server requests through the app's model singletons, with this test class
 * taking every callback. Each call is followed by await(), which polls until a callback has stored
 * its arguments in reply and hands them back, so calls must go one at a time. Before each test a
 * fresh SurveyServer starts, and the model singletons and the shortener's last-access time are
 * reset by reflection. answers() can swap the server's root handler so requests naming a given
 * type get a chosen status and body.
 */
package com.quaratra.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.quaratra.survey.model.*;
import com.quaratra.survey.utils.UrlShortener;

import stubs.server.SurveyServer;

/**
 * One test per group of server requests, made through the app's model classes as the screens make
 * them, against the server stand-in. The test itself takes the callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest implements KakaoModel.initialDwitteDataCallback, QuestionModel.UpdateQuestionCallback,
		AnnouncementModel.AnnouncementUpdateCallback, TestModel.NewUserQuestionCallback, QuestionModel.UpdateUserQuestionCallback,
		QuestionModel.DeleteUserQuestionCallback, TestModel.NewTestCallback, TestModel.NewTestAnswerCallback,
		TestModel.NewTestAnswerDetailCallback, TestModel.TestResultCallback, TestModel.NewTestRemoveCallback,
		KakaoModel.feedbackDataCallback, TestModel.LinkFacebookCallback, TestModel.SyncFacebookCallback,
		TestModel.ImportUrlCallback, TestModel.TestExtensionCallback, KakaoModel.sendToKakaoFriendMessageCallback,
		KakaoModel.receiveMessageFromKakaoFriendCallback, KakaoModel.deleteMessageFromKakaoFriendCallback,
		TestModel.BillingRequestCallback {

	/**
	 * The five choices of the user-written question; answer index 0 is Loud and 4 is Never.
	 */
	private static final String[] CHOICES = { "Loud", "Often", "Sometimes", "Rarely", "Never" };

	private SurveyServer server;
	private Context app;
	private TestModel tests;
	/**
	 * Volatile because a callback may set it on a thread other than the one polling in await(); it
	 * holds the arguments of the last callback not yet taken.
	 */
	private volatile Object[] reply;

	@Before
	public void startServer() throws Exception {
		server = SurveyServer.start();
		server.proxy();
		app = RuntimeEnvironment.getApplication();
		// The models are singletons tied to the files of the test that made them, and is.gd is not
		// tried for a minute after it failed: start afresh whatever ran before
		for (Class<?> model : new Class<?>[] { TestModel.class, QuestionModel.class, AnnouncementModel.class })
			set(model, "pSingleton", null);
		set(UrlShortener.class, "lastIsgdAccess", -1L);
		// Taken after the reset, so it is a new instance bound to this test's files.
		tests = TestModel.getSharedInstance(app);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void guestLogin() throws Exception {
		// Account data goes over https alone: plain http finds no proxy here
		System.setProperty("http.proxyPort", "1");
		String[] user = login();
		// Index 0 is the srl, checked against the server below; index 2, the promotion image URL,
		// is matched by pattern with any host.
		assertEquals(Arrays.asList("10", "http://promo.example/event.html", "1.0", "success", "N"),
				Arrays.asList(user[1], user[3], user[4], user[5], user[6]));
		assertTrue(user[2], user[2].matches("http://.*/promotion.png"));
		assertEquals("dev-1", server.users.get(user[0]).uuid);
		// A second login from the same device id dev-1 returns the same srl, not a new user.
		assertEquals(user[0], login()[0]);
	}

	@Test
	public void catalogueAndAnnouncements() throws Exception {
		QuestionModel questions = QuestionModel.getSharedInstance(app);
		questions.updateQuestions(true, this);
		assertEquals(true, await()[0]);
		assertEquals(Arrays.asList("Personality", "Friendship", "Lifestyle"), questions.getCategories());
		assertEquals("Is %s punctual?", questions.getQuestionsForCategory(0).get(2).getQuestion());
		assertEquals(304, questions.getQuestionsForCategory(1).get(1).getId());
		AnnouncementModel announcements = AnnouncementModel.getSharedInstance(app);
		announcements.updateAnnouncements(true, this);
		assertEquals(true, await()[0]);
		assertEquals(2, announcements.getAllAnnouncements().size());
		assertEquals(1, announcements.getStarredAnnouncements().size());
	}

	@Test
	public void userQuestions() throws Exception {
		String srl = login()[0];
		// The form body carries &, + and % as the user typed them
		tests.makeNewUserQuestion("Does %s sing & dance +1?", CHOICES, this, srl);
		Object[] created = await();
		// The first three callback values are success, the new question id and the coin count.
		assertEquals(Arrays.asList(true, "1001", "10"), Arrays.asList(created).subList(0, 3));
		QuestionModel questions = QuestionModel.getSharedInstance(app);
		// The question screen keeps the new question, and a restart reads it back
		questions.addUserQuestion(new UserQuestionAnswerSet("Does %s sing?", new ArrayList<String>(Arrays.asList(CHOICES)), "1001"));
		set(QuestionModel.class, "pSingleton", null);
		// Clearing pSingleton just above makes this a new instance that must read back the
		// question kept a line earlier under a shorter text than the server's.
		questions = QuestionModel.getSharedInstance(app);
		assertEquals("1001", questions.getUserQuestions().get(0).getQuestionIndex());
		assertEquals(Arrays.asList(CHOICES), questions.getUserQuestions().get(0).getAnswers());
		questions.updateUserQuestions(this, srl);
		assertEquals(true, await()[0]);
		// After the update the server's full text, with &, + and % intact, replaces the local one
		// under the same id 1001.
		assertEquals("Does %s sing & dance +1?", questions.getUserQuestions().get(0).getQuestion());
		assertEquals("1001", questions.getUserQuestions().get(0).getQuestionIndex());
		questions.deleteUserQuestions(this, "1001");
		assertEquals(true, await()[0]);
		// Deleting the only question leaves the server with no owner entries.
		assertTrue(server.questionOwners.isEmpty());
	}

	@Test
	public void createTestAndTwoRespondentsAnswer() throws Exception {
		Object[] created = makeTest();
		assertEquals(true, created[0]);
		assertEquals("10", created[3]);
		TestHeader header = (TestHeader) created[2];
		// The new header is the only stored test, and the link from the callback is the one the
		// model keeps for it.
		assertEquals(Arrays.asList(header), tests.getStoredTests());
		assertEquals(created[1], tests.getGeneralLinkForTest(header));
		assertTrue(((String) created[1]).startsWith("http://is.gd/"));
		SurveyServer.Test stored = server.tests.get(header.getId());
		assertEquals("Alice & Bob", stored.subject);
		assertEquals(72, stored.hours);
		// With no answers answerPage returns the page text; the user's question is third, with the
		// subject put in and choice 0 Loud.
		assertTrue(AppDriver.answerPage(header.getId(), null).contains("3. Does Alice & Bob sing?\n  0 Loud"));
		// Posting choices returns JSON; after this first respondent answer_count is 1.
		assertEquals("1", new org.json.JSONObject(AppDriver.answerPage(header.getId(), "0,1,4")).getString("answer_count"));
		AppDriver.answerPage(header.getId(), "2,1,0");
		// answers.get(1) holds the second respondent's choices, one per question.
		assertEquals("[2, 1, 0]", Arrays.toString(stored.answers.get(1)));
	}

	@Test
	public void resultsListDetailAndStatistics() throws Exception {
		TestHeader header = (TestHeader) makeTest()[2];
		// Two respondents answer 0,1,4 and 2,1,0 to the three questions.
		AppDriver.answerPage(header.getId(), "0,1,4");
		AppDriver.answerPage(header.getId(), "2,1,0");
		tests.makeNewTestAnswer(this, server.tests.get(header.getId()).owner);
		Object[] list = await();
		assertEquals(true, list[0]);
		// The list's first entry is this test, with answer_count 2 from the two respondents.
		Answer answer = ((ArrayList<Answer>) list[1]).get(0);
		assertEquals(Arrays.asList("1", "Alice & Bob", "2"), Arrays.asList(answer.test_id, answer.test_name, answer.answer_count));
		tests.makeNewTestAnswerDetail(this, answer.test_id, answer.url);
		Object[] detail = await();
		assertEquals(true, detail[0]);
		// Detail index 2 is the user's question; its response [1,0,0,0,1] counts the answer at
		// choice 0 and the one at choice 4.
		AnswerDetail own = ((ArrayList<AnswerDetail>) detail[1]).get(2);
		assertEquals("Does %s sing?", own.text);
		assertEquals("[1,0,0,0,1]", own.response);
		assertEquals("[\"Loud\",\"Often\",\"Sometimes\",\"Rarely\",\"Never\"]", own.answer);
		// detail[2] is a short link that resolves to the answer page URL of test 1.
		assertEquals("http://polls.example/answer.asp?id=1", UrlShortener.lookupUrl((String) detail[2]));
		tests.getTestResultsForTestAtIndex(tests.indexForTestHeader(header), true, this);
		Object[] results = await();
		assertEquals(true, results[1]);
		TestResults statistics = (TestResults) results[0];
		// First question: choices 0 and 2 give the distribution [1,0,1,0,0]; the second, answered
		// 1 by both, has a standard deviation of 0.
		assertEquals(Arrays.asList(1, 0, 1, 0, 0), statistics.getResponseDistributions().get(0));
		assertEquals(2.0, statistics.getAverages().get(0), 1e-9);
		assertEquals(1.0, statistics.getStandardDeviations().get(0), 1e-9);
		assertEquals(0.0, statistics.getStandardDeviations().get(1), 1e-9);
		// Within the minute the results come back from the cache, with the server gone
		server.stop();
		tests.getTestResultsForTestAtIndex(tests.indexForTestHeader(header), false, this);
		results = await();
		assertEquals(true, results[1]);
		assertEquals(statistics.getResponseDistributions(), ((TestResults) results[0]).getResponseDistributions());
		assertEquals(statistics.getAverages(), ((TestResults) results[0]).getAverages());
	}

	@Test
	public void deleteTest() throws Exception {
		TestHeader header = (TestHeader) makeTest()[2];
		String srl = server.tests.get(header.getId()).owner;
		// Removal takes the test id and the owner's srl; the callback echoes the id "1".
		tests.makeNewTestRemove(this, String.valueOf(header.getId()), srl);
		assertEquals(Arrays.asList(true, "1"), Arrays.asList(await()));
		assertTrue(server.tests.isEmpty());
		tests.makeNewTestAnswer(this, srl);
		// The server then lists no answers for this user: success with an empty list.
		assertEquals(Arrays.asList(true, new ArrayList<Answer>()), Arrays.asList(await()));
		// Removed from the phone too, it stays gone after a restart, and its file with it
		tests.removeTestAtIndex(0, null);
		set(TestModel.class, "pSingleton", null);
		assertTrue(TestModel.getSharedInstance(app).getStoredTests().isEmpty());
		// The test's own TEST_<id> file is removed with it.
		assertTrue(!new java.io.File(app.getFilesDir(), "TEST_" + header.getId()).exists());
		// A stored header that lacks a key is passed over
		java.nio.file.Files.write(new java.io.File(app.getFilesDir(), "TESTS").toPath(), "[{\"id\":5}]".getBytes());
		set(TestModel.class, "pSingleton", null);
		assertTrue(TestModel.getSharedInstance(app).getStoredTests().isEmpty());
	}

	@Test
	public void feedbackAndPushRegistration() throws Exception {
		final String srl = login()[0];
		// The server keeps the message under the context key.
		KakaoModel.makeFeedback(this, srl, "", "Question", "me@example.com", "Hello", app, "480*800");
		assertEquals(true, await()[0]);
		assertEquals("Hello", server.feedback.get(0).getString("context"));
		// A page that is no JSON (e.g. a Wi-Fi login page) is a failure, not a crash
		answers("contactUs", 200, "<html></html>");
		KakaoModel.makeFeedback(this, srl, "", "Question", "me@example.com", "Hello", app, "480*800");
		// answers() stays in effect for the rest of the test, so the registration request below
		// must not name contactUs to reach the usual handler.
		assertEquals(false, await()[0]);
		GCMRegistrar.register(app, "YOUR_GCM_SENDER_ID");
		// register only records a start-service intent; the test builds GCMIntentService from it
		// and gives it a start command by hand.
		Robolectric.buildService(GCMIntentService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the id the registrar keeps equals the one the server stored for this
				// user.
				return GCMRegistrar.getRegistrationId(app).equals(server.users.get(srl).gcm);
			}
		});
	}

	@Test
	public void facebookLinkSyncImportAndExtension() throws Exception {
		Object[] created = makeTest();
		TestHeader header = (TestHeader) created[2];
		// Account ids go over https alone, up to the import's plain http short links
		System.setProperty("http.proxyPort", "1");
		// Links the account id fb-1, so the server maps it to this user's test id.
		tests.setFacebookId("fb-1", this);
		assertEquals(true, await()[0]);
		assertEquals(new java.util.HashSet<Long>(Arrays.asList(header.getId())), server.facebookLinks.get("fb-1"));
		// Removes the local copy, so a sync that works must bring the test back.
		tests.removeTestAtIndex(0, null);
		// The sync fails, and keeps nothing, where the question data or the sync itself fails
		answers("sync_questions", 500, "");
		tests.syncWithFacebook("fb-1", this);
		assertEquals(false, await()[0]);
		// Matching is by substring, so "sync" also catches any request that names
		// "sync_questions".
		answers("sync", 200, "<html></html>");
		tests.syncWithFacebook("fb-1", this);
		assertEquals(false, await()[0]);
		assertTrue(tests.getStoredTests().isEmpty());
		// A null type hands every request to the server's usual handler again.
		answers(null, 0, null);
		tests.syncWithFacebook("fb-1", this);
		assertEquals(true, await()[0]);
		header = tests.getStoredTests().get(0);
		assertEquals("Alice & Bob", header.getQuestionSubject());
		// The user's question comes back with all five choices.
		assertEquals(Arrays.asList(CHOICES), tests.getTestAtIndex(0).getUserQuestions().get(0).getAnswers());
		// Calling proxy() again lets plain http reach the server once more after the port 1
		// setting, for the import's short links.
		server.proxy();
		// The stand-in never reports a test paid, so the import by short link or by id reaches it, finds the test and is refused
		tests.importTestFromUrl((String) created[1], this);
		assertEquals(Arrays.asList(false, true), Arrays.asList(await()));
		tests.importTestFromUrlId(String.valueOf(header.getId()), this);
		assertEquals(Arrays.asList(false, true), Arrays.asList(await()));
		tests.requestExtensionForTest(header, 24, this);
		// 96 is the 72 hours the test was made with plus the 24 requested; both the header and the
		// server hold it.
		assertEquals(Arrays.asList(true, 96), Arrays.asList(await()));
		assertEquals(96, header.getHoursLength());
		assertEquals(96, server.tests.get(header.getId()).hours);
	}

	@Test
	public void kakaoMessages() throws Exception {
		// Sends test 7 from k-1 to k-2; the callback returns the receiver.
		KakaoModel.getSharedInstance().makeSendToKakaoFriendMessage(this, "k-1", "k-2", "7");
		assertEquals(Arrays.asList(true, "k-2"), Arrays.asList(await()));
		KakaoModel.makeReceiveMessageFromKakaoFriend(this, "k-2");
		Object[] received = await();
		// The receive callback's first value is a String, "alert" here, not a boolean.
		assertEquals("alert", received[0]);
		ReceiveModel message = ((ArrayList<ReceiveModel>) received[1]).get(0);
		// The message carries the sender k-1, the test 7 and the checked value N.
		assertEquals(Arrays.asList("k-1", "7", "N"), Arrays.asList(message.send_kakao_id, message.send_test_id, message.checked));
		KakaoModel.makeDeleteMessageFromKakaoFriend(this, "k-2", "7", "k-1");
		assertEquals(true, await()[0]);
		// Deleting the message leaves the server with none.
		assertTrue(server.messages.isEmpty());
	}

	@Test
	public void billingAnswersUnpaid() throws Exception {
		TestHeader header = (TestHeader) makeTest()[2];
		String srl = server.tests.get(header.getId()).owner;
		tests.makeBillingRequest(this, "payment", srl, "coins_10");
		// The payment request is refused, with a coin count of 10.
		assertEquals(Arrays.asList(false, "10"), Arrays.asList(await()));
		// After the purchase report the account still holds the test, and the sync lists it as unpaid
		tests.purchaseTest(header.getId());
		tests.syncWithFacebook("fb-1", this);
		// The sync succeeds with an empty purchase list.
		assertEquals(Arrays.asList(true, new ArrayList<Long>()), Arrays.asList(await()));
		assertEquals(1, server.facebookLinks.get("fb-1").size());
		// The user's coins stay at 10.
		assertEquals(10, server.users.get(srl).coins);
	}

	@Test
	public void urlShorteningAndLookup() throws Exception {
		// Round trip: the short link must resolve back to the long URL.
		String shortUrl = UrlShortener.shortenUrl("http://polls.example/answer.asp?id=5");
		assertTrue(shortUrl, shortUrl.startsWith("http://is.gd/"));
		assertEquals("http://polls.example/answer.asp?id=5", UrlShortener.lookupUrl(shortUrl));
	}

	/** Logs in as a guest, as the login screen does, and keeps the user's srl as it does. */
	private String[] login() throws Exception {
		// Sets the guest flag before the login call, and afterwards stores the srl under user_srl,
		// where the app's screens read it.
		app.getSharedPreferences("key_env", 0).edit().putBoolean("guest_login_type", true).commit();
		KakaoModel.getSharedInstance().makeInitialDwitteDataForFacebook(this, app, "dev-1", "");
		Object[] login = await();
		assertEquals(true, login[0]);
		// login[1] is the user array passed to initialDwitteDataCreated.
		String[] user = (String[]) login[1];
		app.getSharedPreferences("key_env", 0).edit().putString("user_srl", user[0]).commit();
		return user;
	}

	/** Logs in and makes a test about "Alice & Bob" with two catalogue questions and one written by the user; returns the testCreated values. */
	private Object[] makeTest() throws Exception {
		String srl = login()[0];
		QuestionModel questions = QuestionModel.getSharedInstance(app);
		// The catalogue is loaded first, because the test takes its questions from category 2.
		questions.updateQuestions(true, this);
		await();
		tests.makeNewUserQuestion("Does %s sing?", CHOICES, this, srl);
		// Index 1 of userQuestionCreated is the new question's id.
		String id = (String) await()[1];
		ArrayList<UserQuestionAnswerSet> own = new ArrayList<UserQuestionAnswerSet>();
		own.add(new UserQuestionAnswerSet("Does %s sing?", new ArrayList<String>(Arrays.asList(CHOICES)), id));
		// Two catalogue questions from category 2 plus the user's own question, for 72 hours.
		tests.makeNewTest(srl, new com.quaratra.survey.model.Test("Alice & Bob", new ArrayList<SingleQuestionAnswerSet>(
				questions.getQuestionsForCategory(2).subList(0, 2)), own, new Date(), 72), null, this);
		return await();
	}


	/** Has the stand-in answer each request that names the type with the status and body; null: answer all as usual. */
	private void answers(final String type, final int status, final String body) throws Exception {
		// mServer is read by reflection to reach the HttpServer inside SurveyServer.
		Field field = SurveyServer.class.getDeclaredField("mServer");
		field.setAccessible(true);
		HttpServer http = (HttpServer) field.get(server);
		// The old "/" context is removed first, since HttpServer refuses a second context on the
		// same path.
		http.removeContext("/");
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The whole body is read to search it for the type, which drains the request
				// stream.
				byte[] request = exchange.getRequestBody().readAllBytes();
				if (type == null || !new String(request, "UTF-8").contains(type)) {
					// The drained bytes are put back as a fresh input stream before the usual
					// handler sees the exchange; the null output keeps the response stream as it
					// was.
					exchange.setStreams(new ByteArrayInputStream(request), null);
					server.handle(exchange);
					return;
				}
				// A length of -1 tells HttpServer to send no body, as with status 500 and an empty
				// body; otherwise the length is the body's character count.
				exchange.sendResponseHeaders(status, body.isEmpty() ? -1 : body.length());
				exchange.getResponseBody().write(body.getBytes("UTF-8"));
				exchange.close();
			}
		});
	}

	/** Waits for the next callback and returns its values. */
	private Object[] await() throws Exception {
		AppDriver.until(new Callable<Boolean>() {
			public Boolean call() {
				return reply != null;
			}
		});
		// Clearing reply makes the next await wait for a new callback; a second callback that
		// arrives before this read replaces the first.
		Object[] values = reply;
		reply = null;
		return values;
	}

	/**
	 * Static fields only, since Field.set is given a null target.
	 */
	private static void set(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Every callback passes its arguments here in parameter order, so index i of an await() result
	 * is the callback's parameter i, counting from zero.
	 */
	private void got(Object... values) {
		reply = values;
	}

	public void initialDwitteDataCreated(boolean result, String[] user) { got(result, user); }
	public void updateCompleted(boolean didUpdate) { got(didUpdate); }
	public void announcementsUpdated(boolean success) { got(success); }
	public void userQuestionCreated(boolean success, String id, String coin, String[] answers) { got(success, id, coin, answers); }
	public void updateUserQuestionCompleted(boolean didUpdate) { got(didUpdate); }
	public void deleteUserQuestionCompleted(boolean didUpdate) { got(didUpdate); }
	public void testCreated(boolean success, String link, TestHeader header, String coin) { got(success, link, header, coin); }
	public void newTestAnswerResultsCreated(boolean success, ArrayList<Answer> answers) { got(success, answers); }
	public void newTestAnswerDetailResultsCreated(boolean success, ArrayList<AnswerDetail> details, String url, String shareUrl) { got(success, details, url, shareUrl); }
	/**
	 * testResults puts the results first and completed second, unlike the callbacks that lead with
	 * success.
	 */
	public void testResults(TestResults results, boolean completed, boolean paid) { got(results, completed, paid); }
	public void newTestRemoveResultsCreated(boolean success, String testId) { got(success, testId); }
	public void feedbackDataCreated(boolean result) { got(result); }
	public void linked(boolean success) { got(success); }
	public void synced(boolean success, ArrayList<Long> purchases) { got(success, purchases); }
	public void imported(boolean success, boolean urlValid) { got(success, urlValid); }
	public void testExtended(boolean success, int hours) { got(success, hours); }
	public void sendToKakaoFriendMessageCreated(boolean result, String friendId) { got(result, friendId); }
	public void receiveMessageFromKakaoFriendCreated(String result, ArrayList<ReceiveModel> messages) { got(result, messages); }
	public void deleteMessageFromKakaoFriendCreated(boolean result) { got(result); }
	public void billingRequestCreated(boolean success, String coin) { got(success, coin); }
}
