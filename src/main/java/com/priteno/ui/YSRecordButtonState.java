/*
 * Lists the five states that choose how the record button draws itself.
 */
package com.priteno.ui;

public enum YSRecordButtonState {
    YSRecordButtonNotYetRecording,
    YSRecordButtonCurrentlyRecording,
    YSRecordButtonStoppedRecording,
    YSRecordButtonPlaying,
    YSRecordButtonPausedPlaying,
}
