/*
 * Shows a success message built from the contacts total. setContactsTotal refreshes the text when
 * the value changes, and onResume reapplies it because refreshes are skipped while the fragment is
 * not visible.
 */
package com.quameto.android.contactspoint.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quameto.android.contactspoint.R;

public class SuccessFragment extends MyFragment {

	private Integer mContactsTotal;
	private TextView mSuccessMessage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_success, container, false);
		mSuccessMessage = (TextView) view.findViewById(R.id.success_banner_subtitle);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateFragmentContactsTotal();
	}

	/**
	 * Sets the contacts total and triggers an update on the fragment if changes
	 *
	 * @param contactsTotal
	 */
	public void setContactsTotal(Integer contactsTotal){
		// This compares Integer references, so going from null to null is no change, while an
		// equal value in a different box counts as one.
		if (mContactsTotal != contactsTotal) {
			mContactsTotal = contactsTotal;
			updateFragmentContactsTotal();
		}
	}

	private void updateFragmentContactsTotal() {
		if(!isVisible()){
			return;
		}
		mSuccessMessage.setText(getString(R.string.success_message, mContactsTotal));
	}
}
