package com.quameto.android.icm;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.quameto.android.icm.exception.MatNetworkException;
import com.quameto.android.icm.task.ICMServiceAddingTask;
import com.quameto.android.icm.task.ICMServiceDownloadTask;
import com.quameto.android.icm.utils.TrackerUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * This may run as a background service or a bound service, and responds
 * to requests to download from ICM and add them to the phone.
 */
public class ICMService extends Service
{
	private static final String TAG = "ICMService";
    private static final String TAG_WL = TAG + ":WiFiWakeLock";
	private static final String XML_PREFIX = "<?xml";

	private ICMServiceBinder mBinder = new ICMServiceBinder();

	// state of the app
	private ICMServiceState mState;

	// adapter for communicating with the activity
	private boolean mIsWaitingToDeliverResults;
	private WeakReference<ICMServiceAdapter> mServiceAdapter;

	private String mNotifyIntentAction;

	private ThreadPoolExecutor mThreadPool;

	/**
	 * Prevents the CPU from being slept while WiFi is disabled,
	 * allowing the transfer to finish
	 */
	private PowerManager.WakeLock mWakeLock;

	public class ICMServiceBinder extends Binder {
		public ICMService getICMService() {
			return ICMService.this;
		}
	}

	public ICMService() {
		mState = new ICMServiceState();
		mState.state = ICMServiceState.STATE_IDLE;
		mThreadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	}

