/*
 * Builds a dialog whose content is an animated image, inflated from a layout and set to the
 * R.anim.anim resource, which fills the width and has the default background turned off. Every
 * constructor runs the same setup after the CustomDialog constructor, so the inflater and the view
 * methods it inherits must already be ready by then.
 */
package com.quaratra.survey.views;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quaratra.survey.R;
import com.quaratra.survey.animations.AnimatedImageView;

/**
 * Extends {@link CustomDialog} to render an custom animation
 * 
 */
public class CustomAnimationProgressDialog extends CustomDialog {

	private AnimatedImageView mIvAnimation;
	private TextView mMessageView;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Current context
	 */
	public CustomAnimationProgressDialog(Context context, boolean canBeCaceled, DialogInterface.OnCancelListener listener) {
		super(context);
		// Cancel behaviour is set before the view is built, and the given listener runs when the
		// dialog is cancelled.
		setCancelable(canBeCaceled);
		setOnCancelListener(listener);
		customInitialization(context);
	}

	public CustomAnimationProgressDialog(Context context, int theme) {
		super(context, theme);

		customInitialization(context);
	}

	public CustomAnimationProgressDialog(Context context) {
		super(context);

		customInitialization(context);
	}

	private void customInitialization(Context context) {
		View view = mInflater.inflate(R.layout.layout_animation_progress_dialog, null);
		mIvAnimation = (AnimatedImageView) view.findViewById(R.id.animation);
		mIvAnimation.setImageResource(R.anim.anim);

		setView(view);

		setFillWidth(true);
		disableBackground();
	}

	/**
	 * Set a custom background image
	 * 
	 * @param rid
	 *            Image Id
	 */
	public void setAnimationImage(int rid) {
		// Only the dialog's background resource changes here; the animation view keeps its image.
		Log.i("CustomAnimationProgressDialog", "setAnimationImage");
		setBackgroundResource(rid);
	}

}
