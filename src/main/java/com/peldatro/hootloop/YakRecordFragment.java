package com.peldatro.hootloop;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priteno.R;
import com.priteno.RecordFragment;
import com.priteno.ui.YSRecordButtonState;

/**
 * The yak's recording screen: a RecordFragment, given the yak's existing audio from the "yak"
 * argument, with Save and Cancel reported through RecordFragment.OnAudioAddedListener.
 */
public class YakRecordFragment extends Fragment implements View.OnClickListener {

	private static final int RECORD_MAX = 45000;
	private RecordFragment recFrag;
	private String existingAudio = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = new Bundle();
		args.putInt("max_duration", RECORD_MAX);
		if (getArguments() != null && getArguments().containsKey("yak")) {
			YakItem yak = (YakItem) getArguments().getSerializable("yak");
			if (yak.hasAudio()) {
				existingAudio = yak.getAudio();
				args.putString("existing_audio", existingAudio);
				// The yak keeps milliseconds; RecordFragment takes seconds.
				if (yak.audioDurationIsSet()) {
					args.putInt("audio_length", Integer.valueOf(yak.getAudioDuration()) / 1000);
				}
			}
		}
		recFrag = new RecordFragment();
		recFrag.setArguments(args);
		getChildFragmentManager().beginTransaction().replace(R.id.yak_rec_holder, recFrag).commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_yak_record, container, false);
		v.findViewById(R.id.yak_rcrd_btn_add).setOnClickListener(this);
		v.findViewById(R.id.yak_rcrd_btn_cancel).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// Only acts when the recorder is not recording or playing.
		if (recFrag.recordingState != YSRecordButtonState.YSRecordButtonStoppedRecording
				&& recFrag.recordingState != YSRecordButtonState.YSRecordButtonPausedPlaying
				&& recFrag.recordingState != YSRecordButtonState.YSRecordButtonNotYetRecording) {
			return;
		}
		// Only a new recording is handed on to be uploaded; the yak's own audio is already saved.
		if (v.getId() == R.id.yak_rcrd_btn_add && recFrag.finalFile != null
				&& recFrag.finalFile.length() > 0 && !recFrag.finalFile.equals(existingAudio)) {
			recFrag.mAudioAddListener.onAudioAdded(recFrag.finalFile);
		} else {
			recFrag.mAudioAddListener.onAudioCancel();
		}
	}
}