	public ThreadPoolExecutor getThreadPool() {
		return mThreadPool;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not restarted by the system if killed; work begins only through startSync.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Asynchronous call to start downloading
	 */
	public synchronized void startSync(String code, String pin, String notifyIntentAction) {

		// Only the idle state may start a sync, so a finished or failed run does not start a
		// second one in the same instance.
		if (mState.state != ICMServiceState.STATE_IDLE)
			throw new IllegalStateException("Cannot execute sync: the service is already syncing.");

		mState.code = code;
		mState.pin = pin;
		mNotifyIntentAction = notifyIntentAction;

		// Set while holding the lock so a second startSync call fails straight away.
		mState.state = ICMServiceState.STATE_STARTING;

		mThreadPool.execute(new ICMServiceThread());
	}

	private final class ICMServiceThread implements Runnable {

		@Override
		public void run() {

			// we are starting but without any progress

			updateStateAndSendMessage(ICMServiceState.STATE_STARTING);

			ICMServiceAddingTask.ICMServiceAddingTaskHandler aHandler = new ICMServiceAddingTask.ICMServiceAddingTaskHandler() {

				@Override
				public void onStart() {
					synchronized (ICMService.this) {
						mState.lastestError = null;
						updateStateAndSendMessage(ICMServiceState.STATE_ADDING);
					}
				}

				@Override
				public void onSourceInfo(String deviceSource, int contactsTotal) {
					synchronized (ICMService.this) {
						mState.sourceContactsCount = contactsTotal;
						mState.sourceDeviceName = deviceSource;
						updateStateAndSendMessage(ICMServiceState.STATE_ADDING);
					}
				}

				@Override
				public void onVCardsAdded(int totalProgress) {
					synchronized (ICMService.this) {
						mState.contactsAddedCount = totalProgress;
						updateStateAndSendMessage(ICMServiceState.STATE_ADDING);
					}
				}

				@Override
				public void onDoneAddingVcards(int totalProgress, int totalfound) {
					// Not synchronized, unlike the other callbacks; success releases the wake
					// lock.
					mState.contactsAddedCount = totalProgress;
					TrackerUtils.sendEvent(getApplication(), "icm_service", "added", "contacts", totalProgress);

					// Validate that all contacts were saved
					if( totalProgress < totalfound ){
						TrackerUtils.sendException(getApplication(), new MatNetworkException("Added less contacts than found"));
					}

					updateStateAndSendMessage(ICMServiceState.STATE_SUCCESS);
				}

				@Override
				public void onError(Throwable e) {
					synchronized (ICMService.this) {
						// Set before the update so readers see the error state even if delivery is
						// deferred.
						mState.state = ICMServiceState.STATE_ERROR;
						mState.lastestError = e;
						updateStateAndSendMessage(ICMServiceState.STATE_ERROR);
						// finalize service if there is an error
						updateStateAndSendMessage(ICMServiceState.STATE_DONE);
					}
				}

				@Override
				public void onFinish() {
					updateStateAndSendMessage(ICMServiceState.STATE_DONE);
				}
			};

			ICMServiceDownloadTask.ICMServiceDownloadTaskHandler dHandler = new ICMServiceDownloadTask.ICMServiceDownloadTaskHandler() {

				@Override
				public void onStart() {
					synchronized (ICMService.this) {
						mState.lastestError = null;
						updateStateAndSendMessage(ICMServiceState.STATE_DOWNLOADING);
					}
				}

				@Override
				public void onProgress(long currentBytes, long totalBytes) {
					synchronized (ICMService.this) {
						mState.downloadTotalBytes = totalBytes;
						mState.downloadCurrentBytes = currentBytes;
						updateStateAndSendMessage(ICMServiceState.STATE_DOWNLOADING);
					}
				}

				@Override
				public void onContent(int httpStatus, File file) {

					// check the http status code
					if (httpStatus != 200) {
						synchronized (ICMService.this) {
							Throwable ex = new Throwable("" + httpStatus, new MatNetworkException("Expecting http status of 200"));
							mState.lastestError = ex;
							updateStateAndSendMessage(ICMServiceState.STATE_ERROR);
							// finalize service if there is an error
							updateStateAndSendMessage(ICMServiceState.STATE_DONE);
						}
					}
					// check the file returned
					else if (httpStatus == 200 && file == null) {
						synchronized (ICMService.this) {
							Throwable ex = new Throwable("" + httpStatus, new MatNetworkException("Expecting xml content"));
							mState.lastestError = ex;
							updateStateAndSendMessage(ICMServiceState.STATE_ERROR);
							// finalize service if there is an error
							updateStateAndSendMessage(ICMServiceState.STATE_DONE);
						}
					} else {
						Log.d("File:", "file.name: " + file.getName() + " : file.path: " + file.getAbsolutePath());
						// Adding runs as a separate task on the same pool once the file is
						// available.
						ICMServiceAddingTask addingTask = new ICMServiceAddingTask(ICMService.this, mThreadPool, file, aHandler);
						mThreadPool.execute(addingTask);
					}
				}

				@Override
				public void onError(Throwable error) {
					synchronized (ICMService.this) {

						mState.lastestError = error;
						updateStateAndSendMessage(ICMServiceState.STATE_ERROR);
						// finalize service if there is an error
						updateStateAndSendMessage(ICMServiceState.STATE_DONE);
					}
				}
			};

			ICMServiceDownloadTask task = new ICMServiceDownloadTask(
					ICMService.this,
					mState.code,
					mState.pin,
					dHandler);
			mThreadPool.execute(task);
		}

	}

	/**
	 * Returns a snapshot of the current status of the service.
	 */
	public synchronized ICMServiceState getCurrentState() {
		// Hands out a clone so callers cannot change the live state.
		return mState.clone();
	}

	/**
	 * Returns true if the service is running now
	 */
	public synchronized boolean isRunning() {
		// Starting, downloading and adding count as running; idle, success, done and error do
		// not.
		return mState.state > ICMServiceState.STATE_DONE;
	}

	/**
	 * Denotes the service should be working, even if the user doesn't see
	 * anything in the UI.
	 * @param newState
	 * @return True if the status was delivered, false if the service was
	 * ready to deliver but the target wasn't available.
	 */
	protected synchronized boolean updateStateAndSendMessage(int newState) {

		// set up a WakeLock if we have started syncing.
		if(newState == ICMServiceState.STATE_STARTING) {
			if (mWakeLock == null) {
				PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
				mWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
						TAG_WL);
			}
			if (!mWakeLock.isHeld())
				mWakeLock.acquire();
		}
		// we are done with the app. let CPU sleep again (e.g. successful or error)
		if (newState == ICMServiceState.STATE_ERROR || newState == ICMServiceState.STATE_SUCCESS) {
			if (mWakeLock != null && mWakeLock.isHeld())
				mWakeLock.release();
		}

		// Holding back the done state keeps the service alive so the undelivered result can still
		// be read.
		if (newState == ICMServiceState.STATE_DONE && mIsWaitingToDeliverResults)
			return false;

		mState.state = newState;

		boolean sent = sendMessage();

		if ((newState == ICMServiceState.STATE_ERROR || newState == ICMServiceState.STATE_SUCCESS) && !sent)
			setWaitingToDeliverResults(true);

		if (newState == ICMServiceState.STATE_DONE)
		{
			// done with broadcast, release the wake lock
			if (mWakeLock != null && mWakeLock.isHeld())
				mWakeLock.release();
			// kill ourselves
			stopSelf();
		}

		return sent;
	}

