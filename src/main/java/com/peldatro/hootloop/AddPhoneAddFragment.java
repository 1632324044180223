/*
 * Shows the form that collects a phone name and number, checks the number's length and passes the
 * values to the host activity through OnPhoneAddedListener. The button pressed chooses call or SMS
 * verification. onAttach takes the listener and a TextWatcher from the activity. onCreateView
 * attaches that watcher to both fields and refills the error, name and number from the arguments,
 * and onClick validates with isInputValid before calling the listener.
 */
package com.peldatro.hootloop;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.priteno.R;

public class AddPhoneAddFragment extends Fragment
							implements View.OnClickListener {
	
	private EditText phoneNameInput;
	private EditText phoneNumInput;
	private TextView activateSmsBtn;
	private TextView activateCallBtn;
	private TextView errorMsgview;
	/**
	 * Filled only when isInputValid passes, and read right after that in onClick.
	 */
	private String phoneNumber = "";
	private String phoneName = "";
	private OnPhoneAddedListener mPhoneAddListener;
	/**
	 * Set in onAttach, which runs before onCreateView attaches it to both fields.
	 */
	private TextWatcher mTextWatcher;
	
	public interface OnPhoneAddedListener {
		public void addPhoneCallVerification(
				String phoneName, 
				String phoneNum, 
				String phoneNumConfirm);
		public void addPhoneSmsVerification(
				String phoneName, 
				String phoneNum, 
				String phoneNumConfirm);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_activate_phone_add, container, false);
		
		phoneNameInput = (EditText) v.findViewById(R.id.add_phone_name_editable);
		phoneNumInput = (EditText) v.findViewById(R.id.add_phone_number_editable);
		activateSmsBtn = (TextView) v.findViewById(R.id.add_phone_text_btn);
		activateCallBtn = (TextView) v.findViewById(R.id.add_phone_call_btn);
		errorMsgview = (TextView) v.findViewById(R.id.add_phone_error);
		
		activateCallBtn.setOnClickListener(this);
		activateSmsBtn.setOnClickListener(this);
		
		phoneNameInput.addTextChangedListener(mTextWatcher);
		phoneNumInput.addTextChangedListener(mTextWatcher);
		
		Bundle b = this.getArguments();
		if(b != null) {
			
			if (b.containsKey("error")) {
				errorMsgview.setText(b.getString("error"));
				errorMsgview.setVisibility(View.VISIBLE);
			}
			// The watcher is already attached, so refilling a field through setText also triggers
			// the host's onTextChanged.
			if (b.containsKey("enteredName")) {
				phoneNameInput.setText(b.getString("enteredName"));
			}
			if (b.containsKey("enteredNumber")) {
				phoneNumInput.setText(b.getString("enteredNumber"));
			}
		}
		
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		
		try {
			mPhoneAddListener = (OnPhoneAddedListener) activity;
			mTextWatcher = (TextWatcher) activity;
		} catch (ClassCastException ce) {
			ce.printStackTrace();
		}
		
		super.onAttach(activity);
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
	    super.onActivityCreated(savedInstanceState);
	    getActivity().getWindow().
	    	setSoftInputMode(WindowManager.
	    		LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * The only check is the number's length: "555123456" (9 characters) fails and shows
	 * phone_format_message, while "5551234567" passes. The error view is hidden first, so a
	 * passing check also clears an old message.
	 */
	private Boolean isInputValid() {
		
		String eMessage = "";
		Boolean validInput = true;
		
		errorMsgview.setVisibility(View.GONE);
		
		if(phoneNumInput.getText().length() < 10) {
			validInput = false;
			eMessage += getResources().getString(R.string.phone_format_message);
		}
		
		
		if(!validInput) {
			errorMsgview.setVisibility(View.VISIBLE);
			errorMsgview.setText(eMessage);
		}
		
		if(validInput) {
			try {
				// An empty name field gives "" here, and the activity then still sends a name key.
				phoneName = phoneNameInput.getText().toString();
			} catch(NullPointerException e) {
				phoneName = null;
			}
			phoneNumber = phoneNumInput.getText().toString();
		}

		return validInput;
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		
			case R.id.add_phone_call_btn:
				
				if (isInputValid()) {
					// The same number is passed both as the number and as its confirmation.
					mPhoneAddListener.addPhoneCallVerification(phoneName, phoneNumber, phoneNumber);
				}
				
				break;
				
			case R.id.add_phone_text_btn:

				if (isInputValid()) {
					mPhoneAddListener.addPhoneSmsVerification(phoneName, phoneNumber, phoneNumber);
				}
				
				break;

			default:
				break;
				
		}
		
	}

}
