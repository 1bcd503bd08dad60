/*
 * Checked exception that holds only a message, with no cause and no extra fields.
 */
package com.quameto.android.icm.exception;

public class MatNetworkException extends Exception {
	public MatNetworkException(String message) {
		super(message);
	}
}