	/**
	 * Returns the service back up to the Activity
	 * @return True if the message was sent
	 */
	protected synchronized boolean sendMessage()
	{
		ICMServiceAdapter serviceAdapter = null;
		boolean successfullySent = false;

		serviceAdapter = getServiceAdapter();
		if (serviceAdapter != null) {
			// Each receiver gets its own clone, so it never shares the mutable state.
			serviceAdapter.sendMessage(this, mState.clone());
			successfullySent = true;
		}

		if (mNotifyIntentAction != null) {
			Intent i = new Intent(mNotifyIntentAction);
			i.putExtra(ICMServiceState.STATE_EXTRA, mState.clone());
			// The broadcast goes out whether or not an adapter was reached; it does not count
			// toward the return value.
			sendOrderedBroadcast(i,
					null, // receiverPermission
					((ICMApplication)getApplication()).getICMReceiver(), // receiver
					null, // scheduler
					-1, // initialCode
					null, // initialData
					null); // initialExtras
		}

		return successfullySent;
	}

	/**
	 * Returns the adapter for the service.
	 * @return  the adapter for the service, null if unset
	 */
	protected synchronized ICMServiceAdapter getServiceAdapter() {

		ICMServiceAdapter serviceAdapter = null;

		WeakReference<ICMServiceAdapter> adapterRef = mServiceAdapter;
		if (adapterRef != null) {
			serviceAdapter = adapterRef.get();
		}

		// clear the weak ref if it has been nulled out.
		if (serviceAdapter == null) {
			// Drops a reference whose target has been collected.
			mServiceAdapter = null;
		}
		return serviceAdapter;
	}

	/**
	 * Sets the adapter for the service.  This must be called when creating the
	 * {@link ICMServiceAdapter}.
	 */
	public synchronized void setServiceAdapter(ICMServiceAdapter adapter)
	{
		// Weak so the service does not keep a finished activity alive.
		mServiceAdapter = (adapter == null) ? null : new WeakReference<ICMServiceAdapter>(adapter);

		if (adapter != null) { // if not disconnecting
			sendMessage();
			// A result held back earlier is finished here: the done state is sent and the service
			// stops.
			if (mIsWaitingToDeliverResults) {
				setWaitingToDeliverResults(false);
				updateStateAndSendMessage(ICMServiceState.STATE_DONE);
			}
		} else {
			sendMessage();
		}
	}

	/**
	 * Sets whether the service is waiting to deliver results to a reconnected activity.
	 * @param waitingToDeliverResults
	 */
	protected synchronized void setWaitingToDeliverResults(boolean waitingToDeliverResults) {
		mIsWaitingToDeliverResults = waitingToDeliverResults;
	}

}
