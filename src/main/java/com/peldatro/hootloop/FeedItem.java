/*
 * Mutable holder for one feed's text, image URLs, counts, share URL and ownership flags. Callers
 * fill it through setters and read it back through getters, with no logic in between. Two of the
 * flag methods reuse the getter's name as the setter.
 */
package com.peldatro.hootloop;

public class FeedItem {


	private String id;
	private String title;
	private String description;
	private String img;
	private int yaks;
	private int subscribers;
	private String blur;
	private String feedUrl;
	/**
	 * Boxed flags start false, so their getters return null only if a setter is passed null.
	 */
	private Boolean owner = false;
	private Boolean published = false;


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public int getYaks() {
		return yaks;
	}

	public void setYaks(int yaks) {
		this.yaks = yaks;
	}

	/**
	 * Reads and writes the subscribers field.
	 */
	public int getSubs() {
		return subscribers;
	}

	public void setSubs(int subs) {
		this.subscribers = subs;
	}
	
	public String getBlur() {
		return blur;
	}

	public void setBlur(String blur) {
		this.blur = blur;
	}
	
	public void setURL(String url) {
		this.feedUrl = url;
	}
	
	/**
	 * Returns whatever setURL stored.
	 */
	public String getURLtoShare() {
		return feedUrl;
	}

	public Boolean isOwner() {
		return owner;
	}

	/**
	 * Acts as the setter; it overloads the getter's name with a parameter.
	 */
	public void isOwner(Boolean owner) {
		this.owner = owner;
	}
	
	public Boolean isPublished() {
		return published;
	}

	public void isPublished(Boolean published) {
		this.published = published;
	}
}
