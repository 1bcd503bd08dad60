/*
 * Closes the soft keyboard of the window that holds the focused view; with nothing focused it does
 * nothing.
 */
package com.quameto.android.contactspoint.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard of the focused view.
 */
public class Keyboard {
	public static void hideSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The focused view's window token picks the window whose keyboard is closed.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
