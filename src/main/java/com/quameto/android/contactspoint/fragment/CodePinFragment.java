package com.quameto.android.contactspoint.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quameto.android.contactspoint.R;

/**
 * Screen for entering the code; the view is inflated on each onCreateView, so the field reference
 * is refreshed with it.
 */
public class CodePinFragment extends MyFragment {
	private EditText inputCodeEditText;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_codepin, container, false);

		// elements that need to be referenced from the fragment
		inputCodeEditText = (EditText) view.findViewById(R.id.input_code);
		
		// show the characters in the pin
	    inputCodeEditText.setTransformationMethod(null);
		
		
		return view;
		
	}
	
}
