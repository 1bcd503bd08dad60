package com.quameto.android.icm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that represents the states that an {@link ICMService} can be
 * and is passed back to listeners of the Service
 * when the Service's state changes.
 */
public class ICMServiceState implements Cloneable, Parcelable {

	/**
	 * A unique Key that should be used to store an instance of an {@link ICMServiceState}
	 * object in any {@link Intent} where a State needs to be stored/restored.
	 */
	public static final String STATE_EXTRA = "com.quameto.android.icm.ICMServiceState";

	/**State that a Service is in when there is some error.*/
	public static final int STATE_ERROR = -1;
	/**State that a Service is in before it has started running.*/
	public static final int STATE_IDLE = 0;
	/**State that a Service is in when it has just successfully completed.*/
	public static final int STATE_SUCCESS = 1;
	/**State that a Service is in when it has finished executing successfully. (Or Unsuccessfully)*/
	public static final int STATE_DONE = 2;
	/**State that a Service is in when it is in the beginning stages of running.*/
	public static final int STATE_STARTING = 3;
	/**State that a Service is in when it is in the download state for Import*/
	public static final int STATE_DOWNLOADING = 4;
	/**State that a Service is in when it is adding the VCards to the Phone*/
	public static final int STATE_ADDING = 5;

	/**
	 * Counts start at zero, state at STATE_IDLE (0), and the strings and error at null.
	 */
	public ICMServiceState() {
	}

	public ICMServiceState(Parcel parcel) {
		readFromParcel(parcel);
	}

	/**
	 * Field-by-field copy. The strings and lastestError are shared references, not duplicated. A
	 * new field must be added here and in both parcel methods.
	 */
	public ICMServiceState clone() {
		ICMServiceState state = new ICMServiceState();
		state.code = code;
		state.pin = pin;
		state.contactsAddedCount = contactsAddedCount;
		state.contactsFailedCount = contactsFailedCount;
		state.state = this.state;
		state.sourceDeviceName = this.sourceDeviceName;
		state.sourceContactsCount = sourceContactsCount;
		state.lastestError = lastestError;
		state.downloadTotalBytes = downloadTotalBytes;
		state.downloadCurrentBytes = downloadCurrentBytes;
		return state;
	}

	/**Code for the ICMService, if it is going to be an import this is the code for
	 * receiving the import. If this will be an export, this is the code for
	 * sending it to the importer.*/
	public String code;

	/**The PIN for the import/export*/
	public String pin;

	/**Number of contacts added to the phonebook.*/
	public int contactsAddedCount;

	/**Contacts failed to add to the phonebook because of some error*/
	public int contactsFailedCount;

	/**State that the Service is in.*/
	public int state;

	/** Name of bluetooth device or gsm, or null if unknown */
	public String sourceDeviceName;

	/**Number of contacts to be pulled from the Source.*/
	public int sourceContactsCount;

	/**Latest critical error that the service has encountered*/
	public Throwable lastestError;

	/** Total bytes to be transfered if it is known */
	public long downloadTotalBytes;

	/** Current progress on the transfer */
	public long downloadCurrentBytes;

	/**
	 * Parcel stores no field names, so this order must match readFromParcel exactly; reordering
	 * one write shifts every later value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(pin);
		dest.writeInt(contactsAddedCount);
		dest.writeInt(contactsFailedCount);
		dest.writeInt(state);
		dest.writeString(sourceDeviceName);
		dest.writeInt(sourceContactsCount);
		// Marks where the error starts so that a failed serialization can be written over.
		int errorPosition = dest.dataPosition();
		try {
			dest.writeSerializable(lastestError);
		}
		catch (Exception e) {
			// Writes over what the failed write left, so the fields after it stay in place.
			dest.setDataPosition(errorPosition);
			// Substitutes a plain Exception that keeps only the message, so the reader still finds
			// a Serializable Throwable at this position.
			dest.writeSerializable(new Exception("Non Serializable Exception: " + lastestError.getMessage()));
		}
		dest.writeLong(downloadTotalBytes);
		dest.writeLong(downloadCurrentBytes);
	}

	private void readFromParcel(Parcel source) {
		code = source.readString();
		pin = source.readString();
		contactsAddedCount = source.readInt();
		contactsFailedCount = source.readInt();
		state = source.readInt();
		sourceDeviceName = source.readString();
		sourceContactsCount = source.readInt();
		// A null error is written as null and reads back as null.
		lastestError = (Throwable) source.readSerializable();
		downloadTotalBytes = source.readLong();
		downloadCurrentBytes = source.readLong();
	}

	/**
	 * Raw Creator, so createFromParcel returns Object and callers must cast to ICMServiceState.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public Object createFromParcel(Parcel source) {
			return new ICMServiceState(source);
		}

		@Override
		public Object[] newArray(int size) {
			return new ICMServiceState[size];
		}

	};

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so no content flags are set.
		return 0;
	}

}
