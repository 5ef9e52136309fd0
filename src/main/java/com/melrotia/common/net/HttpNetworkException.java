/*
 * Network failure tied to HTTP, carrying a numeric status code that also builds the message.
 */
package com.melrotia.common.net;

public class HttpNetworkException extends NetworkException {

	private static final long serialVersionUID = -5211968866412796092L;

	private int statusCode;

	public HttpNetworkException(int statusCode) {
		super("HttpError code : " + statusCode);
		this.statusCode = statusCode;
	}

	/**
	 * Status code stays 0 here.
	 */
	public HttpNetworkException(String message) {
		super(message);
	}

	public int getStatusCode() {
		return statusCode;
	}

}
