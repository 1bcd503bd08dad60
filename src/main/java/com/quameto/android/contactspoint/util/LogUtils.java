/*
 * Builds "cp_"-prefixed log tags from class names and passes debug and error messages straight to
 * android.util.Log.
 */
package com.quameto.android.contactspoint.util;

import android.util.Log;

/**
 * Log tags and debug/error logging for the app's classes.
 */
public class LogUtils {
	private static final String LOG_PREFIX = "cp_";

	public static String makeLogTag(Class<?> cls) {
		// For HelpActivity.class this gives "cp_HelpActivity".
		return LOG_PREFIX + cls.getSimpleName();
	}

	public static void LOGD(final String tag, String message) {
		Log.d(tag, message);
	}

	public static void LOGD(final String tag, String message, Throwable cause) {
		Log.d(tag, message, cause);
	}

	public static void LOGE(final String tag, String message) {
		Log.e(tag, message);
	}
}
