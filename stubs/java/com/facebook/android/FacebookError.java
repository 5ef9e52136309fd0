package com.facebook.android;

/**
 * Stand-in for the old Facebook SDK's FacebookError: an error answer of the sign-in service. This
 * stand-in answers errors in the response text instead, so none is raised.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
