/*
 * Maps a Throwable to a string resource and shows it in the error banner subtitle. setError stores
 * the id and updates the text right away if the fragment is visible, and onResume applies it
 * otherwise. The id is carried across recreation through the saved instance state.
 */
package com.quameto.android.contactspoint.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quameto.android.contactspoint.R;
import com.quameto.android.contactspoint.util.LogUtils;
import com.quameto.android.icm.exception.MatNetworkException;
import com.quameto.android.icm.task.ICMServiceAddingTask;

import java.io.IOException;
import java.io.InterruptedIOException;

public class ErrorFragment extends MyFragment {
	private static final String TAG = "ErrorFragment";

	private static final String ERROR_MESSAGE_ID = "ERROR_MESSAGE_ID";
	
	/**
	 * Stays null until setError runs or a saved id is restored. While it is null, the banner keeps
	 * its layout text.
	 */
	Integer mErrorMessageId;
	TextView mErrorMessageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// get the fragment's view as defined in its XML layout file
		View view = inflater.inflate(R.layout.fragment_error, container, false);
		mErrorMessageView = (TextView) view.findViewById(R.id.error_banner_subtitle);
		if (savedInstanceState != null && savedInstanceState.containsKey(ERROR_MESSAGE_ID)) {
			mErrorMessageId = savedInstanceState.getInt(ERROR_MESSAGE_ID);
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		// Only an id that has been set is saved, which is why onCreateView checks containsKey
		// before reading it.
		if (mErrorMessageId != null) {
			outState.putInt(ERROR_MESSAGE_ID, mErrorMessageId);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateErrorMessage();
	}

	@Override
	public boolean isBackPressAllowed() {
		return true;
	}

	public void setError(Throwable ex) {
		mErrorMessageId = getErrorMessageId(ex);
		updateErrorMessage();
	}
	
	public void updateErrorMessage(){
		if(!isVisible()){
			return;	
		}
		if(mErrorMessageId != null){
			mErrorMessageView.setText( getString(mErrorMessageId) );
		}
	}
	
	public static int getErrorMessageId(Throwable ex) {
		// A null throwable gets the generic message and is not logged.
		if (ex == null) {
			return R.string.error_message_generic;
		}
		
		LogUtils.LOGD(TAG, "EXCEPTION -->", ex);
		
		// see if the cause of the exception is a network exception with the http status code
		if (ex.getCause() != null && ex.getCause() instanceof MatNetworkException) {
			int httpStatus = 0;
			try {
				Log.i(TAG, "e.getMessage(): " + ex.getMessage());
				// The message is read as an HTTP status, which matches how the service builds
				// these throwables. So "401" maps to error_message_401, "500" to the connection
				// message, and non-numeric text to the generic message.
				httpStatus = Integer.parseInt(ex.getMessage());
			}
			catch (Exception e) {
				// use the generic error message
				return R.string.error_message_generic;
			}
			switch (httpStatus) {
				case 402:
					return R.string.error_message_402;
				case 401:
					return R.string.error_message_401;
				case 410:
					return R.string.error_message_410;
				default:
					return R.string.error_message_connection;
			}
		}
		
		// see if SAXIOException
		if (ex instanceof ICMServiceAddingTask.SAXIOException) {
			return R.string.error_message_generic;
		}
		
		// see if InterruptedIOException
		else if (ex instanceof InterruptedIOException) {
			return R.string.error_message_connection_server;
		}
		
		// see if IOException
		else if (ex instanceof IOException) {
			return R.string.error_message_connection;
		}
		
		// Any throwable that matches no branch is logged and shown with the generic message.
		LogUtils.LOGE(TAG, "Unpredicted Exception message " + ex.toString());
		// use the generic error message
		return R.string.error_message_generic;
	}
}
