/*
 * Checked exception for network failures, optionally with a message; HTTP errors subclass it.
 */
package com.melrotia.common.net;

public class NetworkException extends Exception {

	private static final long serialVersionUID = -5211968866412796092L;

	public NetworkException() {

	}

	public NetworkException(String msg) {
		super(msg);
	}

}
