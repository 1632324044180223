/*
 * Lets the user enter or edit a feed title and hands the feed item to the host activity through
 * OnFeedTitleListener. The field is prefilled from the "feed" argument's title, then overridden by
 * text kept in saved instance state. Each text change updates a remaining-character counter, hides
 * the length error and writes a short name into the feed item. Add needs at least five characters
 * and then passes the item on; cancel asks for confirmation only for a created or hub feed whose
 * title was edited.
 */
package com.peldatro.hootloop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priteno.R;

public class CreateFeedTitleFragment extends Fragment implements View.OnClickListener, TextWatcher
{
	
	private EditText titleInput;
	private TextView addBtn;
	private TextView cancelBtn;
	private TextView charCount;
	private TextView errorMsg;
	private CreateFeedItem feedItem;
	
	/**
	 * Drives only the remaining-character counter in onTextChanged.
	 */
	private final int MAX_CHARS = 60;
	
	/**
	 * Set in onAttach; stays null if the activity does not implement the interface.
	 */
	private OnFeedTitleListener mTitleListener;
	
	public CreateFeedTitleFragment()
	{
		// Gives onTextChanged and checkForChange an item to work on when no "feed" argument is
		// supplied.
		this.feedItem = new CreateFeedItem();
	}
	
	/**
	 * Implemented by the host activity: onFeedTitleAdded receives the item with its new title,
	 * onFeedTitleCancel leaves the step.
	 */
	public interface OnFeedTitleListener
	{
		 public void onFeedTitleAdded(CreateFeedItem item);
		 public void onFeedTitleCancel();

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_create_feed_title, container, false);
		addBtn = (TextView)view.findViewById(R.id.feed_title_btn_add);
		cancelBtn = (TextView)view.findViewById(R.id.feed_title_btn_cancel);
		addBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		titleInput = (EditText)view.findViewById(R.id.feed_title_editable);
		titleInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
		titleInput.setSingleLine(true);
		titleInput.addTextChangedListener(this);
		charCount = (TextView)view.findViewById(R.id.feed_title_char_count);
		errorMsg = (TextView)view.findViewById(R.id.feed_title_error);
		
		/* Get title if it exists */
		Bundle args = getArguments();	  
		// A "feed" key holding null leaves feedItem null, which the check below handles by showing
		// an error toast and finishing the activity.
		if(args != null && args.containsKey("feed"))
			{
				feedItem = (CreateFeedItem)args.getSerializable("feed");
				if(feedItem != null && (feedItem.getTitle()!=null)&&(!feedItem.getTitle().equals("")))
				{
					titleInput.setText(feedItem.getTitle());
				}
			// Existing feeds get update and back labels instead of add and cancel.
			if((feedItem != null)&&(feedItem.isCreated()||feedItem.isFromHub()))
				{
					addBtn.setText(getResources().getString(R.string.update));
					cancelBtn.setText(getResources().getString(R.string.back_button_label));
				}
			}
			
			if(feedItem==null)
			{
				Toast.makeText(getActivity(), getResources().getString(R.string.generic_something_wrong), Toast.LENGTH_LONG).show();
				getActivity().finish();
			}
			
			/* Check if there is something stored in the last saved state of the fragment. */		
			if(savedInstanceState != null && savedInstanceState.containsKey("user_text"))
			{
				// Set after the argument's title, so text typed before the fragment was recreated
				// takes precedence.
				titleInput.setText(savedInstanceState.getString("user_text"));		
			}
				
			//When fragment loads, get rid of keyboard initially
			titleInput.clearFocus();
			return view;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		try 
		{
			// A failed cast is only printed, so later button taps would reach a null listener.
			mTitleListener = (OnFeedTitleListener) activity;
		}
		catch(ClassCastException cE)
		{
			cE.printStackTrace();
		}
		super.onAttach(activity);
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		String userText = titleInput.getText().toString();
		
		// Empty text is not saved, so a restored view falls back to the feed's title.
		if(userText != null && userText.length() > 0)
			{
				// save the user's title text
				savedInstanceState.putString("user_text", userText);	
			}
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.feed_title_btn_cancel:
			checkForChange();
			break;
		case R.id.feed_title_btn_add:

			// Titles shorter than five characters show the error and stop here without notifying
			// the listener; onTextChanged hides it again above four characters.
			if(titleInput.getText().length() < 5)
			{
				errorMsg.setVisibility(View.VISIBLE);
				break;
			}
			
			// The keyboard is hidden before the activity moves on.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
			feedItem.setTitle(titleInput.getText().toString());
			mTitleListener.onFeedTitleAdded(feedItem);
			break;
			default:
				break;
		}
	}
	
	private void checkForChange()
	{
		// New feeds cancel at once; only created or hub feeds compare the stored title with the
		// field.
		if(feedItem.isCreated()||feedItem.isFromHub())
		{
			if(!feedItem.getTitle().equals(titleInput.getText().toString()))
				showWarning();
			else
				mTitleListener.onFeedTitleCancel();
		}
		else
			mTitleListener.onFeedTitleCancel();
	}
	
	private void showWarning()
	{
		// Same non-cancelable yes/no pattern: yes cancels through the listener, no keeps editing.
		AlertDialog.Builder diagBuilder = new AlertDialog.Builder(getActivity());
		diagBuilder.setCancelable(false);
		diagBuilder.setMessage(getResources().getString(R.string.feed_title_not_saved));

		diagBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				mTitleListener.onFeedTitleCancel();
				dialog.dismiss();
			}
		});

		diagBuilder.setNegativeButton(getResources().getString(R.string.no),  new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog noJoyAlert = diagBuilder.create();
		noJoyAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noJoyAlert.show();
	}
	@Override
	public void afterTextChanged(Editable s) 
	{
		/*Not implementing this one */
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
		/*Not implementing this one */	
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		int currentCount = s.length();
		// Remaining is 60 minus the length; 50 characters leave 10, shown in red, while 49 leave
		// 11, shown in the secondary colour.
		int remaing = MAX_CHARS - currentCount;
		if(currentCount > 4)
			errorMsg.setVisibility(View.GONE);
		if(remaing < 11)
			charCount.setTextColor(getResources().getColor(R.color.ys_red));
		else
			charCount.setTextColor(getResources().getColor(R.color.ys_secondary_text));
		charCount.setText(String.valueOf(remaing));
		
		// Builds the short name: strip all whitespace, upper-case each character, keep at most the
		// first eight; "My cool feed" becomes "MYCOOLFEED" and then "MYCOOLFE".
		String noSpaces = s.toString();
		noSpaces = noSpaces.replaceAll("\\s+","");
		char charArray[] = noSpaces.toCharArray();
		noSpaces = "";
		for(char c:charArray)
		{
			c = Character.toUpperCase(c);
			noSpaces += c;
		}
		String shortName = "";
		if(noSpaces.length() < 8)
			shortName = noSpaces;
		else
			shortName = noSpaces.substring(0, 8);

		// Written on every keystroke, so the item carries the short name even if the user later
		// cancels.
		this.feedItem.setShortName(shortName);
		
	}	
}
