/*
 * Stand-in for the app's survey server (every host the app names for it: the per-locale
 * api_test.php and api_facebook_revoking.php hosts, api.quizhub.example, server.example and the
 * answer pages on polls.example) and for the is.gd URL shortener. Used by the tests and the start
 * only. One JDK HttpServer on 127.0.0.1, any free port; the app reaches it through the JVM's http
 * and https proxy settings (proxy()), so every http:// URL comes here whatever its host and no URL
 * in the app changes. The https proxy takes each tunnel, speaks TLS with the certificate in
 * survey-server.p12 (made with keytool for the API hosts the app posts to; password "stand-in"),
 * which proxy() makes the only one the app trusts, and hands the requests inside to the same
 * server. State is kept in memory; the catalogue, announcements, promotion, newest app version,
 * daily_bomp and a new user's coins come from survey-server.json beside it.
 *
 *   SurveyServer server = SurveyServer.start(); server.proxy(); ... server.stop();
 *
 * API requests are POSTs whose body is "JSON=" followed by JSON, URL-encoded (user questions, tests,
 * feedback) or raw up to the first "&" as a form field ends (the requests that carry only ids), or
 * raw JSON (api.quizhub, server.example); they are told apart by "type" (the user-question create
 * has none) and always answered with HTTP 200 and JSON. Other requests:
 *   GET  http://polls.example/answer.asp?id=<test id>  the answer page: the test's questions with
 *        their choices numbered 0-4, as plain text
 *   POST the same URL with the body a=<choice>,<choice>,...  records one respondent: one choice
 *        number per question, in page order (catalogue questions first, then the user's own)
 *   GET  http://<any host>/promotion.png  the promotion image (chkUser names it on its own host)
 *   GET  http://is.gd/create.php?format=json&url=...  and  forward.php?format=json&shorturl=...
 * Billing (Payment, purchase_tests) answers unpaid and records nothing, so no test is ever paid.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyServer implements HttpHandler {

	public static class User {
		public String srl, uuid, facebookId, gcm;
		public int coins;
	}

	public static class Test {
		public long id, start;
		public String owner, subject, picture;
		public int hours;
		// Resolved questions {id, text, answers}: catalogue ones, then the user's own
		public final ArrayList<JSONObject> questions = new ArrayList<JSONObject>();
		// One row per respondent: the chosen index (0-4) per question
		public final ArrayList<int[]> answers = new ArrayList<int[]>();
	}

	public final LinkedHashMap<String, User> users = new LinkedHashMap<String, User>();
	public final LinkedHashMap<Long, Test> tests = new LinkedHashMap<Long, Test>();
	// User question id -> owner srl, while not deleted
	public final LinkedHashMap<Long, String> questionOwners = new LinkedHashMap<Long, String>();
	public final HashMap<String, HashSet<Long>> facebookLinks = new HashMap<String, HashSet<Long>>();
	public final ArrayList<JSONObject> feedback = new ArrayList<JSONObject>();
	public final ArrayList<JSONObject> messages = new ArrayList<JSONObject>();

	// The data read from survey-server.json; a test may change it (e.g. check_version) before the app asks
	public final JSONObject mData;
	private final byte[] mPromotionPng;
	private final HttpServer mServer;
	// The https proxy: takes each CONNECT, speaks TLS with survey-server.p12 and hands the requests to mServer
	private final ServerSocket mTunnel;
	private final SSLContext mTls;
	// Catalogue and user questions by id; deleted user questions stay for the tests that use them
	private final HashMap<Long, JSONObject> mQuestions = new HashMap<Long, JSONObject>();
	private final HashMap<String, String> mShortLinks = new HashMap<String, String>();
	private long mNextSrl = 1, mNextQuestionId = 1001, mNextTestId = 1;

	public static SurveyServer start() throws IOException {
		return new SurveyServer();
	}

	private SurveyServer() throws IOException {
		try {
			mData = new JSONObject(new String(read("/survey-server.json"), StandardCharsets.UTF_8));
			JSONArray categories = mData.getJSONArray("categories");
			for (int i = 0; i < categories.length(); i++) {
				JSONArray questions = categories.getJSONObject(i).getJSONArray("questions");
				for (int j = 0; j < questions.length(); j++)
					mQuestions.put(questions.getJSONObject(j).getLong("id"), questions.getJSONObject(j));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		mPromotionPng = read("/promotion.png");
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
		mTls = tls();
		mTunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(this::accept);
		accept.setDaemon(true);
		accept.start();
	}

	// The stand-in's certificate names each API host the app posts to over https; it is also the only one trusted
	private static SSLContext tls() throws IOException {
		try {
			char[] password = "stand-in".toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(read("/survey-server.p12")), password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
			keys.init(store, password);
			TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
			trust.init(store);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private void accept() {
		while (!mTunnel.isClosed()) {
			try {
				Socket client = mTunnel.accept();
				new Thread(() -> tunnel(client)).start();
			} catch (IOException e) {
			}
		}
	}

	private void tunnel(Socket client) {
		try {
			InputStream in = client.getInputStream();
			for (int last = 0, b = 0; last != 0x0d0a0d0a; last = last << 8 | b) {
				if ((b = in.read()) < 0)
					throw new IOException("no CONNECT");
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			SSLSocket tls = (SSLSocket) mTls.getSocketFactory().createSocket(client, null, client.getPort(), true);
			tls.setUseClientMode(false);
			Socket plain = new Socket("127.0.0.1", port());
			pipe(plain.getInputStream(), tls.getOutputStream(), tls, plain);
			pipe(tls.getInputStream(), plain.getOutputStream(), tls, plain);
		} catch (IOException e) {
			close(client);
		}
	}

	private static void pipe(InputStream in, OutputStream out, Closeable... sockets) {
		Thread thread = new Thread(() -> {
			try {
				in.transferTo(out);
			} catch (IOException e) {
			}
			close(sockets);
		});
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(Closeable... sockets) {
		for (Closeable socket : sockets) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static byte[] read(String name) throws IOException {
		InputStream in = SurveyServer.class.getResourceAsStream(name);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	/**
	 * Sends every http:// and https:// request of this JVM here. goo.gl's https host is not on the
	 * certificate, so its handshake fails and it fails over to is.gd without leaving 127.0.0.1. The
	 * settings stay after stop().
	 */
	public void proxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(mTunnel.getLocalPort()));
		System.clearProperty("http.nonProxyHosts");
		HttpsURLConnection.setDefaultSSLSocketFactory(mTls.getSocketFactory());
	}

	public void stop() {
		mServer.stop(0);
		close(mTunnel);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String contentType = "application/json; charset=utf-8";
		byte[] reply;
		try {
			HashMap<String, String> query = new HashMap<String, String>();
			if (uri.getRawQuery() != null) {
				for (String pair : uri.getRawQuery().split("&")) {
					int i = pair.indexOf('=');
					if (i > 0)
						query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
			if (host.equals("is.gd")) {
				reply = shortener(path, query).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("/promotion.png")) {
				reply = mPromotionPng;
				contentType = "image/png";
			} else if (path.endsWith("/answer.asp")) {
				Test test = tests.get(Long.valueOf(query.get("id")));
				if (exchange.getRequestMethod().equals("POST")) {
					reply = answer(test, URLDecoder.decode(body.substring(body.indexOf('=') + 1), StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8);
				} else {
					reply = page(test).getBytes(StandardCharsets.UTF_8);
					contentType = "text/plain; charset=utf-8";
				}
			} else {
				// A form's JSON field ends at the first '&'; it is URL-encoded where it starts with '%' ("{" encoded)
				String json = body.startsWith("JSON=") ? body.substring(5).split("&")[0] : body;
				reply = api(new JSONObject(json.startsWith("%") ? URLDecoder.decode(json, StandardCharsets.UTF_8) : json), host).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			reply = ("{\"error\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private JSONObject shortener(String path, HashMap<String, String> query) throws JSONException {
		JSONObject reply = new JSONObject();
		if (path.endsWith("/create.php") && query.get("url") != null) {
			String code = Integer.toString(1000 + mShortLinks.size(), 36);
			mShortLinks.put(code, query.get("url"));
			return reply.put("shorturl", "http://is.gd/" + code);
		}
		String shortUrl = query.get("shorturl");
		String url = shortUrl == null ? null : mShortLinks.get(shortUrl.substring(shortUrl.lastIndexOf('/') + 1));
		if (url == null)
			return reply.put("errorcode", 1).put("errormessage", "Unknown short URL");
		return reply.put("url", url);
	}

	private JSONObject api(JSONObject req, String host) throws JSONException {
		JSONObject reply = new JSONObject();
		User user;
		Test test;
		switch (req.optString("type")) {
		case "chkUser":
			boolean guest = req.optString("value").equals("guest");
			user = null;
			for (User u : users.values()) {
				if (guest ? u.facebookId == null && req.optString("uuid").equals(u.uuid) : req.optString("facebook_id").equals(u.facebookId))
					user = u;
			}
			if (user == null) {
				user = new User();
				user.srl = String.valueOf(mNextSrl++);
				user.uuid = req.optString("uuid");
				user.facebookId = guest ? null : req.optString("facebook_id");
				user.coins = mData.getInt("user_coin");
				users.put(user.srl, user);
			}
			return reply.put("user_srl", user.srl).put("user_coin", String.valueOf(user.coins))
					.put("premotion_img", "http://" + host + mData.getString("premotion_img"))
					.put("premotion_link", mData.getString("premotion_link")).put("check_version", mData.getString("check_version"))
					.put("error", "success").put("daily_bomp", mData.getString("daily_bomp"));
		case "GCM":
			user = users.get(req.optString("gcm_user_srl"));
			if (user == null)
				return reply.put("error", "false");
			user.gcm = req.getString("gcm");
			return reply.put("error", "success");
		case "contactUs":
			feedback.add(req);
			return reply.put("error", "success");
		case "revoking_facebook":
			reply.put("error", "false");
			for (Iterator<User> i = users.values().iterator(); i.hasNext();) {
				if (req.getString("facebook_id").equals(i.next().facebookId)) {
					i.remove();
					reply.put("error", "success");
				}
			}
			facebookLinks.remove(req.getString("facebook_id"));
			return reply;
		case "Secession":
			return reply.put("error", users.remove(req.getString("secession_user_srl")) != null ? "success" : "false");
		case "announcements":
			return reply.put("announcement_revision", mData.getLong("announcement_revision")).put("announcements", mData.getJSONArray("announcements"));
		case "popular":
			return reply.put("question_revision", mData.getLong("question_revision")).put("popular_ids", mData.getJSONArray("popular_ids"))
					.put("new_ids", mData.getJSONArray("new_ids"));
		case "questions":
			return reply.put("question_revision", mData.getLong("question_revision")).put("categories", mData.getJSONArray("categories"));
		case "sync_questions":
			JSONArray ids = req.getJSONArray("question_ids");
			JSONArray questions = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				if (mQuestions.containsKey(ids.getLong(i)))
					questions.put(mQuestions.get(ids.getLong(i)));
			}
			return reply.put("questions", questions);
		case "UserQuestion":
			JSONArray own = new JSONArray();
			for (Long id : questionOwners.keySet()) {
				if (questionOwners.get(id).equals(req.getString("user_srl")))
					own.put(new JSONObject().put("question_name", mQuestions.get(id).getString("text")).put("question_id", String.valueOf(id)));
			}
			return reply.put("send_question", own.length() == 0 ? "" : own);
		case "":
			user = users.get(req.optString("make_question_srl"));
			reply.put("question_id", "").put("user_coin", "").put("error", "false");
			if (user == null || !req.has("user_custom_questions"))
				return reply;
			long questionId = mNextQuestionId++;
			mQuestions.put(questionId, new JSONObject().put("type", "custom").put("id", questionId)
					.put("text", req.getString("user_custom_questions")).put("answers", req.getJSONArray("answer")));
			questionOwners.put(questionId, user.srl);
			return reply.put("question_id", String.valueOf(questionId)).put("user_coin", String.valueOf(user.coins)).put("error", "success");
		case "DeleteUserQuestion":
			return reply.put("msg", questionOwners.remove(req.getLong("question_id")) != null ? "success" : "false");
		case "makeTest":
			user = users.get(req.optString("make_test_user_srl"));
			if (user == null)
				return reply.put("error", "false");
			test = new Test();
			ids = req.getJSONArray("question_ids");
			for (int i = 0; i < ids.length(); i++)
				test.questions.add(question(ids.getLong(i)));
			JSONArray custom = req.getJSONArray("custom_questions");
			for (int i = 0; i < custom.length(); i++)
				test.questions.add(question(custom.getJSONObject(i).getLong("custom_question_index")));
			test.id = mNextTestId++;
			test.owner = user.srl;
			test.subject = req.getString("question_subject");
			test.picture = req.getString("picture_data");
			test.hours = req.getInt("time_limit");
			test.start = req.getLong("start_time");
			tests.put(test.id, test);
			return reply.put("test_id", test.id).put("question_link", link(test)).put("error", "success").put("UseCoin", String.valueOf(user.coins));
		case "resultList":
			JSONArray list = new JSONArray();
			for (Test t : tests.values()) {
				if (t.owner.equals(req.getString("result_user_srl")))
					list.put(new JSONObject().put("test_id", String.valueOf(t.id)).put("test_name", t.subject)
							.put("answer_count", String.valueOf(t.answers.size())).put("result_url", link(t)));
			}
			return reply.put("result_list", list);
		case "resultDel":
			test = tests.get(req.getLong("result_del_test_id"));
			if (test == null || !test.owner.equals(req.optString("result_del_user_srl", test.owner)))
				return reply.put("error", "false");
			tests.remove(test.id);
			return reply.put("error", "success");
		case "result":
			test = tests.get(req.getLong("id"));
			if (test == null)
				return reply.put("error", "false");
			JSONArray results = new JSONArray();
			JSONArray statistics = new JSONArray();
			for (int i = 0; i < test.questions.size(); i++) {
				JSONObject q = test.questions.get(i);
				int[] counts = new int[5];
				for (int[] a : test.answers)
					counts[a[i]]++;
				if (req.get("id") instanceof String) {
					results.put(new JSONObject().put("text", q.getString("text")).put("answer", q.getJSONArray("answers").toString())
							.put("response", new JSONArray(counts).toString()).put("webanswer", String.valueOf(test.answers.size())));
					continue;
				}
				results.put(new JSONArray(counts));
				// Score of choice j is j + 1, over every respondent of every stored test with this question
				double n = 0, sum = 0, squares = 0;
				for (Test t : tests.values()) {
					for (int k = 0; k < t.questions.size(); k++) {
						if (t.questions.get(k).getLong("id") != q.getLong("id"))
							continue;
						for (int[] a : t.answers) {
							n++;
							sum += a[k] + 1;
							squares += (a[k] + 1) * (a[k] + 1);
						}
					}
				}
				double avg = n > 0 ? sum / n : 0;
				statistics.put(new JSONObject().put("stdev", n > 0 ? Math.sqrt(Math.max(0, squares / n - avg * avg)) : 0).put("avg", avg));
			}
			if (req.get("id") instanceof String)
				return reply.put("questions", results);
			return reply.put("question_results", results).put("statistics", statistics).put("paid", false).put("test_expired", expired(test));
		case "time_extension":
			test = tests.get(req.getLong("test_id"));
			if (test == null)
				return reply.put("new_hours", -1);
			test.hours += req.getInt("hours");
			return reply.put("new_hours", test.hours);
		case "facebook_link":
		case "facebook_unlink":
			HashSet<Long> linked = facebookLinks.get(req.getString("facebook_id"));
			if (linked == null)
				facebookLinks.put(req.getString("facebook_id"), linked = new HashSet<Long>());
			ids = req.getJSONArray("test_ids");
			if (ids.length() == 0 && req.getString("type").equals("facebook_unlink"))
				linked.clear();
			for (int i = 0; i < ids.length(); i++) {
				if (req.getString("type").equals("facebook_link"))
					linked.add(ids.getLong(i));
				else
					linked.remove(ids.getLong(i));
			}
			return reply.put("error", "success");
		case "sync":
			JSONArray synced = new JSONArray();
			if (facebookLinks.containsKey(req.getString("facebook_id"))) {
				for (Long id : facebookLinks.get(req.getString("facebook_id"))) {
					if (tests.containsKey(id))
						synced.put(testObject(tests.get(id)));
				}
			}
			return reply.put("tests", synced);
		case "import_url":
			test = tests.get(req.getLong("question_id"));
			return test == null ? reply.put("error", "false") : testObject(test);
		case "sendTest":
			messages.add(new JSONObject().put("to", req.getString("friend_kakao_ids")).put("send_kakao_id", req.getString("send_kakao_id"))
					.put("send_test_id", req.getString("send_test_id")).put("checked", "N")
					.put("send_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			return reply.put("error", "success");
		case "receiveTest":
			JSONArray received = new JSONArray();
			boolean unseen = false;
			for (JSONObject m : messages) {
				if (!m.getString("to").equals(req.getString("receive_kakao_id")))
					continue;
				test = tests.get(m.getLong("send_test_id"));
				received.put(new JSONObject().put("send_kakao_id", m.getString("send_kakao_id")).put("send_date", m.getString("send_date"))
						.put("send_url", test == null ? "" : link(test)).put("checked", m.getString("checked"))
						.put("send_test_id", m.getString("send_test_id")));
				unseen |= m.getString("checked").equals("N");
				m.put("checked", "Y");
			}
			return reply.put("error", received.length() == 0 ? "empty" : unseen ? "alert" : "no").put("receive", received);
		case "receiveDelete":
			reply.put("error", "cancel");
			for (Iterator<JSONObject> i = messages.iterator(); i.hasNext();) {
				JSONObject m = i.next();
				if (m.getString("to").equals(req.getString("delete_kakao_id")) && m.getString("send_test_id").equals(req.getString("delete_test_id"))
						&& m.getString("send_kakao_id").equals(req.getString("delete_send_kakao_id"))) {
					i.remove();
					reply.put("error", "success");
				}
			}
			return reply;
		case "Payment":
			user = users.get(req.optString("payment_user_srl"));
			return reply.put("error", "unpaid").put("coin", user == null ? "" : String.valueOf(user.coins));
		case "purchase_tests":
			return reply.put("error", "unpaid");
		}
		return reply.put("error", "unknown request");
	}

	private JSONObject question(long id) throws JSONException {
		if (!mQuestions.containsKey(id))
			throw new JSONException("no question " + id);
		return mQuestions.get(id);
	}

	private static String link(Test test) {
		return "http://polls.example/answer.asp?id=" + test.id;
	}

	private static boolean expired(Test test) {
		return System.currentTimeMillis() > test.start + test.hours * 3600000L;
	}

	private static JSONObject testObject(Test test) throws JSONException {
		JSONArray ids = new JSONArray();
		for (JSONObject q : test.questions)
			ids.put(q.getLong("id"));
		return new JSONObject().put("test_id", test.id).put("question_subject", test.subject).put("start_time", String.valueOf(test.start))
				.put("time_limit", test.hours).put("question_ids", ids).put("paid", false).put("question_link", link(test));
	}

	private static String page(Test test) throws JSONException {
		if (test == null)
			return "No such test.\n";
		StringBuilder page = new StringBuilder("About " + test.subject + (expired(test) ? " (closed)" : "") + "\n");
		for (int i = 0; i < test.questions.size(); i++) {
			JSONArray choices = test.questions.get(i).getJSONArray("answers");
			page.append(i + 1).append(". ").append(test.questions.get(i).getString("text").replace("%s", test.subject)).append('\n');
			for (int j = 0; j < choices.length(); j++)
				page.append("  ").append(j).append(' ').append(choices.getString(j)).append('\n');
		}
		return page.append("Answer: POST a=<choice>,<choice>,... (one choice number per question)\n").toString();
	}

	private static JSONObject answer(Test test, String choices) throws JSONException {
		JSONObject reply = new JSONObject();
		String[] parts = choices.split(",");
		if (test == null || expired(test) || parts.length != test.questions.size())
			return reply.put("error", "false");
		int[] row = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			row[i] = Integer.parseInt(parts[i].trim());
			if (row[i] < 0 || row[i] >= test.questions.get(i).getJSONArray("answers").length())
				return reply.put("error", "false");
		}
		test.answers.add(row);
		return reply.put("error", "success").put("answer_count", String.valueOf(test.answers.size()));
	}
}
