/*
 * Shows download progress on a progress bar. Callers push byte counts through setDownloadProgress,
 * and onResume reapplies the stored counts, because any refresh made while the fragment is not
 * visible is skipped.
 */
package com.quameto.android.contactspoint.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.quameto.android.contactspoint.R;

public class DownloadingFragment extends MyFragment {

	private ProgressBar mProgressBar;

	private long mCurrentBytes = 0;
	private long mTotalBytes = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_downloading, container, false);
		mProgressBar = (ProgressBar) view.findViewById(R.id.downloading_progress_arrow);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateFragmentProgress();
	}
	
	@Override
	public boolean isBackPressAllowed() {
		return false;
	}

	public void setDownloadProgress(long currentBytes, long totalBytes) {
		mCurrentBytes = currentBytes;
		mTotalBytes = totalBytes;
		updateFragmentProgress();
	}

	private void updateFragmentProgress() {
		if(!isVisible()){
			return;	
		}
		// A total of 0 or less makes the bar indeterminate. Otherwise the percent is
		// current*100/total, computed in long, so 250 of 1000 bytes gives 25.
		if (mTotalBytes > 0) {
			// When current equals total, the indeterminate flag is left as it was.
			if (mTotalBytes != mCurrentBytes) {
				mProgressBar.setIndeterminate(false);
			}
			int percent = (int) (mCurrentBytes * 100 / mTotalBytes);
			mProgressBar.setProgress(percent);
			mProgressBar.setMax(100);
		}
		else {
			mProgressBar.setIndeterminate(true);
		}
	}
}
