/*
 * Base fragment that gives a tracking name taken from the simple class name, and allows back press
 * unless a subclass overrides it.
 */
package com.quameto.android.contactspoint.fragment;

import androidx.fragment.app.Fragment;

public class MyFragment extends Fragment {

	@Override
	public void onStart() {
		super.onStart();
	}
	protected String getNameForTracking(){
		return getClass().getSimpleName();
	}

	public boolean isBackPressAllowed() {
		return true;
	}
}
