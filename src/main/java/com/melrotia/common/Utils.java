/*
 * Builds form-encoded query strings from NameValuePair lists, the body format HttpClientHelper
 * posts.
 */
package com.melrotia.common;

import org.apache.http.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Utils {

	/**
	 * Joins the parameters as a URL-encoded query string, e.g. "action=inbox&t=1400000000", the
	 * form a POST body and a logged request both use.
	 */
	public static String getHttpParamsList(ArrayList<NameValuePair> nvps) {
		StringBuilder sb = new StringBuilder();
		try {
			// An & is written only between pairs, so an empty list yields no text.
			for (NameValuePair nvp : nvps) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(nvp.getName(), "UTF-8")).append('=');
				// A null value still writes name= with nothing after it. URLEncoder turns a space
				// into +, so name q with value a b gives q=a+b.
				if (nvp.getValue() != null) {
					sb.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
