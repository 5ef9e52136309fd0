/*
 * A unit of network work whose failure surfaces as NetworkException.
 */
package com.melrotia.common.net;

public interface NetworkAction {

	public void run() throws NetworkException;
}
