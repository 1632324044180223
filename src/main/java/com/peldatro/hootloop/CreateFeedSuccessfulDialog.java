/*
 * Dialog shown once a feed has been created, naming it from the "feed_title" argument and offering
 * to share its "feed_url" argument or to continue. The fragment itself listens to both buttons;
 * sharing opens a plain-text send chooser, and continuing closes the dialog and finishes the host
 * activity.
 */
package com.peldatro.hootloop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priteno.R;

public class CreateFeedSuccessfulDialog extends DialogFragment implements View.OnClickListener
{

    private RelativeLayout shareBtn;
    private TextView continueBtn;
    private TextView feedCreatedText;
    private String feedTitle;
    private String feedUrl;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {

    	View view = inflater.inflate(R.layout.fragment_feed_successful, container);
    	Bundle args = getArguments();
    	// Without arguments both fields stay null, and the concatenation below then prints "null"
    	// as the title.
    	if(args != null)
    	{
    		feedTitle = args.getString("feed_title");
    		feedUrl = args.getString("feed_url");
    	}
    	
        shareBtn = (RelativeLayout)view.findViewById(R.id.share_feed_button);
        continueBtn = (TextView)view.findViewById(R.id.feed_continue);
        shareBtn.setOnClickListener(this);
        feedCreatedText = (TextView)view.findViewById(R.id.feed_created_text);
        feedCreatedText.setText(feedTitle+" "+getResources().getString(R.string.has_been_created));
        // Done before the dialog gets its content, since a window feature must be requested before
        // content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        continueBtn.setOnClickListener(this);
    	
        return view;
    	
    }

	@Override
	public void onClick(View v) 
	{
		// Both buttons share this listener, so the view id picks the action.
		switch (v.getId()) 
		{
		case R.id.share_feed_button:
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, feedTitle+" Feed on PriteNo");
			sendIntent.putExtra(Intent.EXTRA_TEXT, feedUrl);
			// The chooser lets the user pick the sending app each time rather than using a
			// default.
			Intent mailer = Intent.createChooser(sendIntent, getResources().getString(R.string.share_intent_title));
			v.getContext().startActivity(mailer);
			break;
		case R.id.feed_continue:
			getDialog().dismiss();
			// Ends the whole creation activity, not just the dialog.
			getActivity().finish();
			break;
		default:
			break;
		}
	}
}
