/*
 * Shows a dialog where the user types the SMS PIN for a phone, then passes that PIN and the phone
 * id from its arguments to the hosting activity's OnSmsActivationListener. The host supplies
 * "phoneId" and, optionally, "error" in the argument bundle. onAttach takes the listener from the
 * activity, onCreateView fills the views, and onClick either reports the PIN and dismisses or only
 * dismisses.
 */
package com.peldatro.hootloop;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.priteno.R;

public class ActivatePhoneSmsPinDialog extends DialogFragment 
			implements View.OnClickListener {

	
	private String phoneId;
	private EditText pinInput;
	private TextView activateBtn;
	private TextView cancelBtn;
	private TextView errorView;
	
	private OnSmsActivationListener mActivationListener;
	
	/**
	 * The host activity implements this and receives the PIN text exactly as typed; nothing here
	 * checks its length or format.
	 */
	public interface OnSmsActivationListener {
		public void onSmsActivationClick(String phoneId, String smsPin);
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		
		try {
			mActivationListener = (OnSmsActivationListener) activity;
		} catch (ClassCastException cE) {
			cE.printStackTrace();
		}
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
	    super.onActivityCreated(savedInstanceState);
	    // Keeps the soft keyboard open so the PIN can be typed at once; it runs here because the
	    // dialog's window exists by this point.
	    getDialog().getWindow().setSoftInputMode(
	    			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	          Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_activate_phone_sms_pin, container);
		
		pinInput = (EditText) v.findViewById(R.id.sms_pin_editable);
		activateBtn = (TextView) v.findViewById(R.id.sms_pin_btn);
		cancelBtn = (TextView) v.findViewById(R.id.sms_pin_cancel_btn);
		cancelBtn.setOnClickListener(this);
		errorView = (TextView) v.findViewById(R.id.sms_pin_error);
		
		// Requests a window without a title bar; Android requires this before the dialog's content
		// is added, which is why it sits in onCreateView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		Bundle b = this.getArguments();
		if (b != null) {
			phoneId = b.getString("phoneId");
		}
		// AddPhoneActivity sets "error" when it shows the dialog again after a refused request, so
		// the message appears above the PIN field.
		if (b != null && b.containsKey("error")) {
			errorView.setText(b.getString("error"));
			errorView.setVisibility(View.VISIBLE);
		}
		
		activateBtn.setOnClickListener(this);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.sms_pin_btn) {
			
			String pin = pinInput.getText().toString();
			// The listener is called before the dismiss; an empty field reaches it as "".
			mActivationListener.onSmsActivationClick(phoneId, pin);
			this.getDialog().dismiss();
		}
		
		if (v.getId() == R.id.sms_pin_cancel_btn) {
			
			this.getDialog().dismiss();
		}
		
	}

}
