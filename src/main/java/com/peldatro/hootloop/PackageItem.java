/*
 * Extends FeedItem with a package's id, subject and display timestamp. It is Serializable, so
 * MySentYaksFragment can put it in a Bundle when it starts DeliveryActivity.
 */
package com.peldatro.hootloop;

import java.io.Serializable;

public class PackageItem extends FeedItem implements Serializable {
	private static final long serialVersionUID = 4467893053436135306L;
	private String subject;
	private String packageid;
	private String timeStamp;
	private Boolean empty = false;
	
	public void setPackageId(String packageId) {
		this.packageid = packageId;
	}
	
	public String getPackageId() {
		return packageid;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	public String getTimeStamp() {
		return timeStamp;
	}
	
	public Boolean isEmpty() {
		return empty;
	}
	
	/**
	 * This setter shares its name with the getter: the overload taking a Boolean sets the flag,
	 * and the one with no argument reads it. The flag starts false.
	 */
	public void isEmpty(Boolean isEmpty) {
		this.empty = isEmpty;
	}
	

}
