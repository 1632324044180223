/*
 * Shows a draft yak (subject, feed title and avatar, optional audio with a play and seek control,
 * optional text) from the YakItem in the fragment arguments, and passes removal, editing, finish,
 * discard and scheduling requests to the host activity through OnYakHubListener. onAttach binds
 * the listener and onCreateView takes the arguments. onActivityCreated looks up the views, and
 * onResume redraws them all through setLayout. Scheduling runs as a chain: date dialog, then time
 * dialog, then consent dialog, then onYakSchedule. "Send now" fills the same shared date and time
 * fields from the clock instead.
 */
package com.peldatro.hootloop;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.priteno.R;

import java.io.FileInputStream;
import java.io.IOException;

public class YakHubFragment extends Fragment implements OnClickListener{
	
	/**
	 * Replaced in onCreateView by getArguments(), which can return null; onResume checks for that
	 * before drawing.
	 */
	private Bundle b = new Bundle();
	/**
	 * All of these are found through the activity's view tree, not through this fragment's own
	 * view.
	 */
	private RelativeLayout addAudioBtn,addTextBtn, textDisplayView,discardBtn,finishBtn,sendNowBtn,scheduleBtn;
	private LinearLayout audioPlayerView;
	private MediaPlayer mPlayer;
	private TextView subjectView, yakTextView, feedTitleView,audioProcessingView;
	private ImageView subjectEditBtn,avatarView;
	private InputMethodManager imm;
	private YakItem yakIn;
	private SeekBar seekBar;
	private ImageButton pButton;
	/**
	 * Set in onPrepared, either from the stored duration string or from the player; it is also
	 * used as the seek bar's maximum.
	 */
	private Integer durationInMs;
	private Thread playThread;
	private OnYakHubListener yakHubListener;
	private Dialog dateDialog, timeDialog;
	private DatePicker datePicker;
	private TimePicker timePicker;
	/**
	 * Shared by the picker callbacks, the consent dialog and sendNow; month is 1-based and hour
	 * runs 0–23 when they reach onYakSchedule.
	 */
	private int month, year,day,hour, minute;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_yakhub, container, false);
        b = getArguments();
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Each id must exist in the activity's hierarchy; a missing one gives null, and the
		// listener calls below then throw.
		addAudioBtn = (RelativeLayout) getActivity().findViewById(R.id.yak_add_audio);
		addTextBtn = (RelativeLayout) getActivity().findViewById(R.id.yak_add_text);
		subjectView = (TextView) getActivity().findViewById(R.id.yak_subject);
		feedTitleView = (TextView) getActivity().findViewById(R.id.yak_feed_title);
		avatarView = (ImageView) getActivity().findViewById(R.id.yak_feed_avatar);
		audioPlayerView = (LinearLayout) getActivity().findViewById(R.id.yak_player_wrapper);
		audioProcessingView = (TextView) getActivity().findViewById(R.id.yak_audio_processing);
		textDisplayView = (RelativeLayout) getActivity().findViewById(R.id.yak_text_display_wrapper);
		yakTextView = (TextView) getActivity().findViewById(R.id.yak_text_view);
		scheduleBtn = (RelativeLayout) getActivity().findViewById(R.id.yak_schedule);
		subjectEditBtn = (ImageView) getActivity().findViewById(R.id.yak_subject_delete);
		// Only these views and discard get listeners here; schedule, finish and send-now get
		// theirs in setLayout once the yak is created, and the play and delete buttons get theirs
		// when their content is shown.
		addTextBtn.setOnClickListener(this);
		yakTextView.setOnClickListener(this);
		subjectView.setOnClickListener(this);
		subjectEditBtn.setOnClickListener(this);
		addAudioBtn.setOnClickListener(this);
		imm = (InputMethodManager) getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		seekBar = (SeekBar) getActivity().findViewById(R.id.yak_seekbar);
		pButton = (ImageButton) getActivity().findViewById(R.id.yak_play_btn);
		discardBtn = (RelativeLayout) getActivity().findViewById(R.id.yak_discard);
		finishBtn = (RelativeLayout) getActivity().findViewById(R.id.yak_finish_layout);
		sendNowBtn = (RelativeLayout) getActivity().findViewById(R.id.yak_send_now_layout);
		discardBtn.setOnClickListener(this);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		// Without arguments there is no draft to show, so the yak activity is launched instead of
		// drawing.
		if (b!=null) {
			setLayout(b);
		} else {
			Intent i = new Intent(getActivity(),YakActivity.class);
			startActivity(i);
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Releasing here frees the player whenever the hub leaves the foreground; the next
		// onResume builds a new one through setLayout if the yak still has audio.
		super.onPause();
		if (mPlayer != null) {
			mPlayer.release();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement the interface, or attaching fails with a ClassCastException
			// that names the activity.
			yakHubListener = (OnYakHubListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+" must implement OnYakHubListener");
		}
	}
	
	/**
	 * onYakSchedule receives the year, a 1-based month, the day, an hour from 0 to 23 and the
	 * minute; onAudioRemoved's flag tells the host whether the user asked for the removal (true)
	 * or it is automatic after an audio error (false).
	 */
	public interface OnYakHubListener{
		public void onSubjectRemoved();
		public void onTextClick();
		public void onTextRemoved();
		public void onAudioClick();
		public void onAudioRemoved(boolean showConsent);
		public void onYakHubFinish();
		public void onYakSchedule(int y, int m, int d, int h, int min);
		public void onYakHubDiscard(YakItem y);
		public void onYakScheduleCanceled();
	}
	
	private void setLayout(Bundle b) {
		// Hides the keyboard against this fragment's window before the views are redrawn.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		
		// A missing "showOverlay" key reads as false, so the overlay is hidden.
		if (b.getBoolean("showOverlay")) {
			getActivity().findViewById(R.id.yak_uploading_overlay).setVisibility(View.VISIBLE);
		} else {
			getActivity().findViewById(R.id.yak_uploading_overlay).setVisibility(View.GONE);
		}
		// The bundle must carry a serialized YakItem under "yak"; every branch below reads from
		// it.
		yakIn = (YakItem) b.getSerializable("yak");
		if (yakIn.hasSubject()) {
			subjectView.setText(yakIn.getSubject());
			subjectView.setTextColor(getResources().getColor(R.color.ys_primary_text));
			subjectEditBtn.setVisibility(View.VISIBLE);
		}
		
		// The literal string "null" marks an absent avatar or title, as in YakItem's has-checks.
		if (!yakIn.getFeedAvatar().equals("null")) {
			showAvatar(yakIn.getFeedAvatar());
		}
		
		if (!yakIn.getFeedTitle().equals("null")){
			feedTitleView.setText(yakIn.getFeedTitle());
		}
		
		// Audio has three states: an error state, which shows a toast and asks the host to drop
		// the audio without a consent prompt; a processing state, which shows a placeholder; and a
		// ready state, which builds the player and wires the delete button.
		if (yakIn.hasAudio()) {
			if (yakIn.hasAudioError()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.audio_err_rcrd_again), Toast.LENGTH_LONG).show();
				yakHubListener.onAudioRemoved(false);
			} else if (yakIn.isAudioProcessing()) {
				addAudioBtn.setVisibility(View.GONE);
				audioProcessingView.setVisibility(View.VISIBLE);
			} else {
				addAudioBtn.setVisibility(View.GONE);
				audioPlayerView.setVisibility(View.VISIBLE);
				getPlayer(yakIn.getAudio());
				ImageView audioEditBtn = (ImageView) getActivity().findViewById(R.id.yak_audio_delete);
				audioEditBtn.setOnClickListener(this);
			}
		}
		
		if (yakIn.hasText()) {
			addTextBtn.setVisibility(View.GONE);
			textDisplayView.setVisibility(View.VISIBLE);
			yakTextView = (TextView) getActivity().findViewById(R.id.yak_text_view);
			yakTextView.setText(yakIn.getText());
			ImageView textEditBtn = (ImageView) getActivity().findViewById(R.id.yak_text_delete);
			textEditBtn.setOnClickListener(this);
		}
		
		// A start time that PritenoUtilities reports as past is cleared in both raw and display
		// form, with a toast. If that check throws, the error is only logged and the time stays.
		if (yakIn.hasStartAt()) {
			try {
				if (PritenoUtilities.isTimeInPast(getActivity(), yakIn.getStartAt(), 180000)) {
					Toast.makeText(getActivity(), getResources().getString(R.string.sched_time_passed), Toast.LENGTH_LONG).show();
					yakIn.setStartAt("");
					yakIn.setStartAtForUI("");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}												
		}
		
		// created is set by setPackageId or isCreated(Boolean); until then these three buttons
		// keep their layout background and have no listener, so tapping them does nothing.
		if (yakIn.isCreated()) {
			// Removing the background drawable first lets the solid colour set on the next line
			// take its place.
			scheduleBtn.setBackgroundResource(0);
			scheduleBtn.setBackgroundColor(getResources().getColor(R.color.ys_blue));
			scheduleBtn.setOnClickListener(this);
			finishBtn.setBackgroundResource(0);
			finishBtn.setBackgroundColor(getResources().getColor(R.color.ys_blue));
			finishBtn.setOnClickListener(this);
			sendNowBtn.setBackgroundResource(0);
			sendNowBtn.setBackgroundColor(getResources().getColor(R.color.ys_green));
			sendNowBtn.setOnClickListener(this);
		}
	}
	
	private void showAvatar(String imgPath) {
		// Loads the image at the given path into the avatar view, cropped to a circle.
		Glide.load(imgPath).circleCrop().into(avatarView);
	}
	
	/**
	 * The source depends on whether a duration is stored. Without one, the value is a local file
	 * path opened as a file descriptor; with one, it is parsed as a URI. Preparation is
	 * asynchronous, so playback waits for onPrepared.
	 */
	private void getPlayer(String audMess) {
		mPlayer = new MediaPlayer();
		
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

		    @Override
		    public boolean onError(MediaPlayer mp, int what, int extra) {
		        // The MediaPlayer has moved to the Error state, must be reset!
		        mp.reset();
		        // Returning false makes MediaPlayer also call the completion listener, which
		        // rewinds and resets the controls.
		        return false;
		    }
		});
		
			try {
				
					
					if (!yakIn.audioDurationIsSet()) {
						mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						FileInputStream fis = new FileInputStream(audMess);
						try {
							mPlayer.setDataSource(fis.getFD());
						} finally {
							// setDataSource(FileDescriptor) may have its descriptor closed as soon
							// as it returns, so the stream is closed right away.
							fis.close();
						}
					} else {
						Uri audURI = Uri.parse(audMess);
						mPlayer.setDataSource(getActivity(),audURI);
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
		
		
		mPlayer.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (yakIn.audioDurationIsSet()) {
					// The stored duration must be decimal milliseconds; for example, "42500" gives
					// a seek maximum of 42500 and, through integer division, the label "42s".
					durationInMs = Integer.valueOf(yakIn.getAudioDuration());
				} else {
					durationInMs = mp.getDuration();
				}
				
				TextView audioMax = (TextView) getActivity().findViewById(R.id.yak_audio_length);
				seekBar.setMax(durationInMs);
				audioMax.setText((durationInMs/1000)+"s");
				// A new polling thread starts each time this player prepares, and it moves the
				// seek bar with the playback position.
				playThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Polls every 100 ms while the hub is resumed, so a replay after the end
							// moves the seek bar too. Any exception from the player, for example
							// after release, ends the thread through the outer catch.
							while ((mPlayer!= null) && isResumed()) {
								seekBar.setProgress(mPlayer.getCurrentPosition());
			            	    
			            	    try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
			            	   
			                }		
							
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				playThread.start();
				// The button is enabled only now, because starting the player before it is
				// prepared would fail.
				pButton.setImageResource(R.drawable.replay);
				pButton.setClickable(true);
			}
		});
		
		mPlayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Rewinds the player so that the next tap on play starts from the beginning.
				mp.seekTo(0);
				seekBar.setProgress(0);
				pButton.setImageResource(R.drawable.replay);
			}
		});
		
		
		mPlayer.setLooping(false);
		mPlayer.prepareAsync();
		pButton.setOnClickListener(this);
		// Kept unclickable until onPrepared turns it back on.
		pButton.setClickable(false);
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; progress set by the polling thread arrives with fromUser
				// false, so it does not seek back into the player.
				if (fromUser) {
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
	 * Toggles on the player's own state, so the icon follows isPlaying rather than a separate
	 * flag.
	 */
	private void playPause() {
		if (mPlayer.isPlaying()) {
			pauseYak();
		} else {
			playYak();
		}
	}
	
	/**
	 * Pre-fills the dialog with the current subject when there is one; otherwise the dialog gets
	 * no arguments.
	 */
	public void showDialog(YakItem y) {
		FragmentManager fManage = getActivity().getSupportFragmentManager();
		YakSubjectDialogFragment sub = new YakSubjectDialogFragment();
		if (y.hasSubject()) {
			Bundle b = new Bundle();
			b.putString("subject", y.getSubject());
			sub.setArguments(b);
		}
        sub.show(fManage,"fragment_subject_dialog");
	}
	
	/**
	 * One listener serves every wired view, dispatching on id; both the add-text button and the
	 * text itself open the text editor, and the audio delete button passes true to ask for
	 * consent.
	 */
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		
		switch (vId) {
		case R.id.yak_subject_delete:
			yakHubListener.onSubjectRemoved();
			break;
		case R.id.yak_subject:
			showDialog(yakIn);
			break;
			
		case R.id.yak_add_audio:
			yakHubListener.onAudioClick();
			break;
			
		case R.id.yak_play_btn:
			playPause();
			break;
			
		case R.id.yak_audio_delete:
			yakHubListener.onAudioRemoved(true);
			
			break;
			
		case R.id.yak_add_text:
			yakHubListener.onTextClick();
			break;
			
		case R.id.yak_text_delete:
			yakHubListener.onTextRemoved();
			break;
			
		case R.id.yak_text_view:
			yakHubListener.onTextClick();
			break;
			
		case R.id.yak_finish_layout:
			yakHubListener.onYakHubFinish();
			break;
			
		case R.id.yak_schedule:
			getStartFromPickers();
			break;	
			
		case R.id.yak_send_now_layout:
			sendNowConfirmation();
			break;
			
		case R.id.yak_discard:
			yakHubListener.onYakHubDiscard(yakIn);
			break;
			
		default:
			break;
		}
	}
	
	
	/**
	 * Not cancelable: "yes" schedules at the current time through sendNow, and "no" closes the
	 * dialog with no other effect.
	 */
	private void sendNowConfirmation() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setMessage(getResources().getString(R.string.confirm_send_now));
		builder.setPositiveButton(getResources().getString(R.string.yes), new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendNow();
			}
		});
				
		builder.setNegativeButton(getResources().getString(R.string.no), null);
					
		AlertDialog alert = builder.create();
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
		
	}
	
	/**
	 * First step of scheduling. On API 11 and later the minimum date is set just below the current
	 * time, so earlier days cannot be picked; on older devices any date is allowed.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void getStartFromPickers() {
		 //prepare the dialog
			 dateDialog = new Dialog(getActivity());
		     dateDialog.setContentView(R.layout.dialog_datepicker);
		     dateDialog.setTitle(getResources().getString(R.string.date_dialog_title));
		     dateDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
		    	 
		     });
		     //get handle to the DatePicker from dialog_datepicker.xml
		     datePicker = (DatePicker) dateDialog.findViewById(R.id.datepicker_pub);
		     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		    	 datePicker.setMinDate(System.currentTimeMillis()-1000);
		    	 datePicker.setCalendarViewShown(false);
		     }
		     

		     //set up the Set button
		     Button set = (Button) dateDialog.findViewById(R.id.btnSet);
		     set.setOnClickListener(new View.OnClickListener() {

		         public void onClick(View view) {
		            //clear focus on date picker
		            datePicker.clearFocus();

		            //because months are zero-based, we will add one to them.
		            month = datePicker.getMonth() + 1;
		            day = datePicker.getDayOfMonth();
		            year = datePicker.getYear();
		            
		            dateDialog.dismiss();
		            
		            // Moves on to the time step only after the date fields are stored.
		            getTimeFromPicker();
		         }
		     });
		     //set up the Cancel button
		     Button cancel = (Button) dateDialog.findViewById(R.id.btnCancel);
		     cancel.setOnClickListener(new View.OnClickListener() {

		         public void onClick(View v) {
		             dateDialog.dismiss();
		         }
		     });

		     //now that the dialog is set up, show it
		     dateDialog.show();
		
	}
	
	/**
	 * Second step: a 12-hour picker. Back closes this dialog and rebuilds the date dialog from
	 * scratch, and Set stores the hour (0–23) and the minute, then asks for consent.
	 */
	private void getTimeFromPicker() {
		timeDialog = new Dialog(getActivity());
	     timeDialog.setContentView(R.layout.dialog_timepicker);
	     timeDialog.setTitle(getResources().getString(R.string.time_dialog_title));
	     timeDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				} 
	    	 
	     });
	     timeDialog.show();
	     
	     timePicker = (TimePicker) timeDialog.findViewById(R.id.timepicker_pub);
	     timePicker.setIs24HourView(false);
	     Button goBack = (Button) timeDialog.findViewById(R.id.btnTPickerBack);
	     goBack.setOnClickListener(new View.OnClickListener() {
	    	 public void onClick(View v) {
	    		 timeDialog.dismiss();
	    		 getStartFromPickers();
	    	 }
	     });
	     
	     //set up the Set button
	     Button setTime = (Button) timeDialog.findViewById(R.id.btnSetTime);
	     setTime.setOnClickListener(new View.OnClickListener() {

	         public void onClick(View view) {

	            //clear focus on time picker
	            timePicker.clearFocus();

	            hour = timePicker.getCurrentHour();
	            minute = timePicker.getCurrentMinute();
	            // The display string is stored on the draft before consent, so it stays there even
	            // if the user answers "no".
	            yakIn.setStartAtForUI(getDisplayTime(month, day, year, hour, minute));
	            timeDialog.dismiss();
	            showScheduleConsent(yakIn.getStartAtForUI());  
	         }
	     });
	     timeDialog.show();
	}
	
	/**
	 * Only "yes" reports the schedule, using the fields from both pickers; "no" just closes the
	 * dialog.
	 */
	private void showScheduleConsent(String startTimeForUi){
		String consentMsg = getResources().getString(R.string.scheduled_consent)+" "+ startTimeForUi+
        		"\n\n"+getResources().getString(R.string.like_to_sched);

		AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
		aBuilder.setCancelable(false);
		aBuilder.setMessage(consentMsg);
		aBuilder.setPositiveButton(getResources().getString(R.string.yes), new AlertDialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();		
				yakHubListener.onYakSchedule(year, month, day, hour, minute);
			}
		});
		
		aBuilder.setNegativeButton(getResources().getString(R.string.no), null);
		
		AlertDialog alert = aBuilder.create();
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
	}
	
	/**
	 * Formats the date as month/day/year, then the localized "at" string, then a 12-hour time with
	 * AM or PM.
	 */
	private String getDisplayTime(int month, int day, int year, int hour, int minute) {
		String displayTime ="";
		String meridian ="AM";
		
		displayTime = displayTime+month+"/"+day+"/"+year+" "+getResources().getString(R.string.at)+" ";
		// Worked cases: hour 0 gives 12 AM, hour 9 gives 9 AM, hour 12 gives 12 PM and hour 15
		// gives 3 PM; minute 5 is padded to "05", so 15 and 5 give "3:05 PM".
		int convertHr = 0;
		
		if (hour > 12) {
			convertHr = hour - 12;
			meridian = "PM";
		}
		
		if (hour == 12) {
			meridian = "PM";
			convertHr = hour; 
		}
		
		if (hour == 0) {
			convertHr = 12;
			meridian = "AM";
		}
		
		if (hour < 12 && hour != 0) {
			convertHr = hour;
		}
		
		displayTime = displayTime+convertHr+":"+String.format("%02d", minute)+" "+meridian;
		return displayTime;
	}
	
	private void sendNow() {
		// Time.month is zero-based, so one is added to match the picker's 1-based month before the
		// same callback used by scheduling is called.
		Time now = new Time(Time.getCurrentTimezone());                    
        now.setToNow(); 
        month = now.month+1;
        year = now.year;
        day = now.monthDay;
        hour = now.hour;
        minute = now.minute;
        yakHubListener.onYakSchedule(year,month,day,hour,minute);
	}
	
	
}
