/*
 * Records a clip with MediaRecorder into the cache directory and plays it back with MediaPlayer,
 * driving a YSRecordButtonView through the states held in recordingState. onClick dispatches on
 * that state. startRecording, stopRecording, startPlaying and pausePlaying move between states,
 * and updateViews redraws the button, the hint and the extra buttons after each change. While
 * recording or playing, ticker reposts itself on the Handler every 100 ms. The player is prepared
 * asynchronously, so a play request made too early is held in playWhenPrepared and carried out by
 * the prepared listener.
 */
package com.priteno;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.priteno.ui.YSRecordButtonState;
import com.priteno.ui.YSRecordButtonView;

import java.io.File;

/**
 * The recorder. Its one button records (up to the "max_duration" argument, in ms), stops, plays
 * the take back and pauses, in turn; "Record again" starts a new take. An "existing_audio"
 * argument (a local path or a URL; "audio_length" its length in seconds) is the take to start
 * with. "Delete" drops the take: finalFile becomes "", which tells the host to remove its audio.
 * The fragment that holds it reads finalFile and recordingState and reports to mAudioAddListener,
 * the host activity.
 */
public class RecordFragment extends Fragment implements View.OnClickListener {

	public interface OnAudioAddedListener {
		/** audioPath is the take to keep, null where there is none. */
		public void onAudioAdded(String audioPath);
		public void onAudioCancel();
	}

	/**
	 * 45000 ms, that is 45 seconds.
	 */
	private static final int DEFAULT_MAX_DURATION = 45000;
	/**
	 * Ticker period in ms.
	 */
	private static final int TICK = 100;

	public OnAudioAddedListener mAudioAddListener;
	/** The current take: the existing audio until a new recording has ended, "" once deleted. */
	public String finalFile;
	public YSRecordButtonState recordingState = YSRecordButtonState.YSRecordButtonNotYetRecording;

	private int maxDuration = DEFAULT_MAX_DURATION;
	/**
	 * Length of the current take in ms; 0 means unknown, and preparePlayer then reads it from the
	 * player.
	 */
	private long audioLength;
	private YSRecordButtonView recordButton;
	private TextView hintText;
	private TextView recordAgainBtn;
	private TextView deleteBtn;

	private MediaRecorder mRecorder;
	private String recordingFile;
	private long recordStart;
	private MediaPlayer mPlayer;
	/**
	 * True only between the player's onPrepared and its release; start() may be called only then.
	 */
	private boolean playerPrepared;
	/**
	 * Set when play is asked for before the player is prepared, and cleared when onPrepared acts
	 * on it.
	 */
	private boolean playWhenPrepared;

