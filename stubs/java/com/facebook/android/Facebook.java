package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the old Facebook SDK's Facebook session, as a local sign-in service with no
 * network: authorize signs in at once (a new token valid for 60 days) and calls onComplete with
 * the session values; requests need a valid session. GET "me" answers the test user's id and
 * name; a POST adds the parameters to the user's feed and answers the new post's id. Without a
 * session a request answers {"error":{...}}, as the Graph API does.
 */
public class Facebook {

	public static final String USER_ID = "100001";
	public static final String USER_NAME = "Test User";

	private static final long SESSION_MILLIS = 60L * 24 * 60 * 60 * 1000;
	private static final List<Bundle> feed = new ArrayList<Bundle>();

	private volatile String accessToken = null;
	private volatile long accessExpires = 0;

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	/**
	 * The app id is ignored here, whereas the SDK keeps it and throws IllegalArgumentException on
	 * null.
	 */
	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_MILLIS / 1000));
		listener.onComplete(values);
	}

	/** Sign-in completes inside authorize, so an activity result has nothing left to finish. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/**
	 * Answers from memory rather than over HTTP to the Graph API, so no IOException is declared or
	 * thrown, and a POST to any path goes to the feed.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) {
		try {
			if (!isSessionValid()) {
				return new JSONObject().put("error", new JSONObject().put("message", "An active access token is required")
						.put("type", "OAuthException")).toString();
			}
			if ("POST".equals(httpMethod)) {
				synchronized (feed) {
					feed.add(new Bundle(parameters));
					return new JSONObject().put("id", USER_ID + "_" + feed.size()).toString();
				}
			}
			if ("me".equals(graphPath)) {
				return new JSONObject().put("id", USER_ID).put("name", USER_NAME).toString();
			}
			return new JSONObject().put("error", new JSONObject().put("message", "Unknown path " + graphPath)
					.put("type", "GraphMethodException")).toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** What has been posted, oldest first: the parameters of each POST. */
	public static List<Bundle> getFeed() {
		synchronized (feed) {
			return new ArrayList<Bundle>(feed);
		}
	}
}
