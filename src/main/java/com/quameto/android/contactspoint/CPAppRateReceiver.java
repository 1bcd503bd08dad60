/*
 * Extends the base rate receiver so that each rate or dismiss choice is also reported as a
 * ui_action event through TrackerUtils, after the base handling has run.
 */
package com.quameto.android.contactspoint;

import android.content.Context;
import android.content.Intent;

import com.quameto.android.apprater.AppRateReceiver;
import com.quameto.android.icm.utils.TrackerUtils;

/**
 * A ContactsPoint customized version of the app rate receiver to add
 * some Google Analytics event tracking.
 *
 */
public class CPAppRateReceiver extends AppRateReceiver {

    @Override
    protected void onRate(Context context, Intent intent, boolean fromAction) {
        super.onRate(context, intent, fromAction);
        // This runs after super, so the rated flag is already saved and the store page already
        // started before the event is sent.
        TrackerUtils.sendEvent(context.getApplicationContext(), "ui_action", "rate", "rate_notification", null);
    }


    @Override
    protected void onDismiss(Context context, Intent intent, boolean fromAction) {
        super.onDismiss(context, intent, fromAction);
        TrackerUtils.sendEvent(context.getApplicationContext(), "ui_action", "dismiss", "rate_notification", null);
    }
}
