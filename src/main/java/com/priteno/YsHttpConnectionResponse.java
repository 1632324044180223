package com.priteno;

/**
 * What PritenoUtilities.multiPartPost got back: the HTTP status code and the body the server sent
 * with it (the error body for codes of 400 and up), or null where there was none.
 */
public class YsHttpConnectionResponse {

	private int httpResponseCode;
	private String serverResponse;

	public YsHttpConnectionResponse(int httpResponseCode, String serverResponse) {
		this.httpResponseCode = httpResponseCode;
		this.serverResponse = serverResponse;
	}

	public int getHttpResponseCode() {
		return httpResponseCode;
	}

	public String getServerResponse() {
		return serverResponse;
	}
}
