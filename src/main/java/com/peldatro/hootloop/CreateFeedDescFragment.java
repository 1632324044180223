/*
 * Edits the description of a CreateFeedItem passed under the "feed" argument and returns it
 * through OnFeedDescriptionListener. A live counter shows how many of MAX_CHARS characters remain
 * and turns red near the limit. Add requires at least 10 characters and otherwise shows an error
 * that further typing clears. Cancel compares the typed text with the item's stored description
 * and asks before discarding a difference. Typed text is saved under "user_text" and, on
 * recreation, replaces the text taken from the argument.
 */
package com.peldatro.hootloop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.priteno.R;

public class CreateFeedDescFragment extends Fragment implements View.OnClickListener, TextWatcher {

    private EditText descInput;
    private TextView cancelBtn, addBtn, charCount, feedTitle, errorMsg;

    /**
     * Drives only the remaining-character counter in onTextChanged.
     */
    private final int MAX_CHARS = 280;

    private CreateFeedItem feedItem = new CreateFeedItem();

    private OnFeedDescriptionListener mDescListener;

    public interface OnFeedDescriptionListener
    {
        public void onFeedDescAdded(CreateFeedItem feedItem);
        public void onFeedDescCancel();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_create_feed_desc, container, false);

        //get ui
        addBtn = (TextView) v.findViewById(R.id.feed_desc_btn_add);
        addBtn.setOnClickListener(this);

        cancelBtn = (TextView) v.findViewById(R.id.feed_desc_btn_cancel);
        cancelBtn.setOnClickListener(this);

        descInput = (EditText) v.findViewById(R.id.feed_desc_editable);
        // The watcher is attached before any setText below, so loading a saved description also
        // updates the counter.
        descInput.addTextChangedListener(this);

        // errorMsg and charCount are looked up before the text is set, because setText fires
        // onTextChanged, which uses both.
        errorMsg = (TextView) v.findViewById(R.id.feed_desc_error);
        feedTitle = (TextView) v.findViewById(R.id.feed_desc_title);
        charCount = (TextView) v.findViewById(R.id.feed_desc_char_count);

        Bundle b = getArguments();
        if (b != null)
        {
            if (b.containsKey("feed"))
            {
                this.feedItem = (CreateFeedItem) b.getSerializable("feed");
                this.feedTitle.setText(feedItem.getTitle());
                if(feedItem.getDescription()!=null && !feedItem.getDescription().equals("")){
                    this.descInput.setText(feedItem.getDescription());
                }
                // Items already created or coming from the hub relabel the add button as an
                // update.
                if(feedItem.isCreated() || feedItem.isFromHub()) this.addBtn.setText(getResources().getString(R.string.update));
            }
        }

        if(savedInstanceState != null) {
            if(savedInstanceState!=null) {
                if(savedInstanceState.containsKey("user_text")) {
                    String storedDesc = savedInstanceState.getString("user_text");
                    // Restoring the text also fires the watcher, so the counter and error state
                    // follow the restored text.
                    this.descInput.setText(storedDesc);
                }
            }
        }

        return v;
    }

    public void onAttach(Activity activity) {
        try {
            // If the activity does not implement the interface, the cast failure is only printed
            // and the listener stays null.
            mDescListener = (OnFeedDescriptionListener) activity;
        } catch (ClassCastException ce) {
            ce.printStackTrace();
        }
        super.onAttach(activity);
    }

    public void onSaveInstanceState(Bundle savedInstanceState){
        //save description text
        String userText = this.descInput.getText().toString();
        // Only non-empty text is saved, so an empty field falls back to the argument's description
        // on recreation.
        if(userText != null && userText.length() > 0){
            savedInstanceState.putString("user_text", userText);
        }
    }

    public void onClick(View v)
    {

        switch(v.getId())
        {
            case R.id.feed_desc_btn_add:
                this.checkDesc();
                break;
            case R.id.feed_desc_btn_cancel:
                this.checkForChange();
                break;
        }
    }

    private void checkForChange(){
        String existingDesc = this.feedItem.getDescription();
        String currentDesc = this.descInput.getText().toString();

        // Any difference counts as a change, including deleting a saved description down to an
        // empty field.
        if(!existingDesc.equals(currentDesc)) showWarning();
        else mDescListener.onFeedDescCancel();
    }

    private void showWarning()
    {
        AlertDialog.Builder diagBuilder = new AlertDialog.Builder(getActivity());
        diagBuilder.setCancelable(false);
        diagBuilder.setMessage(getResources().getString(R.string.feed_desc_not_saved));
        diagBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mDescListener.onFeedDescCancel();
                dialog.dismiss();
            }
        });

        diagBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog noJoyAlert = diagBuilder.create();
        noJoyAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noJoyAlert.show();
    }

    private void checkDesc(){
        // The minimum is 10 characters: 9 shows the error and keeps the fragment open, 10 is
        // accepted.
        if(this.descInput.getText().toString().length()<10)//set error here
        {
            errorMsg.setVisibility(View.VISIBLE);
        }
        else//call back to activity
        {
            //hide keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the callback so it does not stay open over whatever
            // the host shows next.
            imm.hideSoftInputFromWindow(descInput.getWindowToken(), 0);

            feedItem.setDescription(descInput.getText().toString());
            mDescListener.onFeedDescAdded(feedItem);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Example: 275 characters leave 5, which turns the counter red. Red starts at 10
        // remaining, i.e. 270 characters, and 269 characters leave 11, which uses the normal
        // color.
        int charsRemaining = 0, currentCount = s.length();
        charsRemaining = this.MAX_CHARS - currentCount;

        // More than 9 characters matches the 10-character minimum in checkDesc, so the error hides
        // as soon as the text would be accepted.
        if(currentCount > 9) errorMsg.setVisibility(View.GONE);

        if(charsRemaining < 11) this.charCount.setTextColor(getResources().getColor(R.color.ys_red));
        else this.charCount.setTextColor(getResources().getColor(R.color.ys_secondary_text));

        charCount.setText(String.valueOf(charsRemaining));
    }
}
