package com.quaratra.survey.animations;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that starts its frame animation (an AnimationDrawable) by itself, when the image is
 * set and when the view is attached to its window.
 */
public class AnimatedImageView extends ImageView {

	public AnimatedImageView(Context context) {
		super(context);
	}

	public AnimatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		// Only setImageResource starts the animation here; an image set with setImageDrawable or
		// from XML waits for onAttachedToWindow.
		startAnimation();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starting again on attach means an image set before the view was shown also runs.
		startAnimation();
	}

	private void startAnimation() {
		Drawable drawable = getDrawable();
		// Other drawables, and null, are left as they are.
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		}
	}
}
