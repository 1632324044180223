/*
 * Hosts the audio-recording screen of the feed flow by placing a RecordFragment into the
 * activity's rec_holder view, seeded with a maximum duration and any earlier audio. onCreate
 * builds the recorder's arguments, preferring a recording kept in saved instance state over the
 * feed item's own audio, and onSaveInstanceState writes the recorder's file back under the keys
 * onCreate reads. The add and cancel buttons, wired in onResume, act only while the recorder is
 * stopped, paused in playback or not yet recording. Cancel asks for confirmation when the recorded
 * file differs from the feed item's audio.
 */
package com.peldatro.hootloop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.priteno.R;
import com.priteno.RecordFragment;
import com.priteno.ui.YSRecordButtonState;

public class CreateFeedRecordFragment extends Fragment
{
	/**
	 * Replaced in onCreate by the fragment's arguments, so it can become null there.
	 */
	private Bundle bundle = new Bundle();
	// Max track length
	private static final int RECORD_MAX = 5000;
	private RecordFragment recFrag;
	private TextView cancelButton;
	private TextView addBtn;
	/**
	 * Default item, replaced in onCreate when the arguments carry a "feed" entry.
	 */
	private CreateFeedItem feedItem = new CreateFeedItem();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_create_feed_record, container, false);
        addBtn = (TextView)view.findViewById(R.id.feed_rcrd_btn_add);
        cancelButton = (TextView)view.findViewById(R.id.feed_rcrd_btn_cancel);
        // onCreate runs before this method, so feedItem already reflects the "feed" argument; a
        // created or hub feed gets the update label.
        if(feedItem.isCreated()||feedItem.isFromHub())
        {
        	addBtn.setText(getResources().getString(R.string.update));
        }
        
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		//Attach the fragment that contains UI that allows user to record audio. The maximum duration
		//and any existing audio are passed along to the record fragment 
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft;
		ft = fm.beginTransaction();
		//Use the feed passed in the arguments, if there is one
		bundle = getArguments();
		if (bundle != null && bundle.containsKey("feed"))
			feedItem = (CreateFeedItem)bundle.getSerializable("feed");
		
		recFrag = new RecordFragment();
		
		Bundle args = new Bundle();
		args.putInt("max_duration", RECORD_MAX);
		
		// Saved state wins over the feed item's audio, so a recording made before the fragment was
		// recreated is restored rather than the stored audio.
		if(savedInstanceState != null && savedInstanceState.containsKey("user_rec"))
		{
			args.putString("existing_audio", savedInstanceState.getString("user_rec"));
			if(savedInstanceState.containsKey("audio_duration"))
			{
				args.putInt("audio_length", savedInstanceState.getInt("audio_duration"));
			}
		}
		else if(!feedItem.getAudio().equals("") && !feedItem.getAudio().equals("null"))
		{
			args.putString("existing_audio", feedItem.getAudio());
			// Only remote audio gets a known length: for an "http..." address the feed item's
			// duration is passed as "audio_length", while a local path is passed without one.
			if(feedItem.getAudio().substring(0,4).equals("http"))
			{
				args.putInt("audio_length",feedItem.getAudioDuration());
			}
		}
		recFrag.setArguments(args);

		// Uses the activity's fragment manager, so the recorder replaces whatever the activity
		// holds in rec_holder.
		ft.replace(R.id.rec_holder, recFrag);
		ft.commit();
		super.onCreate(savedInstanceState);
	}

	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Null or empty means nothing was recorded, and no keys are written.
		String userRec = recFrag.finalFile;
		if(userRec != null && userRec.length() > 0)
		{
			// save the user's recording
			savedInstanceState.putString("user_rec", userRec);
			if(userRec.substring(0,4).equals("http"))
			{
				// The duration comes from the feed item, not the recorder, and only for http
				// audio, matching what onCreate passes on.
				savedInstanceState.putInt("audio_duration",feedItem.getAudioDuration());
			}
		}
	}

	@Override
	public void onResume()
	{
		cancelButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	//Only callback if the state is actually ready for an action to be performed
            	if(recFrag.recordingState == YSRecordButtonState.YSRecordButtonStoppedRecording||
            			recFrag.recordingState == YSRecordButtonState.YSRecordButtonPausedPlaying||
            			recFrag.recordingState == YSRecordButtonState.YSRecordButtonNotYetRecording)
            		checkChange();
            }
        });
        
        addBtn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	//Only callback if the state is actually ready for an action to be performed
            	if(recFrag.recordingState == YSRecordButtonState.YSRecordButtonStoppedRecording||
            			recFrag.recordingState == YSRecordButtonState.YSRecordButtonPausedPlaying||
            			recFrag.recordingState == YSRecordButtonState.YSRecordButtonNotYetRecording)
            		recFrag.mAudioAddListener.onAudioAdded(recFrag.finalFile);
            }
        });
		
		super.onResume();
	}
	
	private void checkChange()
	{
		// A null file or one equal to the feed's audio cancels at once; for example feed audio "a"
		// with finalFile "b" brings up the warning.
		if(recFrag.finalFile != null && !recFrag.finalFile.equals(feedItem.getAudio()))
			showWarning();
		else
			recFrag.mAudioAddListener.onAudioCancel();
	}
	
	private void showWarning()
	{
		// Non-cancelable, so the user must choose: yes cancels through the recorder's listener, no
		// only closes the dialog and keeps the recording.
		AlertDialog.Builder diagBuilder = new AlertDialog.Builder(getActivity());
		diagBuilder.setCancelable(false);
		diagBuilder.setMessage(getResources().getString(R.string.audio_not_saved));

		diagBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				recFrag.mAudioAddListener.onAudioCancel();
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
	
}
