/*
 * Finishes itself right in onCreate, so starting it shows no screen of its own.
 */
package com.quameto.android.contactspoint;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
