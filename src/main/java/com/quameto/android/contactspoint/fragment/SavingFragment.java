/*
 * Shows saving progress as a count text, a bar of contacts saved against the total, and a message
 * naming the source device. The setters store values and refresh only on change. Refreshes are
 * skipped while the fragment is not visible, so onResume reapplies both.
 */
package com.quameto.android.contactspoint.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.quameto.android.contactspoint.R;

public class SavingFragment extends MyFragment {

	private ProgressBar mProgressBar;
	private TextSwitcher mProgressBarText;
	private TextView mSavingMessage;

	private String mDeviceName;
	private Integer mContactsTotal;
	private Integer mContactsProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_saving, container, false);
		mProgressBar = (ProgressBar) view.findViewById(R.id.saving_progress_smartphone);
		mProgressBarText = (TextSwitcher) view.findViewById(R.id.saving_progress_text);
		mSavingMessage = (TextView) view.findViewById(R.id.saving_banner_subtitle);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateFragmentProgress();
		updateFragmentDeviceSource();
	}
	
	@Override
	public boolean isBackPressAllowed() {
		return false;
	}

	public void setContactsProgress(Integer contactsProgress, Integer contactsTotal) {
		// The != compares Integer references rather than values, so an equal number in a different
		// box still triggers a refresh.
		if (mContactsProgress != contactsProgress || mContactsTotal != contactsTotal) {
			mContactsProgress = contactsProgress;
			mContactsTotal = contactsTotal;
			updateFragmentProgress();
		}
	}

	public void setDeviceName(String deviceName) {
		// A null name is ignored, so the earlier name stays on screen.
		if (deviceName != null && ! deviceName.equals(mDeviceName)) {
			mDeviceName = deviceName;
			updateFragmentDeviceSource();
		}
	}

	private void updateFragmentDeviceSource() {
		if(!isVisible()){
			return;
		}
		if (mSavingMessage != null && mDeviceName != null) {
			mSavingMessage.setText(String.format(getString(R.string.saving_message), mDeviceName));
		}
	}

	private void updateFragmentProgress() {
		if(!isVisible()){
			return;
		}
		if (mContactsProgress == null) {
			// A null progress is stored back as 0.
			mContactsProgress = 0;
		}
		// The count text changes only when progress is above 0, so a progress of 0 leaves the
		// previous text in place.
		if (mProgressBarText != null && mContactsProgress > 0) {
			mProgressBarText.setText(mContactsProgress.toString());
		}
		if(mProgressBar != null) {
			// With no total, or a total of 0 or less, the bar is emptied by setting both max and
			// progress to 0.
			if(mContactsTotal == null || mContactsTotal <= 0) {
				mProgressBar.setMax(0);
				mProgressBar.setProgress(0);
			}
			else{
				// Otherwise the bar spans the total, so 30 saved of 120 fills a quarter.
				mProgressBar.setProgress(mContactsProgress);
				mProgressBar.setMax(mContactsTotal);
			}
		}
	}
}
