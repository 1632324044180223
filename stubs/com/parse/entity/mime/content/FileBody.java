/*
 * Stand-in for com.parse.entity.mime.content.FileBody (old Parse SDK's copy of httpmime): a file
 * part, Apache httpmime's own.
 */
package com.parse.entity.mime.content;

import java.io.File;

public class FileBody extends org.apache.http.entity.mime.content.FileBody {

	public FileBody(File file) {
		super(file);
	}
}
