/*
 * Serializable draft of a yak, carried in bundles between screens. Its string fields default to
 * empty, and an absent value may also arrive as the literal "null"; the has-checks treat both as
 * missing. Setting a package id also marks the draft as created.
 */
package com.peldatro.hootloop;

import java.io.Serializable;

public class YakItem implements Serializable{
	/**
	 * A fixed serial id keeps serialized forms readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -2592322345533532086L;
	private String 	packageId = "",
					feedId = "",
					feedTitle = "",
					feedAvatar = "",
					audio = "",
					audioDuration = "",
					text = "",
					subject = "",
					startAt = "",
					uIStart = "",
					delState="";
	/**
	 * The flags are boxed, so the Boolean setters must not be given null; the getters are unboxed
	 * in if conditions, where null throws.
	 */
	private Boolean created = false, dummy = false, audioProcessing=false, hasAudioError = false;
	
	public String getAudioDuration() {
		return audioDuration;
	}
	public void setAudioDuration(String audioDuration) {
		this.audioDuration = audioDuration;
	}
	
	/**
	 * Both "null" and empty mean unset; YakHubFragment uses this to choose between a file-path
	 * source and a URI source.
	 */
	public boolean audioDurationIsSet() {
		return !audioDuration.equals("null") && !audioDuration.equals("");
	}
	
	public String getPackageId() {
		return packageId;
	}
	public void setPackageId(String pId) {
		// Assigning a package id is what marks the draft as created, which enables the schedule,
		// finish and send-now buttons.
		packageId = pId;
		created = true;
	}
	public String getFeedId() {
		return feedId;
	}
	public void setFeedId(String fId) {
		feedId = fId;
	}
	public String getFeedTitle() {
		return feedTitle;
	}
	public void setFeedTitle(String t) {
		feedTitle = t;
	}
	public String getFeedAvatar() {
		return feedAvatar;
	}
	public void setFeedAvatar(String a) {
		feedAvatar = a;
	}
	public String getAudio() {
		return audio;
	}
	public void setAudio(String a) {
		audio = a;
	}
	public String getText() {
		return text;
	}
	public void setText(String t) {
		text = t;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String s) {
		subject = s;
	}
	public Boolean isCreated() {
		return created;
	}
	
	/**
	 * An overload of the getter's name that acts as the setter for created.
	 */
	public void isCreated(Boolean isCreated) {
		this.created = isCreated;
	}
	
	public String getStartAtForUI() {
		return uIStart;
	}
	
	public void setStartAtForUI(String uIStartAt) {
		this.uIStart = uIStartAt;
	}
	
	public String getStartAt() {
		return startAt;
	}
	
	public void setStartAt(String deliverAt) {
		this.startAt = deliverAt;
	}
	
	public boolean hasAudio() {
		return !audio.equals("null") && !audio.equals("");
	}
	
	public boolean hasText() {
		return !text.equals("null") && !text.equals("");
	}
	
	public void setDeliveryState(String state) {
		delState = state;
	}
	
	public String getDeliveryState() {
		return delState;
	}
		
	public boolean isSuspended() {
		// An exact, case-sensitive match; any other delivery state, including empty, is not
		// suspended.
		return delState.equals("Suspended");
	}
	
	public boolean hasStartAt(){
		return !startAt.equals("null") && !startAt.equals("");
	}
	
	public boolean hasSubject() {
		return !subject.equals("null") && !subject.equals("");
	}
	
	public void setIsDummy(boolean dummy) {
		this.dummy = dummy;
	}
	
	public boolean isDummy() {
		return dummy;
	}

	public Boolean isAudioProcessing() {
		return audioProcessing;
	}

	public void setIsAudioProcessing(Boolean audioProcessing) {
		this.audioProcessing = audioProcessing;
	}

	public Boolean hasAudioError() {
		return hasAudioError;
	}

	public void setHasAudioError(Boolean hasAudioError) {
		this.hasAudioError = hasAudioError;
	}

	
	
}
