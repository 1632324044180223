/*
 * Stand-in for the multipart mode of com.parse.entity.mime, the copy of Apache httpmime that the
 * old Parse SDK carried; MultipartEntity hands it on to httpmime's mode of the same name.
 */
package com.parse.entity.mime;

public enum HttpMultipartMode {
	BROWSER_COMPATIBLE
}
