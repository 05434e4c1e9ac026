package com.quaratra.survey.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spanned;
import android.util.Log;

import com.quaratra.survey.R;

import java.util.IllegalFormatException;

/**
 * This is a big general use class to create all the custom strings we used
 * throughout application
 */
public class StringFormatter {

	private static final String TAG = "StringFormatter";
	private static final boolean DEBUG = false;

	private static Context mContext;
	private static ImageGetter mImageGetterHit;
	private static ImageGetter mImageGetterNew;

	public static void init(Context context) {
		if (mImageGetterHit == null) {
			// The application context is kept so the static field does not hold an Activity alive;
			// both getters share this one field.
			mContext = context.getApplicationContext();

			mImageGetterHit = new ImageGetter() {
				public Drawable getDrawable(String source) {
					// The source attribute of the img tag is ignored: every image in the text is
					// drawn with the popular icon.
					final Drawable d = mContext.getResources().getDrawable(
							R.drawable.popular);
					// Html.fromHtml draws nothing for a drawable without bounds, so the intrinsic
					// size is set here.
					d.setBounds(0, 0, d.getIntrinsicWidth(),
							d.getIntrinsicHeight());
					return d;
				}
			};
		}
	}

	public static void initNew(Context context) {
		if (mImageGetterNew == null) {
			mContext = context.getApplicationContext();

			mImageGetterNew = new ImageGetter() {
				public Drawable getDrawable(String source) {
					// Every image in the text becomes the new icon, whatever its source attribute
					// says.
					final Drawable d = mContext.getResources().getDrawable(
							R.drawable.new_icon);
					d.setBounds(0, 0, d.getIntrinsicWidth(),
							d.getIntrinsicHeight());
					return d;
				}
			};
		}
	}

	public static int getCharacterResourceIdForPosition(int position) {
		return 0;
		}

	/**
	 * Return the formated question string with popular image for that Question
	 * name
	 * 
	 * @param context
	 *            Context
	 * @param qName
	 *            Question name
	 * @param questionStr
	 *            Question string
	 * @param isHit
	 *            Hit or not
	 * @return CharSequence
	 */
	public static CharSequence getQuestion(Context context, String qName,
			String questionStr, boolean isHit) {
		// Callers need not call init first; the getter is created lazily on first use.
		if (mImageGetterHit == null) {
			init(context);
		}
		final int questionFormatId;
		// Popular questions use the popular format.
		if (isHit) {
			questionFormatId = R.string.question_popular_format;
		} else {
			questionFormatId = R.string.question_normal_format;
		}

		final String strName = context.getString(R.string.question_name_format,
				qName);
		String question = questionStr;
		// A question string that is no valid format for the name, such as one with a bare percent
		// sign, throws here, and the raw string is then used unchanged.
		try {
			question = String.format(questionStr, strName);
		} catch (IllegalFormatException ex) {
			// ignore
		}
		Log.d(TAG, "questionFormatId:" + questionFormatId);
		return Html.fromHtml(
				context.getString(questionFormatId, question), mImageGetterHit, null);
	}

	/**
	 * Rerurn question String with new image for that Question name
	 * 
	 * @param context
	 * @param qName
	 * @param questionStr
	 * @param isHit
	 * @param isNew
	 * @return CharSequence
	 */
	public static CharSequence getQuestion(Context context, String qName,
			String questionStr, boolean isHit, boolean isNew) {
		Spanned question = null;
		// This starts as the popular format; only the non-hit branch below can switch it to the
		// normal format.
		int questionFormatId = R.string.question_popular_format;
		if (isNew) {
			if (mImageGetterNew == null) {
				initNew(context);
			}
			// Inside this branch isNew is always true, so this never runs and new questions always
			// use the popular format.
			if (!isNew) {
				questionFormatId = R.string.question_normal_format;
			}

			final String strName = context.getString(
					R.string.question_name_format, qName);
			String qStr = questionStr;
			try {
				qStr = String.format(questionStr, strName);
			} catch (IllegalFormatException ex) {
				// ignore
			}

			question = Html.fromHtml(
					context.getString(questionFormatId, qStr), mImageGetterNew, null);
		} else {
			if (mImageGetterHit == null) {
				init(context);
			}
			if (!isHit) {
				questionFormatId = R.string.question_normal_format;
			}

			final String strName = context.getString(R.string.question_name_format,
					qName);
			String qStr = questionStr;
			try {
				qStr = String.format(questionStr, strName);
			} catch (IllegalFormatException ex) {
				// ignore
			}

			question = Html.fromHtml(
					context.getString(questionFormatId, qStr), mImageGetterHit, null);
		}

		return question;

	}

	/**
	 * Return formated question string
	 * 
	 * @param context
	 * @param qName
	 * @param questionStr
	 * @return
	 */
	public static CharSequence getQuestion(Context context,String qName,
			String questionStr) {
		// Just not a hit
		return getQuestion(context, qName, questionStr, false);
	}

	public static CharSequence getTimeRemaining(Context context, int hours,
			int minutes) {
		return "";
	}
}
