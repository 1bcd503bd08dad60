package com.quameto.android.icm;

import android.app.Application;
import android.content.BroadcastReceiver;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Base application that gives the service its tracker, its receiver and a shared analytics
 * instance.
 */
public abstract class ICMApplication extends Application {

	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 *
	 * @return tracker
	 */
	public abstract Tracker getTracker();

	public abstract BroadcastReceiver getICMReceiver();
	protected Tracker mTracker;
	protected BroadcastReceiver mICMReceiver;
	/**
	 * Google Analytics - for gathering information 
	 */
	private GoogleAnalytics mAnalytics;
	/**
	 * Synchronized so concurrent callers create only one instance.
	 */
	public synchronized GoogleAnalytics getAnalytics() {
        if (mAnalytics == null) {
            mAnalytics = GoogleAnalytics.getInstance(this);
        }
        return mAnalytics;
    }
	
}
