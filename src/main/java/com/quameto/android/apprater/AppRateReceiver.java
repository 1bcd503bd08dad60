package com.quameto.android.apprater;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Handles the rate or dismiss actions of the rate notification.
 * On rate, the Google Play rating screen is launched.
 */

public class AppRateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The category marks intents sent from a notification action button; getCategories()
        // returns null when no category was added, hence the null check.
        boolean fromAction = (intent.getCategories() != null) && intent.getCategories().contains(AppRater.APPRATER_FROM_ACTION_CATEGORY);

        if (fromAction) {
            // The user action is from clicking an action button on the notification dialog.
            // Cancel the notification and dismiss the status bar dialog.
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Closes the expanded status bar so the store page opened by onRate is visible rather
            // than hidden behind the shade.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            // Tag and id must match the pair used when posting the rate notification, or the
            // cancel finds nothing.
            nm.cancel(AppRater.APPRATER_NOTIFICATION_TAG, AppRater.APPRATER_NOTIFICATION_ID);
        }

        // An intent with no action makes getAction() return null and this call throw; any action
        // other than rate or dismiss is ignored after the cancel above.
        if (action.equals(AppRater.APPRATER_RATE_INTENT)) {
            onRate(context, intent, fromAction);
        } else if (action.equals(AppRater.APPRATER_DISMISS_INTENT)) {
            onDismiss(context, intent, fromAction);
        }
    }

    protected void onRate(Context context, Intent intent, boolean fromAction) {
        //Update the app rater settings to indicate that the user rated the app
        AppRater.getInstance()
                .setContext(context)
                .setAppRated(true);

        // Open rating in Google Play store for the app
        Uri uri = Uri.parse(String.format("market://details?id=%s", context.getPackageName()));
        // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // startActivity throws.
        context.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    protected void onDismiss(Context context, Intent intent, boolean fromAction) {
        //Update the app rater settings to indicate that the user dismissed
        AppRater.getInstance()
                .setContext(context)
                .setDeclinedToRate(true);
    }
}
