/*
 * Stand-in for com.parse.entity.mime.MultipartEntity, the copy of Apache httpmime's multipart
 * entity that the old Parse SDK carried: Apache httpmime's own.
 */
package com.parse.entity.mime;

public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	public MultipartEntity(HttpMultipartMode mode) {
		super(org.apache.http.entity.mime.HttpMultipartMode.valueOf(mode.name()));
	}
}
