/*
 * Fragment screen for editing a CreateFeedItem passed in its arguments under "feed". On resume it
 * fills the title, description, avatar, publish switch and audio player from that item, and hands
 * clicks on finish, cancel and other wired views to the host activity through
 * OnCreateFeedHubListener. While the item's audio is still processing, a background thread sends a
 * poll request every three seconds until a response clears the pending flag, and then the layout
 * is rebuilt. Once the audio is ready, a MediaPlayer is prepared asynchronously from a local file
 * path or a URL, and a second thread moves the seek bar while it plays. onActivityCreated must run
 * before onResume, because setLayout uses the views it looks up.
 */
package com.peldatro.hootloop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.priteno.ApiCipher;
import com.priteno.R;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateFeedHubFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Callbacks the host activity implements; the click and finish callbacks receive the
	 * fragment's current feed item, and onCreateFeedClick also receives the clicked view's id.
	 */
	public interface OnCreateFeedHubListener {
        public void onCreateFeedClick(int fromId, CreateFeedItem feedOut);
        public void onCreateFeedFinishClick(CreateFeedItem feedOut);
        public void onCreateFeedCancel();
    }
	
	/**
	 * Set in onAttach, and stays null when the host activity does not implement the interface.
	 */
	private OnCreateFeedHubListener mCreateFeedHubListener;
	
	private static final int PICK_IMAGE = 9899;
	private TextView titleField;
	private TextView shortNameField;
	private TextView descriptionField;
	private ImageView feedAvatarView;
	private String picturePath;
	private LinearLayout addFeedHeaderBtn;
	private ImageView pubSwitch;
	private ImageView infoBtn;
	
	/**
	 * Created in getPlayer, then released and set to null in onPause; the seek-bar thread stops
	 * looping once this is null.
	 */
	private MediaPlayer mPlayer;
	private SeekBar seekBar;
	private Thread playThread;
	private ImageView pButton;
	private View rootView;
	
	private static final int REQUIRED_SIZE = 400;
	
	private TextView avatarEdit;
	private ImageView audioEdit;
	
	/**
	 * Runs the loop from startPolling; it is interrupted on destroy and after a failed poll.
	 */
	private Thread pollThread;
	
	private LinearLayout audioView;
	private TextView audioMax;
	private TextView loadingAudio;

	private TextView finishBtn;
	private TextView cancelBtn;
	
	/**
	 * Decides where onPrepared reads the duration: true for URL sources, whose length comes from
	 * the feed item rather than the player.
	 */
	private Boolean remoteAudio = false;
	
	private Context context;
	private Resources resources;
	
	/**
	 * The item being edited; it is replaced by the "feed" argument in onResume, changed in place
	 * by polling and the publish switch, and handed to the listener.
	 */
	private CreateFeedItem feedIn = new CreateFeedItem();
	
	private Bundle b = new Bundle();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_create_feed_hub, container, false);
		rootView = v;
		
		return v;
	}
	
	/**
	 * Views are found through the activity, not rootView. Title, description and the add-header
	 * button get this click listener but have no case in onClick, so they reach onCreateFeedClick.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		
		titleField = (TextView) getActivity().findViewById(R.id.create_feed_hub_title);
		addFeedHeaderBtn = (LinearLayout) getActivity().findViewById(R.id.create_feed_hub_add_header_btn);
		addFeedHeaderBtn.setOnClickListener(this);
		titleField.setOnClickListener(this);
		
		descriptionField = (TextView) getActivity().findViewById(R.id.create_feed_hub_description);
		descriptionField.setOnClickListener(this);
		
		feedAvatarView = (ImageView) getActivity().findViewById(R.id.create_feed_hub_img_preview);
		
		pButton = (ImageView) getActivity().findViewById(R.id.create_feed_hub_play_btn);
		pButton.setOnClickListener(this);
		
		seekBar = (SeekBar) getActivity().findViewById(R.id.create_feed_hub_seekbar);
		
		avatarEdit = (TextView) getActivity().findViewById(R.id.create_feed_hub_avatar_edit);
		avatarEdit.setOnClickListener(this);
		
		audioEdit = (ImageView) getActivity().findViewById(R.id.create_feed_hub_audio_edit);
		audioEdit.setOnClickListener(this);
		
		finishBtn = (TextView) getActivity().findViewById(R.id.create_feed_hub_finished_btn);
		finishBtn.setOnClickListener(this);
		
		cancelBtn = (TextView) getActivity().findViewById(R.id.create_feed_hub_cancel_btn);
		cancelBtn.setOnClickListener(this);
		
		audioMax = (TextView) getActivity().findViewById(R.id.create_feed_hub_audio_length);
		loadingAudio = (TextView) getActivity().findViewById(R.id.create_feed_hub_loading_audio);
		audioView = (LinearLayout) getActivity().findViewById(R.id.create_feed_hub_player_wrapper);
		
		pubSwitch = (ImageView) getActivity().findViewById(R.id.create_feed_publish_switch);
		pubSwitch.setOnClickListener(this);
		
		infoBtn = (ImageView) getActivity().findViewById(R.id.create_feed_publish_info);
		infoBtn.setOnClickListener(this);
		
		context = getActivity();
		resources = getResources();
		
        super.onActivityCreated(savedInstanceState);
    }
	
	
	@Override
	public void onResume() {
		// Arguments are read again on every resume, so the screen is rebuilt from "feed" each
		// time; without that key the views keep what they showed.
		b = getArguments();
		
		if (b != null) {
			if (b.containsKey("feed")) {
				feedIn = (CreateFeedItem) b.getSerializable("feed");
				
				setLayout();
			}
		}
		
		super.onResume();
	}
	
	
	@Override
	public void onPause() {
		// Releasing frees the player while the fragment is hidden, and nulling it ends the
		// seek-bar thread's loop condition.
		if (mPlayer != null) {
			mPlayer.pause();
			mPlayer.release();
			mPlayer = null;
		}
		super.onPause();	
	}
	
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity is expected to implement the callback interface.
        try {
            // On ClassCastException only the stack trace is printed.
            this.mCreateFeedHubListener = (OnCreateFeedHubListener) activity;
            }
        catch (ClassCastException ce) {
        	ce.printStackTrace();
        	}
        }
	
	
	@Override
	public void onDestroy() {
		// Interrupting ends the poll loop during its sleep, and the application is asked to cancel
		// requests tagged "AUDIO_POLL" so none is left for this fragment.
		if (pollThread != null && pollThread.isAlive()) pollThread.interrupt();
		PritenoApplication.getInstance().cancelPendingRequests("AUDIO_POLL");
		super.onDestroy();	
	}
	
	
	/**
	 * Rebuilds the screen from feedIn and the arguments bundle b. It runs on resume, again when
	 * polling sees processing end, and after a poll fails.
	 */
	private void setLayout() {
		
		PritenoUtilities.dismissErrorText(getActivity());
		
		Boolean showOverlay = false;
		
		// showOverlay is false when the key is absent, which hides the uploading overlay.
		if (b.containsKey("showOverlay")) {
			showOverlay = b.getBoolean("showOverlay");
		}
		
		if (showOverlay) {
			rootView.findViewById(R.id.create_feed_uploading_overlay).setVisibility(View.VISIBLE);
			
			// The overlay label is the creating or updating string, then the feed_colon string and
			// the quoted title. Updating is used once the item has an id from setFeedId, and the
			// label is left unchanged when the title is empty.
			String action = resources.getString(R.string.creating);
			if (feedIn.isCreated()) {
				action = resources.getString(R.string.updating);
			}
			
			if (!feedIn.getTitle().equals("")) {
				TextView t = (TextView) rootView.findViewById(R.id.create_feed_uploading_text);
				t.setText(action + " " + resources.getString(R.string.feed_colon) + " \"" + feedIn.getTitle() + "\"");
			}
		} else {
			rootView.findViewById(R.id.create_feed_uploading_overlay).setVisibility(View.GONE);
		}
		
		if (feedIn.isPublished()) pubSwitch.setImageResource(R.drawable.switch_checked);
		else pubSwitch.setImageResource(R.drawable.switch_no);
		
		// Items not yet created on the server are marked as coming from this hub.
		if (!feedIn.isCreated()) feedIn.isFromHub(true);
		
		// An empty title or description leaves the field's existing text.
		if (!feedIn.getTitle().equals("")) titleField.setText(feedIn.getTitle());
		if (!feedIn.getDescription().equals("")) descriptionField.setText(feedIn.getDescription());
		
		if (!feedIn.getImage().equals("")) showAvatar(feedIn.getImage());
		else feedAvatarView.setImageDrawable(resources.getDrawable(R.drawable.ic_launcher));
		
		// The literal "null" counts as no audio, like the empty string: the add-header button
		// shows, and the player and the hint text are hidden.
		if (feedIn.getAudio().equals("null") || feedIn.getAudio().equals("")) {
			addFeedHeaderBtn.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.create_feed_hub_player_wrapper).setVisibility(View.GONE);
			rootView.findViewById(R.id.create_feed_hub_5sec_txt).setVisibility(View.GONE);
			} else {
				// During processing, finish is made unclickable and dimmed and polling starts;
				// finish is enabled again only in onPrepared.
				if (feedIn.isAudioProcessing()) {
					loadingAudio.setText(resources.getString(R.string.audio_processing));
					loadingAudio.setVisibility(View.VISIBLE);
					finishBtn.setClickable(false);
					finishBtn.setBackgroundColor(resources.getColor(R.color.ys_green_alpha));
					startPolling();
				} else {
					showPlayerUI();
				}
			}

		
	}
	
	
	private void showAvatar(String imgPath) {
		Glide.load(imgPath).centerCrop().into(feedAvatarView);
	}
	
	
	/**
	 * Each pass sleeps 3 s and then queues one request, repeating until a response sets feedIn's
	 * processing flag to false. An interrupt during the sleep ends the thread.
	 */
	private void startPolling() {
		pollThread = new Thread() {
			public void run() {
				while (feedIn.isAudioProcessing()) {
					try { Thread.sleep(3000); } catch (InterruptedException e) {return;}
					pollForAudio(feedIn.getFeedId());
				}
			}
		};
		pollThread.start();
	}
	
	
	private void pollForAudio(String feedId) {
		
		// The URL is the server base, then /api/v1/myfeeds/ and the feed id, then the query string
		// built by ApiCipher.
		String pollUrl = PritenoApplication.getServerUrl() 
				+ "/api/v1/myfeeds/" + feedId 
				+ ApiCipher.buildEncryptedAndEncodedQueryString();
		
		JsonObjectRequest audioCompleteReq = new JsonObjectRequest(Method.GET,
				pollUrl, null, 
				new Response.Listener<JSONObject>() {
	        

					@Override
					public void onResponse(JSONObject response) {
						try {
							// On success the flag is read from data.feed.has_audio_pending; once
							// it is false, pending polls are cancelled and setLayout shows the
							// player. A JSONException is ignored, so the loop simply polls again.
							Boolean success = response.getBoolean("success");
							if (success) {
								feedIn.isAudioProcessing(response.getJSONObject("data").getJSONObject("feed")
										.getBoolean("has_audio_pending"));
								if (!feedIn.isAudioProcessing()) {
									PritenoApplication.getInstance().cancelPendingRequests("AUDIO_POLL");
									setLayout();
								}
							} else {
								// When the server reports failure, its "info" text is shown, the
								// loop is interrupted, pending polls are cancelled and the layout
								// is rebuilt.
								PritenoUtilities.displayErrorText(getActivity(), response.getString("info"));
								if (pollThread != null && pollThread.isAlive()) pollThread.interrupt();
								PritenoApplication.getInstance().cancelPendingRequests("AUDIO_POLL");
								setLayout();
							}
						} catch (JSONException e) {
						}
						
					}
	        }, 
	        new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	// A network or HTTP error stops polling in the same way as a reported failure.
	        	if (pollThread != null && pollThread.isAlive()) pollThread.interrupt();
	        	PritenoApplication.getInstance().cancelPendingRequests("AUDIO_POLL");
				setLayout();
	        }
	        });
		
		PritenoApplication.getInstance().addToRequestQueue(audioCompleteReq, "AUDIO_POLL");
	}
	
	
	/**
	 * The add-header button is hidden because the item already has audio.
	 */
	private void showPlayerUI() {
		addFeedHeaderBtn.setVisibility(View.GONE);
		getPlayer(feedIn.getAudio());
	}
	
	
	/**
	 * Builds a new MediaPlayer for audMess, showing a loading message and disabling finish until
	 * onPrepared runs. Any exception while setting the data source returns early, leaving the
	 * loading text shown and finish disabled.
	 */
	private void getPlayer(String audMess) {
			
			audioView.setVisibility(View.GONE);
			loadingAudio.setText(resources.getString(R.string.loading_audio));
			loadingAudio.setVisibility(View.VISIBLE);
			finishBtn.setClickable(false);
			finishBtn.setBackgroundColor(resources.getColor(R.color.ys_green_alpha));
			mPlayer = new MediaPlayer();
			
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()				
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Resetting returns the player to its idle state; returning false makes
					// MediaPlayer also call the completion listener.
					mp.reset();
					return false;
				}
		    });
			
			try {
					// Any path without "http" is opened as a local file, and try-with-resources
					// closes the stream right after setDataSource.
					if (!audMess.contains("http") ) {	
						remoteAudio = false;
						mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		                try (FileInputStream fis = new FileInputStream(audMess)) {
		                	mPlayer.setDataSource(fis.getFD());
		                }
		              } else {
		            	  Uri audURI = Uri.parse(audMess);
		            	  remoteAudio = true;
		            	  mPlayer.setDataSource(context, audURI);
		              		}
								} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		} catch (SecurityException e) {
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
			                
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				
			    @Override
			    public void onPrepared(MediaPlayer player) {
			    	int durationInMs;
			    	// Remote audio uses the item's seconds times 1000, so 45 s gives a 45000 ms
			    	// seek-bar max; local files use the player's own duration. The label shows
			    	// whole seconds, so 45500 ms reads "45s".
			    	if (remoteAudio) {
			    		durationInMs = feedIn.getAudioDuration() * 1000;
			    	} else {
			    		durationInMs = player.getDuration();
			    	}
			    	seekBar.setMax(durationInMs);
			    	audioMax.setText(durationInMs / 1000 + "s");
			    	
			    	// A background thread moves the seek bar every 100 ms until the position
			    	// reaches the duration or mPlayer is null. An interrupt only prints and the
			    	// loop continues, while any other exception ends the loop.
			    	playThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								while (mPlayer != null && mPlayer.getCurrentPosition() < durationInMs) {
									seekBar.setProgress(mPlayer.getCurrentPosition());
									 try { Thread.sleep(100); } catch (InterruptedException e) {
											e.printStackTrace();
										}
						  	}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}		    		
					});
			    	
			    	playThread.start();
			    	pButton.setImageResource(R.drawable.replay);
			    	loadingAudio.setVisibility(View.GONE);
			    	audioView.setVisibility(View.VISIBLE);
			    	rootView.findViewById(R.id.create_feed_hub_5sec_txt).setVisibility(View.VISIBLE);
			    	finishBtn.setBackgroundColor(resources.getColor(R.color.ys_green));
			    	// Setting the listener again makes finish clickable after getPlayer disabled
			    	// it.
			    	finishBtn.setOnClickListener(CreateFeedHubFragment.this);
					pButton.setClickable(true);
					
			    }
			});
			
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
			    @Override
			    public void onCompletion(MediaPlayer mp) {			    	
			    	// Rewinds so that the next play starts from zero.
			    	mp.seekTo(0);
			    	seekBar.setProgress(0);
			    	pButton.setImageResource(R.drawable.replay);
			    }
			});
			
			mPlayer.setLooping(false);				
			// prepareAsync returns at once, so the play button stays unclickable until onPrepared
			// enables it.
			mPlayer.prepareAsync();
			
			pButton.setOnClickListener(this);
			pButton.setClickable(false);
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
			    @Override
			    public void onStopTrackingTouch(SeekBar seekBar) {}
			    @Override
			    public void onStartTrackingTouch(SeekBar seekBar) {}
			    @Override
			    public void onProgressChanged(SeekBar seekBar, int progress,
			        boolean fromUser) {
			    	
			      // Only user drags seek the player; setProgress from the progress thread arrives
			      // with fromUser false and does not call seekTo.
			      if (fromUser){
			    	  mPlayer.seekTo(progress);
			     
			       }
			    }
			});		 
		}
	
		
	private void playYak() {
		mPlayer.start();
		pButton.setImageResource(R.drawable.pause);
	}
	
	
	private void pauseYak() {
		mPlayer.pause();
		pButton.setImageResource(R.drawable.replay);
	}
	
	
	/**
	 * The player's state picks the action; the icon shows pause while playing and replay
	 * otherwise.
	 */
	private void playPause() {
		if (mPlayer.isPlaying()) {
			pauseYak();
		} else {
			playYak();
		}
	}
	
	
	private void showPublishDef() {
		String msg = getString(R.string.publish_feed_explain);
		String title = getString(R.string.publish_feed_diag_title);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
				.setMessage(msg).setCancelable(true).setIcon(R.drawable.ic_launcher)
				
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

		AlertDialog publishDialog = builder.create();

		publishDialog.show();
	}
	
	
	/**
	 * Flips the published flag on feedIn and shows it on the switch; the change reaches the host
	 * only when finish passes feedIn on.
	 */
	private void setPublished() {
		feedIn.isPublished(!feedIn.isPublished());
		if (feedIn.isPublished()) pubSwitch.setImageResource(R.drawable.switch_checked);
		else pubSwitch.setImageResource(R.drawable.switch_no);
	}
	
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.create_feed_hub_play_btn: playPause();
		break;
		
		case R.id.create_feed_publish_info: showPublishDef();
		break;
		
		case R.id.create_feed_publish_switch: setPublished();
		break;
		
		// The progress bar is shown before feedIn goes to the host; if showing it fails, only the
		// stack trace is printed.
		case R.id.create_feed_hub_finished_btn:
											try {
												ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.create_feed_hub_progress_bar);
												pb.setVisibility(View.VISIBLE);
											} catch (Exception e) {
												
												e.printStackTrace();
											}
											mCreateFeedHubListener.onCreateFeedFinishClick(feedIn);
		break;
			
		case R.id.create_feed_hub_cancel_btn: 
											mCreateFeedHubListener.onCreateFeedCancel();
		break;
			
		default: mCreateFeedHubListener.onCreateFeedClick(v.getId(), feedIn);
		break;
		}
		
		
	}

}
