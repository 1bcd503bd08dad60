package com.quameto.android.apprater;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.quameto.android.contactspoint.R;
import com.quameto.android.icm.ICMServiceAdapter;

/**
 * App Rater
 *
 * Keeps track of whether the user rated or declined to rate the current
 * app version. The state is reset whenever the app version code increases.
 *
 * When the rate notice is acted upon, @AppRateReceiver is notified.
 *
 * Settings (see @setContext()):<br/>
 * - setSmallIcon(int)
 * - setBackgroundColor(int)
 * - setAppName(String)
 *
 */
public class AppRater {
    // Keys used to save/get settings in/from shared preferences
    private static final String APPRATER_CURRENT_VERSION         = "APPRATER_CURRENT_VERSION";
    /**
     * Both flags apply only to the version stored under APPRATER_CURRENT_VERSION; loadSettings
     * clears them when the installed version code grows.
     */
    private static final String APPRATER_RATED_CURRENT_VERSION   = "APPRATER_RATED_CURRENT_VERSION";
    private static final String APPRATER_DECLINED_TO_RATE        = "APPRATER_DECLINED_TO_RATE";

    // Notification Intent Constants
    public static final String APPRATER_NOTIFICATION_TAG        = "com.quameto.android.apprater";
    public static final int APPRATER_NOTIFICATION_ID            = 33;
    public static final String APPRATER_RATE_INTENT             = "com.quameto.android.apprater.NOTIFICATION_RATE";
    public static final String APPRATER_DISMISS_INTENT          = "com.quameto.android.apprater.NOTIFICATION_DISMISS";
    public static final String APPRATER_FROM_ACTION_CATEGORY    = "com.quameto.android.apprater.FROM_ACTION";

    // Marks the rate intent sent by a touch on the notification itself
    public static final String APPRATER_FROM_TOUCH_CATEGORY     = "com.quameto.android.apprater.FROM_TOUCH";

    // Singleton instance
    private static AppRater sInstance;

    /**
     * Null until setContext is called; loadSettings and saveSettings dereference it, so any
     * settings call before setContext throws.
     */
    private Context mContext;
    private int mCurrentVersion;
    private boolean mCurrentVersionRated;
    private boolean mDeclinedToRate;

    // Default rate/dismiss notification dialog settings
    private int mSmallIcon;
    private String appName;
    private int mBackgroundColor;

    private AppRater() {}

    /**
     * Get the AppRater instance
     * Each time the caller makes any changes you must call setContext()
     * @see AppRater#setContext(android.content.Context)
     *
     * @return AppRater instance
     */
    public static AppRater getInstance() {
        // Lazy creation is unsynchronized; concurrent first calls from different threads could
        // build two instances.
        if (sInstance == null) {
            sInstance = new AppRater();
        }
        return sInstance;
    }


    /**
     * Set the AppRater context. Applications must set the context
     * for this class to work properly.
     * The application context of the given context is kept.
     * @see android.content.Context#getApplicationContext()
     *
     * @param context The Context object.
     * @return reference to AppRater for chaining
     */
    public AppRater setContext(Context context) {
        // Keeping the application context avoids holding an Activity alive through the static
        // singleton.
        mContext = context.getApplicationContext();
        // Reloading on every setContext picks up changes written by other callers, such as the
        // receiver, since the last load.
        loadSettings();
        return this;
    }

    public void setSmallIcon(int smallIcon) {
        mSmallIcon = smallIcon;
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Sets the state of the app rating flag for the current app
     * version.
     */
    public void setAppRated(boolean appRated) {
        // Persisted immediately so the flag survives the process ending right after the receiver
        // returns.
        mCurrentVersionRated = appRated;
        saveSettings();
    }


    /**
     * Sets the state of the app dismissed flag for the current app
     * version.
     *
     * @param dismissed the dismissed state
     */
    public void setDeclinedToRate(boolean dismissed) {
        mDeclinedToRate = dismissed;
        saveSettings();
    }

    /**
     * Calls showRateNotification() after the given delay
     *
     * @param delay in milliseconds
     */
    public void showRateNotification(long delay) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the main thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                showRateNotification();
            }
        }, delay);
    }

    /**
     * Shows the rate notification, unless the current version was rated or the notice dismissed.
     * Its actions reach @AppRateReceiver.
     */
    public void showRateNotification() {
        if (!shouldShowNotification())
            return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, ICMServiceAdapter.CHANNEL_ID)
                .setSmallIcon(mSmallIcon)
                .setColor(mBackgroundColor)
                .setContentTitle(appName)
                .setContentText(mContext.getString(R.string.apprater_message))
                .setAutoCancel(true)
                .setContentIntent(broadcast(0, APPRATER_RATE_INTENT, APPRATER_FROM_TOUCH_CATEGORY))
                .addAction(0, mContext.getString(R.string.apprater_rate),
                        broadcast(1, APPRATER_RATE_INTENT, APPRATER_FROM_ACTION_CATEGORY))
                .addAction(0, mContext.getString(R.string.apprater_dismiss),
                        broadcast(2, APPRATER_DISMISS_INTENT, APPRATER_FROM_ACTION_CATEGORY));

        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(APPRATER_NOTIFICATION_TAG, APPRATER_NOTIFICATION_ID, builder.build());
    }

    private PendingIntent broadcast(int requestCode, String action, String category) {
        Intent intent = new Intent(action).addCategory(category).setPackage(mContext.getPackageName());
        return PendingIntent.getBroadcast(mContext, requestCode, intent, 0);
    }

    /**
     * Determine whether the app rate notification should be
     * displayed or not. If the current app version was rated or
     * the rate notice was dismissed, no notice will be shown.
     *
     * @return true/false the state of the show rate notice flag
     */
    private boolean shouldShowNotification() {
        // Reloads first so a version upgrade resets both flags before they are checked.
        loadSettings();
        return !mCurrentVersionRated && !mDeclinedToRate;
    }

    /**
     * Load and set app rate properties from the settings file
     */
    private void loadSettings() {
        // Preferences file is named after the package, shared with any other code using that same
        // name.
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);

        mCurrentVersion = prefs.getInt(APPRATER_CURRENT_VERSION, 0);
        mCurrentVersionRated = prefs.getBoolean(APPRATER_RATED_CURRENT_VERSION, false);
        mDeclinedToRate = prefs.getBoolean(APPRATER_DECLINED_TO_RATE, false);

        // Now determine if this version should show the dialog
        int versionCode = getVersionCode(mContext);
        // Only a higher version code resets; a downgrade or equal code keeps the stored flags. A
        // stored 0 with versionCode 5 becomes 5 with both flags cleared.
        if (mCurrentVersion < versionCode) {
            // Looks like a new version code, reset the settings so
            // we can notify the user
            mCurrentVersion = versionCode;
            mCurrentVersionRated = false;
            mDeclinedToRate = false;

            saveSettings();
        }
    }

    /**
     * Get the version code for the app specified by the context
     * @param context
     * @return versionCode
     */
    private int getVersionCode(Context context) {
        // Stays 0 if the package lookup fails, which never triggers the reset above.
        int versionCode = 0;

        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }

    /**
     * Persist the current settings
     */
    private void saveSettings() {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);

        // Save the current app version and rate status
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(APPRATER_CURRENT_VERSION, mCurrentVersion);
        editor.putBoolean(APPRATER_RATED_CURRENT_VERSION, mCurrentVersionRated);
        editor.putBoolean(APPRATER_DECLINED_TO_RATE, mDeclinedToRate);
        // apply() writes asynchronously; the in-memory preferences update at once, so a following
        // load in the same process sees the new values.
        editor.apply();
    }
}
