/*
 * Moves vCards from a parsing thread into the contacts provider through a queue guarded by this
 * object's monitor. The parser calls addVcard for each card and doneAddingVcards once at the end.
 * run, on its own thread, takes up to 25 cards at a time, turns each into a raw-contact insert
 * plus name, phone and email data rows, and applies them in one applyBatch call. The listener
 * hears each batch size, then the total, or a single error that ends the run early.
 */
package com.quameto.android.icm.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.features.EmailFeature;
import net.sourceforge.cardme.vcard.features.NameFeature;
import net.sourceforge.cardme.vcard.features.TelephoneFeature;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;

/**
 * Writes the vCards queued by the parsing thread into the phone's contacts, a batch at a time,
 * until the parser says no more will come.
 */
public class ICMServiceSaveHelper implements Runnable {

	/**
	 * Called on the thread running run: once per applied batch, then once with the total, or
	 * instead once with the failure.
	 */
	public interface ICMServiceSaveListener {
		void onProcessedVCards(int vcardAdded);

		void onDoneProcessingVCards(int totalVCards);

		void onErrorProcessingVCards(Throwable t);
	}

	/**
	 * 30 queued cards are written as a batch of 25, then a batch of 5.
	 */
	private static final int BATCH_SIZE = 25;

	private final Context mContext;
	private final ICMServiceSaveListener mListener;
	/**
	 * ArrayDeque rejects null, so addVcard(null) throws NullPointerException.
	 */
	private final Queue<VCard> mQueue = new ArrayDeque<VCard>();
	private boolean mDoneAdding = false;

	public ICMServiceSaveHelper(Context context, ICMServiceSaveListener listener) {
		mContext = context;
		mListener = listener;
	}

	public synchronized void addVcard(VCard card) {
		mQueue.add(card);
		notifyAll();
	}

	/**
	 * Must be called once all cards are queued; otherwise run waits forever after the queue
	 * drains.
	 */
	public synchronized void doneAddingVcards() {
		mDoneAdding = true;
		notifyAll();
	}

	@Override
	public void run() {
		int total = 0;
		try {
			// An empty batch comes only after doneAddingVcards with the queue drained, and it ends
			// the loop.
			for (ArrayList<VCard> batch = nextBatch(); !batch.isEmpty(); batch = nextBatch()) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				for (VCard card : batch) {
					addOperations(ops, card);
				}
				// Back references in ops are indices into this list, so each batch needs its own
				// list.
				mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				total += batch.size();
				mListener.onProcessedVCards(batch.size());
			}
			mListener.onDoneProcessingVCards(total);
		} catch (Exception e) {
			mListener.onErrorProcessingVCards(e);
		}
	}

	/**
	 * Waits for queued cards; an empty batch means the parser is done and all cards are taken.
	 */
	private synchronized ArrayList<VCard> nextBatch() throws InterruptedException {
		// Loops rather than waiting once, so a wake-up with nothing to take just waits again.
		while (mQueue.isEmpty() && !mDoneAdding) {
			wait();
		}
		ArrayList<VCard> batch = new ArrayList<VCard>();
		while (!mQueue.isEmpty() && batch.size() < BATCH_SIZE) {
			batch.add(mQueue.poll());
		}
		return batch;
	}

	private static void addOperations(ArrayList<ContentProviderOperation> ops, VCard card) {
		// Index of this card's raw-contact insert within ops; for a second card after one with a
		// name and one phone it is 3.
		int rawContact = ops.size();
		// A null account type and name give a contact that belongs to no account.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());

		ContentProviderOperation.Builder name = data(rawContact, StructuredName.CONTENT_ITEM_TYPE);
		NameFeature n = card.getName();
		// The structured name wins; the formatted name is written as display name only when there
		// is no N, and with neither no name row is added.
		if (n != null) {
			ops.add(name.withValue(StructuredName.GIVEN_NAME, n.getGivenName())
					.withValue(StructuredName.FAMILY_NAME, n.getFamilyName()).build());
		} else if (card.getFormattedName() != null) {
			ops.add(name.withValue(StructuredName.DISPLAY_NAME, card.getFormattedName().getFormattedName()).build());
		}

		for (Iterator<TelephoneFeature> tels = card.getTelephoneNumbers(); tels.hasNext(); ) {
			ops.add(data(rawContact, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, tels.next().getTelephone())
					.withValue(Phone.TYPE, Phone.TYPE_OTHER).build());
		}
		for (Iterator<EmailFeature> emails = card.getEmails(); emails.hasNext(); ) {
			ops.add(data(rawContact, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.ADDRESS, emails.next().getEmail())
					.withValue(Email.TYPE, Email.TYPE_OTHER).build());
		}
	}

	private static ContentProviderOperation.Builder data(int rawContact, String mimeType) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, rawContact)
				.withValue(Data.MIMETYPE, mimeType);
	}
}
