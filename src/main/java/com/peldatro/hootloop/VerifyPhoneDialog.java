package com.peldatro.hootloop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.priteno.R;

/**
 * Tells the user that creating a feed needs an activated phone. The "hasPhone" argument says
 * whether they have a phone that only needs activating (managed in ManagePhonesActivity) or none
 * yet (added in AddPhoneActivity); the host hears which was chosen, or the cancel.
 */
public class VerifyPhoneDialog extends DialogFragment {

	public interface OnVerifyPhoneListener {
		public void onVerifyPhoneClick(Boolean hasPhone);
		public void onVerifyPhoneCancel();
	}

	private OnVerifyPhoneListener mVerifyListener;

	@Override
	public void onAttach(Activity activity) {
		try {
			mVerifyListener = (OnVerifyPhoneListener) activity;
		} catch (ClassCastException cE) {
			cE.printStackTrace();
		}
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Boolean hasPhone = getArguments() != null && getArguments().getBoolean("hasPhone");

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.verify_phone_title)
				.setIcon(R.drawable.ic_launcher)
				.setMessage(hasPhone ? R.string.verify_phone_activate_msg : R.string.verify_phone_add_msg)
				.setPositiveButton(hasPhone ? R.string.verify_phone_manage : R.string.verify_phone_add,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mVerifyListener.onVerifyPhoneClick(hasPhone);
							}
						})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mVerifyListener.onVerifyPhoneCancel();
					}
				})
				.create();
	}
}
