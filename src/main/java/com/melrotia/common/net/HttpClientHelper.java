/*
 * Sends a form POST over HttpURLConnection and reads the whole reply as a UTF-8 string. Any status
 * outside 200..299 becomes HttpNetworkException with that status, and any IOException becomes
 * NetworkException built from its text. The connection is disconnected on every path.
 */
package com.melrotia.common.net;

import com.melrotia.common.Utils;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class HttpClientHelper {

	/**
	 * Sent as the User-Agent of every request when set.
	 */
	public static String customUserAgent = null;

	/**
	 * Posts params as a form to url and returns the reply body. headers (or null) are added to
	 * the request. A status outside 2xx throws HttpNetworkException; an I/O failure throws
	 * NetworkException.
	 */
	public static String executeHttpPost(String url, ArrayList<NameValuePair> params,
			ArrayList<NameValuePair> headers) throws NetworkException, HttpNetworkException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (customUserAgent != null) {
				connection.setRequestProperty("User-Agent", customUserAgent);
			}
			// Headers are set after the User-Agent, so a User-Agent entry in headers replaces
			// customUserAgent.
			if (headers != null) {
				for (NameValuePair header : headers) {
					connection.setRequestProperty(header.getName(), header.getValue());
				}
			}
			OutputStream out = connection.getOutputStream();
			out.write(Utils.getHttpParamsList(params).getBytes("UTF-8"));
			out.close();

			// Reading the status sends the request. For example, a 404 reply throws
			// HttpNetworkException(404) before any body is read.
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new HttpNetworkException(status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the reply declares.
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			throw new NetworkException(e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
