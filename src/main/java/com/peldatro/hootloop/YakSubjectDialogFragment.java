/*
 * Text-input dialog for a yak's subject: the host activity must implement SubjectDialogListener,
 * OK passes it the trimmed text, and Cancel only closes the dialog.
 */
package com.peldatro.hootloop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.priteno.R;

/**
 * Asks for the yak's subject, prefilled from the "subject" argument, and hands it to the host
 * activity through SubjectDialogListener.
 */
public class YakSubjectDialogFragment extends DialogFragment {

	private SubjectDialogListener listener;

	public interface SubjectDialogListener {
		public void onSubjectSubmit(String subject);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException at attach time if the host activity does not
		// implement the listener.
		listener = (SubjectDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText input = new EditText(getActivity());
		input.setHint(R.string.yak_subject_title);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// The box is prefilled from the argument only on a fresh dialog, not on recreation from
		// saved state, and the cursor is put after the text.
		if (savedInstanceState == null && getArguments() != null) {
			input.setText(getArguments().getString("subject"));
			input.setSelection(input.getText().length());
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.yak_subject_title)
				.setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The text is trimmed, so "  Hello " arrives as "Hello" and blank input
						// arrives as an empty string, which nothing here rejects.
						listener.onSubjectSubmit(input.getText().toString().trim());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
