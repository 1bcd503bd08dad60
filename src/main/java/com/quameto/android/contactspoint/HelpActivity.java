/*
 * Shows a HelpFragment, given the help layout, in the window's content area.
 */
package com.quameto.android.contactspoint;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.quameto.android.contactspoint.fragment.HelpFragment;

/**
 * Shows the help page in a HelpFragment.
 */
public class HelpActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HelpFragment fragment = new HelpFragment();
		fragment.setContentId(R.layout.fragment_help);
		// replace drops any fragment restored into android.R.id.content after recreation, so only
		// one help page shows.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}
}