	private final Handler handler = new Handler();
	/** Moves the button's arcs on while recording or playing, and ends a recording at max_duration. */
	private final Runnable ticker = new Runnable() {
		public void run() {
			if (recordingState == YSRecordButtonState.YSRecordButtonCurrentlyRecording) {
				long elapsed = SystemClock.uptimeMillis() - recordStart;
				// This check and MediaRecorder's max-duration info both call stopRecording;
				// whichever comes second returns at once because mRecorder is then null.
				if (elapsed >= maxDuration) {
					stopRecording();
					return;
				}
				recordButton.setRecordingTime(elapsed);
			} else if (recordingState == YSRecordButtonState.YSRecordButtonPlaying && mPlayer != null) {
				recordButton.setPlaybackTime(mPlayer.getCurrentPosition());
			} else {
				// Returning without reposting ends the loop in any other state.
				return;
			}
			handler.postDelayed(this, TICK);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		try {
			mAudioAddListener = (OnAudioAddedListener) activity;
		} catch (ClassCastException cE) {
			cE.printStackTrace();
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			maxDuration = args.getInt("max_duration", DEFAULT_MAX_DURATION);
			String existing = args.getString("existing_audio");
			// The literal string "null" is treated as no audio, as are null and "".
			if (existing != null && existing.length() > 0 && !existing.equals("null")) {
				finalFile = existing;
				// The argument is in seconds: 12 becomes 12000 ms.
				audioLength = args.getInt("audio_length", 0) * 1000L;
				recordingState = YSRecordButtonState.YSRecordButtonStoppedRecording;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_record, container, false);
		recordButton = (YSRecordButtonView) v.findViewById(R.id.record_button);
		// The clip time is the full arc, so recording and playback times are drawn as fractions of
		// maxDuration.
		recordButton.setClipTime(maxDuration);
		recordButton.setRecordingTime(audioLength);
		recordButton.setOnClickListener(this);
		hintText = (TextView) v.findViewById(R.id.record_hint);
		recordAgainBtn = (TextView) v.findViewById(R.id.record_again);
		recordAgainBtn.setOnClickListener(this);
		deleteBtn = (TextView) v.findViewById(R.id.record_delete);
		deleteBtn.setOnClickListener(this);
		updateViews();

		// the length of an existing take comes from the player when nobody gave it
		if (hasTake() && audioLength == 0) {
			preparePlayer();
		}
		return v;
	}

	@Override
	public void onPause() {
		// Stops work when leaving the screen; a recording stopped here is kept as the take.
		if (recordingState == YSRecordButtonState.YSRecordButtonCurrentlyRecording) {
			stopRecording();
		} else if (recordingState == YSRecordButtonState.YSRecordButtonPlaying) {
			pausePlaying();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Removes the ticker first, so no pending tick touches a released player.
		handler.removeCallbacks(ticker);
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.record_again) {
			// The state is set to stopped before recording, so if startRecording fails the
			// previous take is still shown and playable.
			releasePlayer();
			recordingState = YSRecordButtonState.YSRecordButtonStoppedRecording;
			startRecording();
			return;
		}
		if (v.getId() == R.id.record_delete) {
			releasePlayer();
			finalFile = "";
			audioLength = 0;
			recordingState = YSRecordButtonState.YSRecordButtonNotYetRecording;
			recordButton.setPlaybackTime(0);
			recordButton.setRecordingTime(0);
			updateViews();
			return;
		}
		// Only the main button reaches this switch, since the other two buttons returned above.
		switch (recordingState) {
		case YSRecordButtonNotYetRecording:
			startRecording();
			break;
		case YSRecordButtonCurrentlyRecording:
			stopRecording();
			break;
		case YSRecordButtonStoppedRecording:
		case YSRecordButtonPausedPlaying:
			startPlaying();
			break;
		case YSRecordButtonPlaying:
			pausePlaying();
			break;
		}
	}

	private void startRecording() {
		// A timestamped name gives each take its own file, so recording again does not overwrite
		// the take being replaced.
		File file = new File(getActivity().getCacheDir(), "recording_" + System.currentTimeMillis() + ".m4a");
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// Backs up the ticker's time limit from the recorder's side.
			mRecorder.setMaxDuration(maxDuration);
			mRecorder.setOutputFile(file.getAbsolutePath());
			mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopRecording();
					}
				}
			});
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			// no microphone, or it is in use
			e.printStackTrace();
			// Recorder setup failed: it is released and the state is left unchanged.
			mRecorder.release();
			mRecorder = null;
			Toast.makeText(getActivity(), R.string.record_failed, Toast.LENGTH_LONG).show();
			return;
		}
		// recordingFile is set only after start() succeeded, so stopRecording never uses a file
		// from a failed start.
		recordingFile = file.getAbsolutePath();
		recordStart = SystemClock.uptimeMillis();
		recordingState = YSRecordButtonState.YSRecordButtonCurrentlyRecording;
		recordButton.setPlaybackTime(0);
		recordButton.setRecordingTime(0);
		updateViews();
		handler.postDelayed(ticker, TICK);
	}

	private void stopRecording() {
		if (mRecorder == null) {
			return;
		}
		handler.removeCallbacks(ticker);
		// The length is capped at the limit: a stop 46200 ms after start with a 45000 ms limit
		// records 45000.
		long length = Math.min(SystemClock.uptimeMillis() - recordStart, maxDuration);
		boolean recorded = true;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stopped before any audio was taken
			recorded = false;
		}
		mRecorder.release();
		mRecorder = null;

		if (recorded) {
			finalFile = recordingFile;
			audioLength = length;
		} else {
			// The empty file is deleted and finalFile keeps any earlier take.
			new File(recordingFile).delete();
			Toast.makeText(getActivity(), R.string.record_failed, Toast.LENGTH_LONG).show();
		}
		// A failed first take goes back to not recording; a failed retake keeps the earlier take
		// playable.
		recordingState = hasTake() ? YSRecordButtonState.YSRecordButtonStoppedRecording
				: YSRecordButtonState.YSRecordButtonNotYetRecording;
		recordButton.setRecordingTime(audioLength);
		updateViews();
	}

	private boolean hasTake() {
		return finalFile != null && finalFile.length() > 0;
	}

	private void preparePlayer() {
		// Any previous player is released first, so only one exists at a time.
		releasePlayer();
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer player) {
				playerPrepared = true;
				// Fills in the length only when the arguments did not give one.
				if (audioLength == 0) {
					audioLength = player.getDuration();
					recordButton.setRecordingTime(audioLength);
				}
				if (playWhenPrepared) {
					playWhenPrepared = false;
					startPlaying();
				}
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				handler.removeCallbacks(ticker);
				// Back to stopped with the player still prepared, so the next tap's start()
				// replays from the beginning.
				recordingState = YSRecordButtonState.YSRecordButtonStoppedRecording;
				recordButton.setPlaybackTime(0);
				updateViews();
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer player, int what, int extra) {
				playbackFailed();
				// Returning true marks the error as handled, so MediaPlayer does not then call
				// onCompletion.
				return true;
			}
		});
		try {
			// setDataSource takes either a local path or a URL, which covers both kinds of
			// existing_audio.
			mPlayer.setDataSource(finalFile);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			playbackFailed();
		}
	}

	private void playbackFailed() {
		handler.removeCallbacks(ticker);
		releasePlayer();
		playWhenPrepared = false;
		recordingState = YSRecordButtonState.YSRecordButtonStoppedRecording;
		recordButton.setPlaybackTime(0);
		updateViews();
		Toast.makeText(getActivity(), R.string.play_failed, Toast.LENGTH_LONG).show();
	}

	private void startPlaying() {
		// If a player exists but is still preparing, only the flag is set, so it is not prepared
		// twice.
		if (mPlayer == null || !playerPrepared) {
			playWhenPrepared = true;
			if (mPlayer == null) {
				preparePlayer();
			}
			return;
		}
		mPlayer.start();
		recordingState = YSRecordButtonState.YSRecordButtonPlaying;
		updateViews();
		handler.postDelayed(ticker, TICK);
	}

	private void pausePlaying() {
		handler.removeCallbacks(ticker);
		// Called only in the playing state, which is reached only after startPlaying had a
		// prepared player.
		mPlayer.pause();
		recordingState = YSRecordButtonState.YSRecordButtonPausedPlaying;
		updateViews();
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// Cleared even without a player, so a new player starts unprepared.
		playerPrepared = false;
	}

	private void updateViews() {
		recordButton.setRecordState(recordingState);
		int hint;
		switch (recordingState) {
		case YSRecordButtonCurrentlyRecording:
			hint = R.string.record_recording;
			break;
		case YSRecordButtonStoppedRecording:
			hint = R.string.record_tap_to_play;
			break;
		case YSRecordButtonPlaying:
			hint = R.string.record_playing;
			break;
		case YSRecordButtonPausedPlaying:
			hint = R.string.record_paused;
			break;
		default:
			hint = R.string.record_tap_to_record;
			break;
		}
		hintText.setText(hint);
		// Record again and delete appear only when a take exists and nothing is recording or
		// playing.
		int takeShown = recordingState == YSRecordButtonState.YSRecordButtonStoppedRecording
				|| recordingState == YSRecordButtonState.YSRecordButtonPausedPlaying ? View.VISIBLE : View.GONE;
		recordAgainBtn.setVisibility(takeShown);
		deleteBtn.setVisibility(takeShown);
	}
}
