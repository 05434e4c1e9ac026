package com.quaratra.survey.views;

import android.content.Context;
import android.widget.Button;

/**
 * A {@link CustomDialog} holding a list view, whose buttons can be reached (e.g. from an OnShowListener).
 */
public class CustomListDialog extends CustomDialog {

	public CustomListDialog(Context context) {
		super(context);
	}

	public Button getButton(int whichButton) {
		// These are DialogInterface constants. Any other value, for example BUTTON_NEUTRAL, gives
		// null.
		if (whichButton == BUTTON_POSITIVE) {
			return mPositiveButton;
		}
		if (whichButton == BUTTON_NEGATIVE) {
			return mNegativeButton;
		}
		return null;
	}
}
