/*
 * Robolectric unit tests for rules inside the import path: which error message each failure maps
 * to, how service state survives a parcel when its error cannot be serialized, what the adding
 * task reports for each stub file, and how the save helper batches its writes and reports a
 * refused one. TestHost's recorder stands in for the contacts provider, so writes are recorded
 * rather than stored.
 */
package com.quameto.android.contactspoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.OperationApplicationException;
import android.os.Parcel;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.quameto.android.contactspoint.fragment.ErrorFragment;
import com.quameto.android.icm.ICMServiceState;
import com.quameto.android.icm.exception.MatNetworkException;
import com.quameto.android.icm.task.ICMServiceAddingTask;
import com.quameto.android.icm.task.ICMServiceSaveHelper;

import net.sourceforge.cardme.engine.VCardEngine;
import net.sourceforge.cardme.vcard.VCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class ImportRulesTest {

	/**
	 * Pairs a status text as message with a MatNetworkException cause; the cases below expect the
	 * message to pick the string.
	 */
	private static Throwable status(String httpStatus) {
		return new Throwable(httpStatus, new MatNetworkException("Expecting http status of 200"));
	}

	@Test
	public void errorMessageForEachKindOfFailure() {
		assertEquals(R.string.error_message_generic, ErrorFragment.getErrorMessageId(null));
		assertEquals(R.string.error_message_401, ErrorFragment.getErrorMessageId(status("401")));
		assertEquals(R.string.error_message_402, ErrorFragment.getErrorMessageId(status("402")));
		assertEquals(R.string.error_message_410, ErrorFragment.getErrorMessageId(status("410")));
		// A status with no message of its own, such as 500, falls to the connection message;
		// non-numeric text falls to the generic one.
		assertEquals(R.string.error_message_connection, ErrorFragment.getErrorMessageId(status("500")));
		assertEquals(R.string.error_message_generic, ErrorFragment.getErrorMessageId(status("no status")));
		assertEquals(R.string.error_message_generic,
				ErrorFragment.getErrorMessageId(new ICMServiceAddingTask.SAXIOException(new IOException())));
		// SocketTimeoutException is itself an IOException, yet it gets the server message.
		assertEquals(R.string.error_message_connection_server, ErrorFragment.getErrorMessageId(new SocketTimeoutException()));
		assertEquals(R.string.error_message_connection, ErrorFragment.getErrorMessageId(new IOException()));
		assertEquals(R.string.error_message_generic, ErrorFragment.getErrorMessageId(new IllegalStateException()));
	}

	@Test
	public void stateCarriesAnErrorThatCannotBeSerializedThroughAParcel() {
		ICMServiceState state = new ICMServiceState();
		// An anonymous class holds this test, which is not serializable.
		state.lastestError = new IOException("broken") {};
		// Checked after the error, so a substituted error must still leave the rest of the parcel
		// readable.
		state.downloadTotalBytes = 2048;
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// Rewinds so the constructor reads from the start.
		parcel.setDataPosition(0);
		ICMServiceState read = new ICMServiceState(parcel);
		assertEquals("Non Serializable Exception: broken", read.lastestError.getMessage());
		assertEquals(2048, read.downloadTotalBytes);
	}

	/** The device name, the contacts found and the contacts added. */
	private static Object[] add(String file) {
		Object[] seen = new Object[3];
		// run is called directly on this thread, and seen is read once it returns.
		new ICMServiceAddingTask(TestHost.app(), (ThreadPoolExecutor) Executors.newCachedThreadPool(),
				new File("stubs/data", file), new ICMServiceAddingTask.ICMServiceAddingTaskHandler() {
					@Override
					public void onSourceInfo(String deviceName, int contactsInContent) {
						seen[0] = deviceName;
						seen[1] = contactsInContent;
					}

					@Override
					public void onDoneAddingVcards(int contactsAdded, int totalContactsInContent) {
						seen[2] = contactsAdded;
					}
				}).run();
		return seen;
	}

	@Test
	public void addingTaskReadsDeviceAndCountOfBothFormatsAndSkipsGsmContactsWithoutNumber() {
		TestHost.recordContacts();
		// Each array holds the device name, the contacts found and the contacts added.
		assertArrayEquals(new Object[] { "GSM", 2, 2 }, add("4711_1234.xml"));
		assertArrayEquals(new Object[] { "Office Phone", 3, 3 }, add("4712_5678.xml"));
	}

	@Test
	public void saveHelperWritesInBatchesAndReportsAFailedWrite() throws Exception {
		TestHost.ContactsRecorder contacts = TestHost.recordContacts();
		List<Object> events = new ArrayList<Object>();
		ICMServiceSaveHelper.ICMServiceSaveListener listener = new ICMServiceSaveHelper.ICMServiceSaveListener() {
			@Override
			public void onProcessedVCards(int vcardAdded) {
				events.add(vcardAdded);
			}

			@Override
			public void onDoneProcessingVCards(int totalVCards) {
				events.add("done " + totalVCards);
			}

			@Override
			public void onErrorProcessingVCards(Throwable t) {
				events.add(t.getClass());
			}
		};
		VCard card = new VCardEngine().parse("BEGIN:VCARD\nVERSION:2.1\nN:Doe;Jo;;;\nTEL:123\nEND:VCARD");

		ICMServiceSaveHelper helper = new ICMServiceSaveHelper(TestHost.app(), listener);
		// All 30 cards and the done flag are set before run, so nextBatch never waits and gives
		// 25, then 5.
		for (int i = 0; i < 30; i++)
			helper.addVcard(card);
		helper.doneAddingVcards();
		helper.run();
		assertEquals(Arrays.asList(25, 5, "done 30"), events);
		assertEquals(30, contacts.written(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER).size());

		events.clear();
		// The recorder now returns null from insert, which applyBatch turns into an
		// OperationApplicationException.
		contacts.refusing = true;
		// A new helper is needed, since the first one has its done flag set.
		helper = new ICMServiceSaveHelper(TestHost.app(), listener);
		helper.addVcard(card);
		helper.doneAddingVcards();
		helper.run();
		// Only the error is reported: no batch count and no done event.
		assertEquals(Arrays.asList(OperationApplicationException.class), events);
	}
}
