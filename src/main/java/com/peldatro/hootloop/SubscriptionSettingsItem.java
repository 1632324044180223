/*
 * Mutable holder for one subscription's delivery settings: whether it reaches the user by voice
 * call, SMS or email, the phone numbers for calls and texts, and the call window from callStart to
 * callEnd. accountId, contentFeed and feedId have setters only, so this class stores them but
 * never hands them back out.
 */
package com.peldatro.hootloop;

/**
 * One subscription's delivery settings as GET/PUT subscriptions/{id} give them; call times are
 * "H:MM:SS", 24 h.
 */
public class SubscriptionSettingsItem {
	private String accountId;
	private String subId;
	private String contentFeed;
	private String feedId;
	private boolean voiceSub;
	private String voicePhone;
	private boolean smsSub;
	private String smsPhone;
	private boolean emailSub;
	/**
	 * Window bounds such as "9:00:00" to "17:30:00"; the class neither parses nor checks them.
	 */
	private String callStart;
	private String callEnd;

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public void setContentFeed(String contentFeed) {
		this.contentFeed = contentFeed;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public boolean isVoiceSub() {
		return voiceSub;
	}

	public void setVoiceSub(boolean voiceSub) {
		this.voiceSub = voiceSub;
	}

	public String getVoicePhone() {
		return voicePhone;
	}

	public void setVoicePhone(String voicePhone) {
		this.voicePhone = voicePhone;
	}

	public boolean isSmsSub() {
		return smsSub;
	}

	public void setSmsSub(boolean smsSub) {
		this.smsSub = smsSub;
	}

	public String getSmsPhone() {
		return smsPhone;
	}

	public void setSmsPhone(String smsPhone) {
		this.smsPhone = smsPhone;
	}

	public boolean isEmailSub() {
		return emailSub;
	}

	public void setEmailSub(boolean emailSub) {
		this.emailSub = emailSub;
	}

	public String getCallStart() {
		return callStart;
	}

	public void setCallStart(String callStart) {
		this.callStart = callStart;
	}

	public String getCallEnd() {
		return callEnd;
	}

	public void setCallEnd(String callEnd) {
		this.callEnd = callEnd;
	}
}
