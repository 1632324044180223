/*
 * Holds one phone entry: an id, a name, a number, and whether voice and text are enabled. The two
 * flags use is-named overloads for reading and for setting.
 */
package com.peldatro.hootloop;

public class PhoneDetailItem {
	private String phoneId;
	private String phoneName;
	private String phoneNumber;
	private Boolean voiceEnabled;
	private Boolean textEnabled;
	
	/**
	 * Starts with empty strings and false flags, so the getters return non-null values until a
	 * setter is passed null.
	 */
	public PhoneDetailItem() {
		phoneId = "";
		phoneName = "";
		phoneNumber = "";
		voiceEnabled = false;
		textEnabled = false;
		
	}

	public String getPhoneId() {
		return phoneId;
	}

	public void setPhoneId(String phoneId) {
		this.phoneId = phoneId;
	}

	public String getPhoneName() {
		return phoneName;
	}

	public void setPhoneName(String phoneName) {
		this.phoneName = phoneName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Boolean isVoiceEnabled() {
		return voiceEnabled;
	}

	public void isVoiceEnabled(Boolean voiceEnabled) {
		this.voiceEnabled = voiceEnabled;
	}

	public Boolean isTextEnabled() {
		return textEnabled;
	}

	public void isTextEnabled(Boolean textEnabled) {
		this.textEnabled = textEnabled;
	}
	
	
}
