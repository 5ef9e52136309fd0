/*
 * Wraps one network step whose run may fail with network, HTTP or MissingCredentials errors.
 */
package com.lorlerex.push.model;

import com.melrotia.common.net.HttpNetworkException;
import com.melrotia.common.net.NetworkException;

public interface PushNetworkAction {
	
	void run() throws NetworkException, HttpNetworkException, MissingCredentials;
}
