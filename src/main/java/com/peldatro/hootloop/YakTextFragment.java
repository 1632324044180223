/*
 * Shows an edit box for a yak's text and hands the result to the host activity. onAttach stores
 * the activity as the listener, onCreateView fills the box and wires both buttons to this
 * fragment, and onClick reports either the typed text or a cancel.
 */
package com.peldatro.hootloop;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.priteno.R;

/**
 * Edits the yak's text; a "yak" argument with text prefills it. Save and Cancel go to the host
 * activity through OnTextAddedListener.
 */
public class YakTextFragment extends Fragment implements View.OnClickListener {

	private OnTextAddedListener textListener;
	private EditText textInput;

	public interface OnTextAddedListener {
		public void onTextAdded(String txt);
		public void onTextCancelClick();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host does not implement OnTextAddedListener;
		// onClick relies on this field being set.
		textListener = (OnTextAddedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_yak_text, container, false);
		textInput = (EditText) v.findViewById(R.id.yak_text_input);
		// Prefill happens only on first creation, because after a restore the EditText keeps the
		// user's edits, which the argument's text would overwrite.
		if (savedInstanceState == null && getArguments() != null) {
			YakItem yak = (YakItem) getArguments().getSerializable("yak");
			textInput.setText(yak.getText());
		}
		v.findViewById(R.id.yak_text_btn_add).setOnClickListener(this);
		v.findViewById(R.id.yak_text_btn_cancel).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// Any click other than the add button counts as cancel; only the add and cancel buttons
		// are given this listener.
		if (v.getId() == R.id.yak_text_btn_add) {
			textListener.onTextAdded(textInput.getText().toString());
		} else {
			textListener.onTextCancelClick();
		}
	}
}
