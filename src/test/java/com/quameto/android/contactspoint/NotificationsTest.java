/*
 * Robolectric tests of what the app posts while and after importing. One test sends the launcher
 * to the background mid-save. It checks that the finished import is announced on the V2 progress
 * channel and that a tap opens a NotificationActivity that finishes at once. The returning screen
 * must show the kept result and clear the notification. The other test checks that the rate
 * notification follows an import after a delay, records a rating or a refusal in shared
 * preferences, and comes back only once the version code changes. The stub server and the contacts
 * permissions are set up before each test.
 */
package com.quameto.android.contactspoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.quameto.android.apprater.AppRater;
import com.quameto.android.contactspoint.fragment.SuccessFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/**
	 * Tag of the import notifications, all posted with id 0 here.
	 */
	private static final String NOTIFY = "com.quameto.android.contactspoint.NOTIFY";
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		server = TestHost.serve();
		TestHost.grantContacts();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static Notification rateNotification() {
		// Looked up by AppRater's tag and id; null when not shown.
		return notifications().getNotification(AppRater.APPRATER_NOTIFICATION_TAG, AppRater.APPRATER_NOTIFICATION_ID);
	}

	@Test
	public void backgroundSyncNotifiesAndTheReturningScreenShowsTheKeptResult() {
		TestHost.ContactsRecorder contacts = TestHost.recordContacts();
		// Holds every insert so the import is still saving when the activity stops.
		contacts.hold = new CountDownLatch(1);
		ActivityController<MainActivity> controller = TestHost.launch();
		MainActivity activity = controller.get();
		TestHost.download(activity, "4711", "1234");
		// The saving message carries the source device name, here "GSM".
		String savingFromGsm = String.format(activity.getString(R.string.saving_message), "GSM");
		TestHost.idleUntil(() -> activity.findViewById(R.id.saving_banner_subtitle) != null && savingFromGsm.equals(
				((TextView) activity.findViewById(R.id.saving_banner_subtitle)).getText().toString()));

		// Pausing and stopping sends the launcher to the background during the save.
		controller.pause().stop();
		// The broadcast sent while stopping is delivered before the sync goes on.
		TestHost.idleUntil(() -> true);
		contacts.hold.countDown();
		String savedText = activity.getString(R.string.notification_message_successful, 2);
		// Waits until the notification text reaches the success message for two contacts.
		TestHost.idleUntil(() -> notifications().getNotification(NOTIFY, 0) != null
				&& savedText.equals(notifications().getNotification(NOTIFY, 0).extras.getString(Notification.EXTRA_TEXT)));
		Notification saved = notifications().getNotification(NOTIFY, 0);
		assertEquals("CP_PROGRESS_CHANNEL_ID_V2", saved.getChannelId());
		Intent tap = shadowOf(saved.contentIntent).getSavedIntent();
		// The activity opened by a tap finishes at once.
		assertTrue(Robolectric.buildActivity(NotificationActivity.class, tap).create().get().isFinishing());

		controller.start();
		// Back in the foreground; once the service has stopped itself, the kept result is shown
		// instead of the saving screen.
		TestHost.idleUntil(() -> shadowOf(TestHost.service).isStoppedBySelf());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SuccessFragment);
		assertEquals(activity.getString(R.string.success_message, 2),
				((TextView) activity.findViewById(R.id.success_banner_subtitle)).getText().toString());
		// The success notification is gone once the screen shows the result.
		assertNull(notifications().getNotification(NOTIFY, 0));
	}

	@Test
	public void rateNotificationFollowsAnImportOncePerVersion() throws Exception {
		TestHost.recordContacts();
		MainActivity activity = TestHost.launch().get();
		TestHost.download(activity, "4711", "1234");
		TestHost.idleUntil(() -> shadowOf(TestHost.service).isStoppedBySelf());
		// Not shown as soon as the import ends; it appears after five seconds of main-looper time.
		assertNull(rateNotification());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		Notification rate = rateNotification();
		assertNotNull(rate);
		assertEquals(activity.getString(R.string.app_name), rate.extras.getString(Notification.EXTRA_TITLE));
		// The first action rates and the second, at index 1, declines.
		assertEquals(activity.getString(R.string.apprater_rate), rate.actions[0].title.toString());
		// Rating removes the notification, sets the rated flag, opens the market details link for
		// the package and logs a "rate" event action under the GAv4 tag.
		rate.actions[0].actionIntent.send();
		TestHost.idleUntil(() -> rateNotification() == null);
		SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		assertTrue(settings.getBoolean("APPRATER_RATED_CURRENT_VERSION", false));
		assertEquals("market://details?id=" + activity.getPackageName(),
				shadowOf(TestHost.app()).getNextStartedActivity().getDataString());
		assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(log -> log.msg.contains("&ea=rate,")));
		// For the same version it is not shown again.
		AppRater.getInstance().setContext(activity).showRateNotification();
		assertNull(rateNotification());

		// Raising the version code to 2 lets it show again.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
		AppRater.getInstance().setContext(activity).showRateNotification();
		rateNotification().actions[1].actionIntent.send();
		TestHost.idleUntil(() -> rateNotification() == null);
		// Declining sets the declined flag.
		assertTrue(settings.getBoolean("APPRATER_DECLINED_TO_RATE", false));
	}
}
