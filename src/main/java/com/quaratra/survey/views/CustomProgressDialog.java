package com.quaratra.survey.views;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A {@link CustomDialog} showing a spinner under its optional message.
 */
public class CustomProgressDialog extends CustomDialog {

	public CustomProgressDialog(Context context) {
		super(context);
		// This shows the view holder at once; a later setView would replace the spinner.
		setView(new ProgressBar(context));
	}
}
