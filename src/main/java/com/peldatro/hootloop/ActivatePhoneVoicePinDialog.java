/*
 * Shows a PIN and message while a voice verification call is awaited, taking the values from the
 * "pin" and "msg" arguments. It has one close button, which dismisses the dialog and cancels
 * queued requests tagged "POLL".
 */
package com.peldatro.hootloop;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.priteno.R;

public class ActivatePhoneVoicePinDialog extends DialogFragment 
			implements View.OnClickListener {

	private TextView pinView;
	private TextView msgView;
	private TextView closeBtn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	          Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_activate_phone_voice_pin, container);
		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		pinView = (TextView) v.findViewById(R.id.voice_pin_dialog_pin);
		msgView = (TextView) v.findViewById(R.id.voice_pin_dialog_message);
		closeBtn = (TextView) v.findViewById(R.id.voice_pin_dialog_btn);
		closeBtn.setOnClickListener(this);
		
		Bundle b = this.getArguments();
		// These defaults apply only when there is no bundle at all; a bundle that lacks a key
		// gives null from getString.
		String pin = "";
		String msg = "";
		if (b != null) {
			pin = b.getString("pin");
			msg = b.getString("msg");
		}
		
		pinView.setText(pin);
		msgView.setText(msg);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.voice_pin_dialog_btn) {
			this.getDialog().dismiss();
			// Cancels the status requests that AddPhoneActivity queues under "POLL", so Volley
			// does not deliver their pending replies after the dialog is closed.
			PritenoApplication.getInstance().cancelPendingRequests("POLL");
		}
	}
}
