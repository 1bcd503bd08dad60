/*
 * Builds each hit as a map of "&"-prefixed parameters, starting with the hit type under "&t", and
 * hands it to the tracker held by ICMApplication. Events, exceptions and timings differ only in
 * the keys they add to that map.
 */
package com.quameto.android.icm.utils;

import android.content.Context;

import com.quameto.android.icm.ICMApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends events, exceptions and timings through the application's Tracker.
 */
public class TrackerUtils {

	public static void sendEvent(Context context, String category, String action, String label, Integer value) {
		Map<String, String> hit = hit("event");
		hit.put("&ec", category);
		hit.put("&ea", action);
		hit.put("&el", label);
		// The event value is optional and is left out of the hit when null.
		if (value != null)
			hit.put("&ev", value.toString());
		send(context, hit);
	}

	public static void sendException(Context context, Throwable exception) {
		Map<String, String> hit = hit("exception");
		hit.put("&exd", exception.toString());
		hit.put("&exf", "0");
		send(context, hit);
	}

	public static void sendTiming(Context context, String category, long duration, String name, String label) {
		Map<String, String> hit = hit("timing");
		hit.put("&utc", category);
		hit.put("&utt", Long.toString(duration));
		hit.put("&utv", name);
		hit.put("&utl", label);
		send(context, hit);
	}

	private static Map<String, String> hit(String type) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", type);
		return hit;
	}

	/**
	 * The application context must be an ICMApplication, or the cast throws ClassCastException.
	 */
	private static void send(Context context, Map<String, String> hit) {
		((ICMApplication) context.getApplicationContext()).getTracker().send(hit);
	}
}
