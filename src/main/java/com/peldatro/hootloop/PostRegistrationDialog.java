/*
 * A title-less dialog whose only action is a button that dismisses it. onCreateView inflates the
 * layout and wires the button to onClick, and onActivityCreated keeps the soft keyboard hidden
 * while the dialog is shown.
 */
package com.peldatro.hootloop;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.priteno.R;

public class PostRegistrationDialog extends DialogFragment implements OnClickListener{
	
	/**
	 * DialogFragment needs a public no-argument constructor so the framework can recreate it after
	 * its state is restored.
	 */
	public PostRegistrationDialog(){
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_post_registration_dialog, container);
		// Removing the title has to happen before the window's content is set, which is why it is
		// done here in onCreateView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		
		TextView okBtn = (TextView) view.findViewById(R.id.post_reg_dismiss_btn);
		okBtn.setOnClickListener(this);
		
		return view;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedinstancestate){
		super.onActivityCreated(savedinstancestate);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onClick(View v) {
		
		dismiss();
	}
}
