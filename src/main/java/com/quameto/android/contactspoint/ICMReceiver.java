/*
 * Turns service state broadcasts into one status notification per broadcast action. A broadcast
 * whose result code is RESULT_CANCELED removes that action's notification. Any other broadcast
 * passes its ICMServiceState to a fresh adapter whose callbacks fill a notification builder and
 * post it. The action string is kept in a receiver field and reused as the notification tag with
 * ID 0, so cancel and post address the same notification.
 */
package com.quameto.android.contactspoint;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.core.app.NotificationCompat;

import com.quameto.android.contactspoint.fragment.ErrorFragment;
import com.quameto.android.icm.ICMService;
import com.quameto.android.icm.ICMServiceAdapter;
import com.quameto.android.icm.ICMServiceState;

public class ICMReceiver extends BroadcastReceiver {
	private String mIntentAction;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// This is stored before either branch because the inner adapter's sendNotification reads
		// it as the tag.
		mIntentAction = intent.getAction();
		if (getResultCode() == Activity.RESULT_CANCELED) {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(mIntentAction, 0);
			
		} else {
			ICMServiceState state = (ICMServiceState) intent.getParcelableExtra(ICMServiceState.STATE_EXTRA);
			
			// A new adapter per broadcast means each notification starts again from the
			// constructor settings. Ongoing or alerting settings from an earlier broadcast never
			// carry over.
			CPServiceAdapter sa = new CPServiceAdapter(context);
			// No service object is passed; none of the callbacks below read their service
			// argument.
			sa.sendMessage(null, state);
		}
	}
	
	/**
	 * Service Adapter implementation
	 */
	private class CPServiceAdapter extends ICMServiceAdapter {
		Context mContext;
		NotificationManager mNotificationManager;
		NotificationCompat.Builder mNotificationBuilder;
		
		public CPServiceAdapter(Context context) {
			super();
			mContext = context;
			
			mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationBuilder = new NotificationCompat.Builder(mContext, ICMServiceAdapter.CHANNEL_ID);

			// Tapping the notification opens NotificationActivity. NEW_TASK is needed because the
			// start comes from a receiver, not from an activity.
			Intent intent = new Intent(mContext, NotificationActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
			mNotificationBuilder.setContentTitle(context.getString(R.string.app_name));
			mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify);
			// Progress updates get no default sound, vibration or lights. onError and onSuccess
			// switch to DEFAULT_ALL so the final state alerts.
			mNotificationBuilder.setDefaults(0);
			mNotificationBuilder.setSound(null, AudioManager.STREAM_NOTIFICATION);
			mNotificationBuilder.setAutoCancel(true);
			// Ongoing keeps the progress notification from being swiped away while the service
			// runs; the success and error notifications clear it.
			mNotificationBuilder.setOngoing(true);
			mNotificationBuilder.setContentIntent(pendingIntent);
			mNotificationBuilder.setOnlyAlertOnce(false);
		}
		
		@Override
		public void onStart(ICMService service, ICMServiceState state) {
			// Nothing is shown when the service starts
		}

		@Override
		public void onDownload(ICMService service, ICMServiceState state) {
			String downloadingText = mContext.getString(R.string.notification_message_downloading);
			mNotificationBuilder.setContentText(downloadingText);
			mNotificationBuilder.setTicker(mContext.getString(R.string.notification_ticker_downloading));
			if (state.downloadTotalBytes > 0) {
				// For example, 250 of 1000 bytes gives 25. Without a known total the bar is
				// indeterminate instead, so there is no division by zero.
				int percentComplete = (int)((100 * state.downloadCurrentBytes) / state.downloadTotalBytes);
				mNotificationBuilder.setProgress(100, percentComplete, false);
			} else {
				mNotificationBuilder.setProgress(0, 0, true);
			}
			
			sendNotification();
		}

		@Override
		public void onAdding(ICMService service, ICMServiceState state) {
			String deviceName = state.sourceDeviceName;
			String addingText;
			// A null, empty or whitespace-only device name selects the message that has no device
			// name.
			if (deviceName == null || deviceName.trim().equals("")) {
				addingText = mContext.getString(R.string.notification_message_adding_without_device_name);
			} else {
				addingText = mContext.getString(R.string.notification_message_adding_with_device_name, deviceName);
			}
			mNotificationBuilder.setContentText(addingText);
			// The maximum is the source contact count and the progress is the added count, so 40
			// added of 200 fills a fifth of the bar.
			mNotificationBuilder.setProgress(state.sourceContactsCount, state.contactsAddedCount, false);
			mNotificationBuilder.setNumber(state.contactsAddedCount);
			mNotificationBuilder.setTicker(mContext.getString(R.string.notification_ticker_adding));
			
			sendNotification();
		}

		@Override
		public void onError(ICMService service, ICMServiceState state) {
			mNotificationBuilder.setContentText(mContext.getString(ErrorFragment.getErrorMessageId(state.lastestError)));
			mNotificationBuilder.setTicker(mContext.getString(R.string.notification_ticker_error));
			// Clearing ongoing lets the user swipe the final error notification away.
			mNotificationBuilder.setOngoing(false);
			mNotificationBuilder.setDefaults(Notification.DEFAULT_ALL);
			
			sendNotification();
		}

		@Override
		public void onSuccess(ICMService service, ICMServiceState state) {
			mNotificationBuilder.setContentText(mContext.getString(
					R.string.notification_message_successful, state.contactsAddedCount));
			mNotificationBuilder.setTicker(mContext.getString(R.string.notification_ticker_successful));
			mNotificationBuilder.setOngoing(false);
			mNotificationBuilder.setDefaults(Notification.DEFAULT_ALL);
			
			sendNotification();
		}
		
		private void sendNotification() {
			// The tag is the action of the broadcast being handled, so each action keeps its own
			// notification.
			mNotificationManager.notify(mIntentAction, 0, mNotificationBuilder.build());
		}
	}
}
