package com.facebook.android;

/**
 * Stand-in for the old Facebook SDK's DialogError: a failure of the sign-in dialog. The sign-in of
 * this stand-in always completes, so none is raised.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;
}
