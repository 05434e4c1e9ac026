/*
 * Builds the whole dialog in code when it is constructed: a vertical frame holding a title, a
 * message, a holder for one custom view, and a row with the negative button before the positive
 * one. Every part starts hidden, and each setter fills its part and makes it visible, so the
 * dialog shows only what a caller set. Subclasses reach the two buttons through the protected
 * fields.
 */
package com.quaratra.survey.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with an optional title, message, custom view and up to two buttons. Parts that are never
 * set stay hidden. A button click calls its listener (if any) and then dismisses the dialog.
 */
public class CustomDialog extends Dialog {

	protected LayoutInflater mInflater;

	protected Button mPositiveButton;
	protected Button mNegativeButton;

	private LinearLayout mFrame;
	private TextView mTitleView;
	private TextView mMessageView;
	private FrameLayout mViewHolder;

	public CustomDialog(Context context) {
		super(context);
		init(context);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	private void init(Context context) {
		// Must come before setContentView, which Android requires for window features; without it
		// the platform title bar would show above this dialog's own title view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mInflater = LayoutInflater.from(context);

		mTitleView = new TextView(context);
		mMessageView = new TextView(context);
		mViewHolder = new FrameLayout(context);
		mNegativeButton = new Button(context);
		mPositiveButton = new Button(context);
		// Hidden parts are GONE and take no space, so a dialog with only a message has no empty
		// gaps.
		mTitleView.setVisibility(View.GONE);
		mMessageView.setVisibility(View.GONE);
		mViewHolder.setVisibility(View.GONE);
		mNegativeButton.setVisibility(View.GONE);
		mPositiveButton.setVisibility(View.GONE);

		LinearLayout buttons = new LinearLayout(context);
		// Both buttons have width 0 and weight 1, so two visible buttons split the row evenly. A
		// lone visible button takes the full width, because the GONE one takes no share.
		buttons.addView(mNegativeButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(mPositiveButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		mFrame = new LinearLayout(context);
		mFrame.setOrientation(LinearLayout.VERTICAL);
		// These values are raw pixels, not dp, so the padding looks smaller on dense screens.
		mFrame.setPadding(16, 16, 16, 16);
		mFrame.addView(mTitleView);
		// The message and the view take what is left, so the buttons stay on screen.
		mFrame.addView(mMessageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		mFrame.addView(mViewHolder, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		// The button row has no weight, so it keeps its own height while the weighted parts above
		// it shrink.
		mFrame.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setContentView(mFrame);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Overridden because the window has no title bar; the text goes to this dialog's own title
		// view instead.
		mTitleView.setText(title);
		mTitleView.setVisibility(View.VISIBLE);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getText(titleId));
	}

	public void setMessage(CharSequence message) {
		mMessageView.setText(message);
		mMessageView.setVisibility(View.VISIBLE);
	}

	public void setMessage(int messageId) {
		setMessage(getContext().getText(messageId));
	}

	public void setView(View view) {
		// Clears the holder first, so calling this again replaces the previous view instead of
		// stacking it.
		mViewHolder.removeAllViews();
		mViewHolder.addView(view);
		mViewHolder.setVisibility(View.VISIBLE);
	}

	public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		setButton(mPositiveButton, DialogInterface.BUTTON_POSITIVE, text, listener);
	}

	public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		setPositiveButton(getContext().getText(textId), listener);
	}

	public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		setButton(mNegativeButton, DialogInterface.BUTTON_NEGATIVE, getContext().getText(textId), listener);
	}

	/**
	 * The listener receives this dialog and the BUTTON_POSITIVE or BUTTON_NEGATIVE constant it was
	 * set with. Calling setButton again swaps in a new click listener. The dialog is dismissed
	 * after the listener runs, and also when the listener is null.
	 */
	private void setButton(Button button, final int which, CharSequence text, final DialogInterface.OnClickListener listener) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(CustomDialog.this, which);
				}
				dismiss();
			}
		});
	}

	public void setFillWidth(boolean fillWidth) {
		// Only the width changes; the height always wraps its content.
		getWindow().setLayout(fillWidth ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	public void setBackgroundResource(int resId) {
		getWindow().setBackgroundDrawableResource(resId);
	}

	public void disableBackground() {
		// A transparent drawable removes the window's frame, so only the content's own background
		// shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * The content is built in the constructor, so this only hands back the dialog.
	 * (Dialog.create() is void, hence the name.)
	 */
	public CustomDialog createDialog() {
		return this;
	}
}
