package com.peldatro.hootloop;

/**
 * One feed in a subscription list: the feed's id, title and avatar, and the user's subscription
 * to it (its id, kept so that unsubscribing can name it).
 */
public class SubscriptionItem {
	private String id;
	private String subId;
	private String title;
	private String img;
	private boolean subscribed;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}
}
