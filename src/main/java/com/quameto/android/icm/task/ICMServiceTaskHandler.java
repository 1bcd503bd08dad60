package com.quameto.android.icm.task;

/**
 * Callbacks shared by the download and adding tasks.
 */
public interface ICMServiceTaskHandler {
	void onStart();

	void onError(Throwable t);

	void onFinish();
}
