/*
 * End-to-end Robolectric tests that type a code and PIN into MainActivity and follow the import
 * through the screens shown in fragment_container. A stub address-book server, started before each
 * test on a free loopback port, supplies the data or the error statuses. TestHost's recorder
 * stands in for the contacts provider and can hold every write on a latch, freezing the import
 * mid-save. Between steps the main looper is idled until the expected screen appears, while the
 * service's own threads download and save. Each new import after a finished one first binds a
 * fresh service, since the old one stops itself.
 */
package com.quameto.android.contactspoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quameto.android.contactspoint.fragment.CodePinFragment;
import com.quameto.android.contactspoint.fragment.DownloadingFragment;
import com.quameto.android.contactspoint.fragment.ErrorFragment;
import com.quameto.android.contactspoint.fragment.SavingFragment;
import com.quameto.android.contactspoint.fragment.SuccessFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		// Also points icm.base_url at the server's port.
		server = TestHost.serve();
	}

	@After
	public void stop() {
		// Zero delay, so the port closes before the next test.
		server.stop(0);
	}

	private static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void awaitScreen(MainActivity activity, Class<? extends Fragment> screen) {
		// Polls with the looper idled between checks; TestHost fails the wait after 30 seconds.
		TestHost.idleUntil(() -> screen.isInstance(shown(activity)));
	}

	@Test
	public void bothFormatsEndOnSuccessWithTheirContactsSaved() {
		TestHost.grantContacts();
		TestHost.ContactsRecorder contacts = TestHost.recordContacts();
		// Every insert waits on this latch, so the import stays on the saving screen until it is
		// counted down.
		contacts.hold = new CountDownLatch(1);
		MainActivity activity = TestHost.launch().get();

		TestHost.download(activity, "4711", "1234");
		awaitScreen(activity, SavingFragment.class);
		// Back during the save does not leave the saving screen.
		activity.onBackPressed();
		assertTrue(shown(activity) instanceof SavingFragment);
		contacts.hold.countDown();
		awaitScreen(activity, SuccessFragment.class);
		assertEquals(activity.getString(R.string.success_message, 2), text(activity, R.id.success_banner_subtitle));
		// Rows come back in the order they were written.
		assertEquals(Arrays.asList("Anna Berg", "Ben Cole"), contacts.written(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
		assertEquals(Arrays.asList("+4930123456", "+4930654321"), contacts.written(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
		// The download task hands its pool thread back.
		TestHost.idleUntil(() -> TestHost.service.getThreadPool().getActiveCount() == 0);

		activity.onBackPressed();
		assertTrue(shown(activity) instanceof CodePinFragment);
		// Cleared so the second import's checks see only its own rows.
		contacts.rows.clear();
		// Waits for the finished service to stop itself, then binds a new one.
		TestHost.bindFreshService();
		TestHost.download(activity, "4712", "5678");
		awaitScreen(activity, SuccessFragment.class);
		assertEquals(activity.getString(R.string.success_message, 3), text(activity, R.id.success_banner_subtitle));
		assertEquals(Arrays.asList("Dana", "Gus"), contacts.written(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
		// One contact of the second source is written only as a display name, and a single email
		// is written.
		assertEquals(Arrays.asList("Eli Fox"), contacts.written(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME));
		assertEquals(Arrays.asList("+4917011111", "+4940222222", "+4989333333"), contacts.written(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
		assertEquals(Arrays.asList("dana@example.com"), contacts.written(Email.CONTENT_ITEM_TYPE, Email.ADDRESS));

		activity.findViewById(R.id.button_open_contacts).performClick();
		// Open contacts starts a view intent and finishes the activity.
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedPermissionOffersSettingsAndStartsOnceGranted() {
		TestHost.recordContacts();
		MainActivity activity = TestHost.launch().get();
		// One refusal for each requested permission, read and write.
		int[] refused = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED };

		TestHost.download(activity, "4711", "1234");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.accessDenied), dialog.getTitleView().getText().toString());
		// The download button stays disabled while the dialog shows; the negative action enables
		// it again.
		assertFalse(activity.findViewById(R.id.button_download).isEnabled());
		dialog.getActionButton(DialogAction.NEGATIVE).performClick();
		assertTrue(activity.findViewById(R.id.button_download).isEnabled());

		activity.findViewById(R.id.button_download).performClick();
		request = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
		// The positive action of the dialog opens this app's details page in the system settings.
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

		TestHost.grantContacts();
		// With the permissions now granted, returning from settings carries the import through to
		// success.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		awaitScreen(activity, SuccessFragment.class);
	}

	@Test
	public void serverAnswersAndFailuresEndOnTheirMessage() throws Exception {
		TestHost.grantContacts();
		MainActivity activity = TestHost.launch().get();
		// A wrong PIN and an unknown code answer with the 401 and 410 messages.
		String[][] cases = {
				{ "4711", "0000", activity.getString(R.string.error_message_401) },
				{ "9999", "1234", activity.getString(R.string.error_message_410) },
		};
		for (String[] c : cases) {
			TestHost.download(activity, c[0], c[1]);
			awaitScreen(activity, ErrorFragment.class);
			assertEquals(c[2], text(activity, R.id.error_banner_subtitle));
			activity.onBackPressed();
			assertTrue(shown(activity) instanceof CodePinFragment);
			// Each case needs a fresh service, since the failed one stops itself.
			TestHost.bindFreshService();
		}

		server.stop(0);
		// A loopback socket with a backlog of one that never accepts or answers, so the download
		// hangs on the downloading screen.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("icm.base_url", "http://127.0.0.1:" + silent.getLocalPort());
			TestHost.download(activity, "4711", "1234");
			awaitScreen(activity, DownloadingFragment.class);
			activity.onBackPressed();
			// Back during the download keeps the downloading screen.
			assertTrue(shown(activity) instanceof DownloadingFragment);
		}
		// Awaited after the socket is closed at the end of the try block; the failure then shows
		// the connection message.
		awaitScreen(activity, ErrorFragment.class);
		assertEquals(activity.getString(R.string.error_message_connection), text(activity, R.id.error_banner_subtitle));
	}
}
