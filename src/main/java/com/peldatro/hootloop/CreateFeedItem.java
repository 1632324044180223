/*
 * Serializable data for a feed being created or edited, passed between screens in a Bundle under
 * "feed". Every string field starts empty and every flag starts false, so callers compare strings
 * with "" rather than checking for null. Each flag's setter shares its getter's name and differs
 * only by the Boolean parameter.
 */
package com.peldatro.hootloop;

import java.io.Serializable;

public class CreateFeedItem implements Serializable{
	
	private static final long serialVersionUID = 6058374656987835568L;
	private String id = "";
	private String title = "";
	private String shortName = "";
	private String description = "";
	private String image = "";
	private String audio = "";
	private String shortUrl = "";
	private Boolean created = false;
	private Boolean fromHub = false;
	private Boolean audioProcessing = false;
	private Boolean audioError = false;
	/**
	 * Length in seconds; getPlayer multiplies it by 1000 for remote audio.
	 */
	private int audioDuration = 0;
	private Boolean owner = false;
	private Boolean published = false;

	public String getTitle() {return title;}
	public void setTitle(String t) {title = t;}


	public String getShortName() {return shortName;}
	public void setShortName(String sName) {shortName = sName;}
	

	public String getShortUrl() {return shortUrl;}
	public void setShortUrl(String shortUrl) {this.shortUrl = shortUrl;}


	public String getDescription() {return description;}
	public void setDescription(String desc) {description = desc;}


	public String getImage() {return image;}
	public void setImage(String imagePath) {image = imagePath;}
	

	public String getAudio() {return audio;}
	public void setAudio(String audioPath) {audio = audioPath;}


	public String getFeedId() {return id;}
	/**
	 * Setting an id also marks the item as created, which setLayout uses to choose the updating
	 * label.
	 */
	public void setFeedId(String idString) {id = idString;created = true;}
	
	
	public int getAudioDuration() {return audioDuration;}
	public void setAudioDuration(int length) {audioDuration = length;}
	
	
	public Boolean isCreated() {return created;}
	public void isCreated(Boolean bool) {created = bool;}
	
	public Boolean isFromHub() {return fromHub;}
	public void isFromHub(Boolean bool) {fromHub = bool;}
	
	public Boolean isAudioProcessing() {return audioProcessing;}
	public void isAudioProcessing(Boolean bool) {audioProcessing = bool;}
	
	public Boolean hasAudioError() {return audioError;}
	public void hasAudioError(Boolean bool) {audioError = bool;}
	
	public Boolean isOwner() {return owner;}
	public void isOwner(Boolean userIsOwner) {owner = userIsOwner;}
	
	public Boolean isPublished() {return published;}
	public void isPublished(Boolean feedPublished) {published = feedPublished;}
}
