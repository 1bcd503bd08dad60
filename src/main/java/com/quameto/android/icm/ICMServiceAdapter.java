package com.quameto.android.icm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Adapter that allows for handling of progress/state of an {@link ICMService}
 * on the creating thread's Looper or directly on the caller's thread via Callbacks in the {@link ICMServiceAdapter#handleMessage(Message)} method.
 * 
 */
public class ICMServiceAdapter {

	/**
	 * Null when the constructing thread had no Looper; every send path checks it and falls back to
	 * handling on the caller's thread.
	 */
	protected Handler mHandler;

	/**
	 * Message codes read by handleMessage. They are not the ICMServiceState numbers, so
	 * sendMessage(ICMService, ICMServiceState) maps one onto the other.
	 */
	protected static final int START_MESSAGE = 0;
	protected static final int DOWNLOADING_MESSAGE = 1;
	protected static final int ADDING_MESSAGE = 2;
	protected static final int ERROR_MESSAGE = 3;
	protected static final int FINISH_MESSAGE = 4;
	protected static final int SUCCESS_MESSAGE = 5;

	public static final String CHANNEL_ID = "CP_PROGRESS_CHANNEL_ID_V2";
	public static final String CHANNEL_ID_OLD = "CP_PROGRESS_CHANNEL_ID";
	public static final String TA_CHANNEL_ID = "TA_PROGRESS_CHANNEL_ID_V2";
	public static final String TA_CHANNEL_ID_OLD = "TA_PROGRESS_CHANNEL_ID";

	/**
	 * Constructor that will configure the {@link Handler} in order to handle messages on the
	 * Looper of the constructing thread, if that thread has one.
	 */
	public ICMServiceAdapter() {
		// new Handler() binds to the current thread's Looper and throws if there is none, hence
		// the check.
		if (Looper.myLooper() != null) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					ICMServiceAdapter.this.handleMessage(msg);
				}
			};
		}
	}

	/**
	 * Handle the messages for a given {@link ICMService} and {@link ICMServiceState}. This can be called
	 * from the background thread of a given {@link ICMService} or on the thread whose Looper
	 * was current when this Adapter was constructed.
	 * 
	 * @param msg
	 * 	Message to be handled.
	 */
	protected void handleMessage(Message msg) {
		// msg.obj must be a two-element array holding the service at index 0 and its state at
		// index 1; any other shape fails these casts.
		Object[] objs = (Object[]) msg.obj;
		ICMService service = (ICMService) objs[0];
		ICMServiceState state = (ICMServiceState) objs[1];
		// A what value not listed here runs no callback.
		switch (msg.what) {
		case START_MESSAGE:
			onStart(service, state);
			break;

		case DOWNLOADING_MESSAGE:
			onDownload(service, state);
			break;

		case ADDING_MESSAGE:
			onAdding(service, state);
			break;

		case ERROR_MESSAGE:
			onError(service, state);
			break;

		case FINISH_MESSAGE:
			onFinish(service, state);
			break;

		case SUCCESS_MESSAGE:
			onSuccess(service, state);
			break;
		}
	}

	/**
	 * Send a job for handling by this Adapter.
	 * <p>
	 * 	If we have a handler, the job will get sent to it, otherwise
	 * 	we will process it immediately on the caller's thread.
	 * 
	 * @param msg
	 * 	Message to be sent to this Adapter.
	 */
	protected void sendMessage(Message msg) {
		// Without a handler the callback runs synchronously on the sending thread, usually the
		// service's background thread.
		if (mHandler != null)
			mHandler.sendMessage(msg);
		else
			handleMessage(msg);
	}

	/**
	 * Create a new Message of the given type with it's relevant
	 * Service and State objects are in the Message's object.
	 * <p>
	 * 	If we have a handler, create a message and let that handler
	 * 	configure it,  otherwise we create a new message.
	 * 
	 * @param type
	 * 	What type of Message is this. (START_MESSAGE, etc)
	 * @param obj
	 * 	Array of objects where the 0 index is Service and the 1 index
	 * 	is the Service's State.
	 * 
	 * @return
	 * 	The Message configured with the given type and obj.
	 */
	protected Message obtainMessage(int type, Object obj) {
		Message msg;
		// The handler version sets the handler as the target. The fallback Message has no target
		// and is only ever passed straight to handleMessage.
		if (mHandler != null)
			msg = mHandler.obtainMessage(type, obj);
		else {
			msg = new Message();
			msg.what = type;
			msg.obj = obj;
		}
		return msg;
	}

	/**
	 * Sends the given type as is, skipping the state-to-type mapping below.
	 */
	protected void sendMessage(int type, ICMService service, ICMServiceState state) {
		Object[] objs = new Object[2];
		objs[0] = service;
		objs[1] = state;
		sendMessage(obtainMessage(type, objs));
	}

	/**
	 * Route the given {@link ICMService} and {@link ICMServiceState}
	 * appropriately to a Message type so that
	 * it will get handled by
	 * {@link ICMServiceAdapter#handleMessage(Message)}.
	 * 
	 * This is typically called on a Service's background thread and
	 * then moved onto the thread whose Looper was current when this
	 * Adapter was constructed.
	 * 
	 * @param service
	 * 	Service that generated event.
	 * @param state
	 * 	State that contains actual information about the state of the service.
	 * @see {@link ICMService}
	 */
	public void sendMessage(ICMService service, ICMServiceState state) {
		// Maps the service state to a message code; for example STATE_DOWNLOADING (4) becomes
		// DOWNLOADING_MESSAGE (1). STATE_IDLE and any unlisted value send nothing.
		switch (state.state) {
		case ICMServiceState.STATE_IDLE:
			break;
		case ICMServiceState.STATE_STARTING:
			sendMessage(obtainMessage(START_MESSAGE, new Object[] { service,
					state }));
			break;
		case ICMServiceState.STATE_DOWNLOADING:
			sendMessage(obtainMessage(DOWNLOADING_MESSAGE, new Object[] {
					service, state }));
			break;
		case ICMServiceState.STATE_DONE:
			sendMessage(obtainMessage(FINISH_MESSAGE, new Object[] { service,
					state }));
			break;
		case ICMServiceState.STATE_SUCCESS:
			sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] { service,
					state }));
			break;
		case ICMServiceState.STATE_ERROR:
			sendMessage(obtainMessage(ERROR_MESSAGE, new Object[] { service,
					state }));
			break;
		case ICMServiceState.STATE_ADDING:
			sendMessage(obtainMessage(ADDING_MESSAGE, new Object[] { service,
					state }));
			break;
		}
	}

	/**
	 * The {@link ICMService} has started and is beginning to obtain the import code.
	 * 
	 * @param service
	 * 	The Service that is importing the code.
	 * @param state
	 * 	The Service's State.
	 */
	public void onStart(ICMService service, ICMServiceState state) {
	}

	/**
	 * The service has begun downloading the code.
	 * 
	 * @param service
	 * 	The Service that is importing the code.
	 * @param state
	 * 	The Service's State.
	 */
	public void onDownload(ICMService service, ICMServiceState state) {
	}

	/**
	 * The service has succeeded without any error and is now writing all of the contacts to the
	 * phonebook.
	 * 
	 * @param service
	 * 	The Service that is importing the code.
	 * @param state
	 * 	The Service's State.
	 */
	public void onAdding(ICMService service, ICMServiceState state) {
	}

	/**
	 * There was an error with the Service.
	 * 
	 * @param service
	 * 	The Service that is importing the code.
	 * @param state
	 * 	The Service's State.
	 */
	public void onError(ICMService service, ICMServiceState state) {
	}

	/**
	 * The service has finished running.
	 * 
	 * @param service
	 * 	The Service that is importing the code.
	 * @param state
	 * 	The Service's State.
	 */
	public void onFinish(ICMService service, ICMServiceState state) {
	}

	/**
	 * The service has completely imported all the contacts.
	 * 
	 * @param service
	 * 	The Service that is importing the code.
	 * @param state
	 * 	The Service's State.
	 */
	public void onSuccess(ICMService service, ICMServiceState state) {
	}

}
