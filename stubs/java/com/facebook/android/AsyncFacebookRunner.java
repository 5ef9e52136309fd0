/*
 * Unlike the SDK, no request reports an I/O failure through the listener's exception callbacks;
 * every answer, error text included, goes to onComplete.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the old Facebook SDK's AsyncFacebookRunner: runs a session's requests and logout
 * on a background thread and gives the answer text to the listener's onComplete there.
 */
public class AsyncFacebookRunner {

	public interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				listener.onComplete(facebook.request(graphPath, new Bundle(), "GET"), null);
			}
		}.start();
	}

	/** Ends the session; the answer is "true". */
	public void logout(Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				facebook.setAccessToken(null);
				facebook.setAccessExpires(0);
				listener.onComplete("true", null);
			}
		}.start();
	}
}
