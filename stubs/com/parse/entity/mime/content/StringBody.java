/*
 * Stand-in for com.parse.entity.mime.content.StringBody (old Parse SDK's copy of httpmime): a
 * text part, Apache httpmime's own, written as UTF-8.
 */
package com.parse.entity.mime.content;

import org.apache.http.entity.ContentType;

public class StringBody extends org.apache.http.entity.mime.content.StringBody {

	public StringBody(String text) {
		super(text, ContentType.create("text/plain", "UTF-8"));
	}
}
