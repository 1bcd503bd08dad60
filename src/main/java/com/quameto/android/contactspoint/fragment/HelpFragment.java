package com.quameto.android.contactspoint.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a layout chosen by the caller.
 */
public class HelpFragment extends MyFragment {
	private static final String CONTENT_ID = "contentId";
	
	/**
	 * setContentId must be called with a layout id before the view is created; -1 is not a usable
	 * layout. It is kept in the saved state for a recreated fragment.
	 */
	private int mContentId = -1;
	
	public void setContentId(int contentId ){
		mContentId = contentId;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A fragment the system recreates gets its layout id back from here.
		outState.putInt(CONTENT_ID, mContentId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mContentId = savedInstanceState.getInt(CONTENT_ID, mContentId);
		}
		// get the fragment's view as defined in its XML layout file
		ViewGroup rootView = (ViewGroup) inflater.inflate(mContentId, container, false);
		return rootView;
	}
}
