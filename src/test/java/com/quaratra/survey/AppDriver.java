package com.quaratra.survey;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Runs the app under Robolectric as Android would: builds each activity the app starts, and lets
 * the main looper run while the app's worker threads talk to the server.
 */
public class AppDriver {

	/** Builds and resumes the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		// The intent must name a component; for an intent with only an action, getComponent() is
		// null.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible, so the views are attached
		// and can be clicked.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits until the app starts an activity, then launches it. */
	public static Activity follow() throws Exception {
		// This is an array so the anonymous Callable can hand the intent back.
		final Intent[] next = new Intent[1];
		until(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each started activity
				// is followed only once.
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return launch(next[0]);
	}

	/** Runs the main looper, its clock going with the real one, until the condition holds (20 seconds at most). */
	public static void until(Callable<Boolean> condition) throws Exception {
		// The real 20 ms sleep lets the app's worker threads move on, while idleFor advances the
		// looper clock by the same 20 ms.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// This runs whatever is due on the paused main looper, including posts from worker
			// threads.
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			if (condition.call())
				return;
		}
		fail("timed out");
	}

	/** The texts of the visible text views under the view. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		// A hidden view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		// Buttons are TextViews, so their labels are included. Each text ends with a newline,
		// which tests match across.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	/** The visible text view under the view that shows exactly this text, or null. */
	public static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		// The whole text must match exactly; the first hit, depth first, wins.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** GETs a test's answer page on the server stand-in, or answers it as one respondent when choices are given. */
	public static String answerPage(long id, String choices) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://polls.example/answer.asp?id=" + id).openConnection();
		if (choices != null) {
			// setDoOutput makes the request a POST; without choices it stays a GET.
			connection.setDoOutput(true);
			connection.getOutputStream().write(("a=" + choices).getBytes("UTF-8"));
		}
		return new String(connection.getInputStream().readAllBytes(), "UTF-8");
	}

	/** The texts of the dialogs that show. */
	public static String dialogTexts() {
		StringBuilder sb = new StringBuilder();
		// getShownDialogs also keeps dialogs that have since been dismissed, hence the isShowing
		// check.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				sb.append(texts(dialog.getWindow().getDecorView()));
		return sb.toString();
	}

	/** Draws the activity's screen into a PNG file (needs native graphics). */
	public static void screenshot(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The root must be laid out already; a width or height of zero makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
