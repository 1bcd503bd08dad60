package com.quameto.android.contactspoint;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;


import com.quameto.android.icm.ICMService;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import addressbook.AddressBookServer;

/**
 * Does the host's part for the tests: binds the service as the system would, idles the main
 * looper while the service's threads work, records the contacts writes and runs the stub server.
 */
public final class TestHost {
	/**
	 * The service bound for the current test, replaced by bindFreshService.
	 */
	public static ICMService service;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Binds a fresh service (the system creates one after stopSelf) and starts the launcher. */
	public static ActivityController<MainActivity> launch() {
		// Cleared so that launch never waits on a service left by an earlier test.
		service = null;
		bindFreshService();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Once the last service has stopped itself, binds a new one, as the system would create. */
	public static ICMService bindFreshService() {
		// Waits for the previous service to stop itself, so that two never run at once.
		if (service != null)
			idleUntil(() -> shadowOf(service).isStoppedBySelf());
		service = Robolectric.setupService(ICMService.class);
		// bindService calls for ICMService receive this service's binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), ICMService.class), service.onBind(null));
		return service;
	}

	public static void grantContacts() {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
	}

	/** Starts the stub server on a free port of 127.0.0.1 and points the download task at it. */
	public static HttpServer serve() throws IOException {
		// Port 0 lets the system pick a free port.
		HttpServer server = AddressBookServer.start(0, new File("stubs/data"));
		// The download task takes its base URL from this property.
		System.setProperty("icm.base_url", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	/** Types code and PIN and taps Download. */
	public static void download(MainActivity activity, String code, String pin) {
		((EditText) activity.findViewById(R.id.input_code)).setText(code);
		((EditText) activity.findViewById(R.id.input_pin)).setText(pin);
		activity.findViewById(R.id.button_download).performClick();
	}

	/** Idles the main looper until done holds, and once more after that. */
	public static void idleUntil(BooleanSupplier done) {
		// Gives up after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		boolean wasDone;
		do {
			// Read before idling, so one more idle runs after the condition holds.
			wasDone = done.getAsBoolean();
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (IllegalStateException e) {
				// Robolectric hands an ordered broadcast's result to the shared receiver when it is
				// sent, so back-to-back broadcasts to one receiver finish one result twice; the
				// system would queue them.
				if (!"Broadcast already finished".equals(e.getMessage()))
					throw e;
				// A failed idle does not count; the loop runs again.
				wasDone = false;
			}
			try {
				// Gives the service's own threads time to work between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (!wasDone);
	}

	/** The phone's contacts provider, recording each row written. */
	public static ContactsRecorder recordContacts() {
		// Registered under the contacts authority, so applyBatch on it reaches this recorder.
		return Robolectric.setupContentProvider(ContactsRecorder.class, ContactsContract.AUTHORITY);
	}

	public static class ContactsRecorder extends ContentProvider {
		/**
		 * Only inserts that succeeded, in the order written.
		 */
		public final List<ContentValues> rows = new ArrayList<ContentValues>();
		/** Set, each write waits for it; refusing, each write fails. */
		public volatile CountDownLatch hold;
		public volatile boolean refusing;

		/** The values written under the given key in data rows of the given type, in order. */
		public List<String> written(String mimeType, String key) {
			List<String> values = new ArrayList<String>();
			for (ContentValues row : rows) {
				if (mimeType.equals(row.getAsString(ContactsContract.Data.MIMETYPE)) && row.getAsString(key) != null)
					values.add(row.getAsString(key));
			}
			return values;
		}

		@Override
		public synchronized Uri insert(Uri uri, ContentValues values) {
			try {
				if (hold != null)
					hold.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			if (refusing)
				return null;
			rows.add(values);
			// The id is the row count, so the first row gets 1 and every insert gets its own id.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
