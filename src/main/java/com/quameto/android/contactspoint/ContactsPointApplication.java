/*
 * Sets up app-wide pieces at startup: it swaps the old notification channel for a silent one and
 * gives the AppRater singleton the icon, color and title of its rate notice. The overridden
 * getters build the analytics tracker and the ICM receiver lazily, once per application object,
 * and hand back the same instance on every later call.
 */
package com.quameto.android.contactspoint;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;

import com.google.android.gms.analytics.Tracker;
import com.quameto.android.apprater.AppRater;
import com.quameto.android.icm.ICMApplication;
import com.quameto.android.icm.ICMServiceAdapter;
import com.quameto.android.icm.utils.Installation;

public class ContactsPointApplication extends ICMApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // Create/update the notification channels
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Every channel call sits inside the try because an exception or a LinkageError here must
        // not stop startup.
        try {
            // The previous channel can be deleted
            NotificationChannel tmpCh = notificationManager.getNotificationChannel(ICMServiceAdapter.CHANNEL_ID_OLD);
            if (tmpCh != null) {
                notificationManager.deleteNotificationChannel(ICMServiceAdapter.CHANNEL_ID_OLD);
            }
            // AppRater and ICMReceiver both build their notifications on CHANNEL_ID, so both land
            // in this channel. Creating it again on a later start with the same ID does not add a
            // second channel.
            NotificationChannel progressNotificationChannel = new NotificationChannel(ICMServiceAdapter.CHANNEL_ID,
                    "CP Progress Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);

            // Disable notification sounds for this channel
            progressNotificationChannel.setSound(null, null);
            // The pattern is a single zero-length entry, so vibration is enabled but has no
            // duration.
            progressNotificationChannel.setVibrationPattern(new long[]{0L});
            progressNotificationChannel.enableVibration(true);

            notificationManager.createNotificationChannel(progressNotificationChannel);

        } catch (Exception | LinkageError e) {
            // NotificationChannel does not exist before API 26: the missing class or method is a
            // LinkageError, which lands here too, and startup continues.
            e.printStackTrace();
        }

        // The rate notification's look
        AppRater appRater = AppRater.getInstance();
        // These values sit on the process-wide singleton, so any later showRateNotification in
        // this process uses them without setting them again.
        appRater.setSmallIcon(R.drawable.ic_stat_notify);
        appRater.setBackgroundColor(getColor(R.color.notification_color));
        appRater.setAppName(getString(R.string.app_name));
    }

	@Override
	public synchronized Tracker getTracker() {
       if (mTracker == null) {
           // The tracker is built only on the first call; synchronized stops two concurrent
           // callers from each building one.
           mTracker = getAnalytics().newTracker(R.xml.analytics);
           mTracker.setAnonymizeIp(true);
           mTracker.enableAdvertisingIdCollection(true);
           // The client ID comes from Installation.id and is set when the tracker is built.
           mTracker.setClientId(Installation.id(this));
       }
       return mTracker;
	}
	
	@Override
	public synchronized BroadcastReceiver getICMReceiver() {
		if (mICMReceiver == null) {
			// A single receiver instance is created here and returned on every later call.
			mICMReceiver = new ICMReceiver();
		}
		return mICMReceiver;
	}
}
