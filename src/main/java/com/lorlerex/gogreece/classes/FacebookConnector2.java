package com.lorlerex.gogreece.classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

/**
 * Helper class contains methods to connect/interact Facebook services. After
 * login, the access token is persisted in a storage; the user's name is
 * persisted after fetching the profile info.
 */
public class FacebookConnector2 {

	// shared preference key name
	public static final String PREFS_KEY = "gogreeece_prefs_facebook";

	// shared preference entry name - storage key
	public static final String EXPIRES = "facebookExpiresIn";
	public static final String TOKEN = "facebookAccessToken";
	/**
	 * isLogged checks for a non-empty value under this key, not for a stored token.
	 */
	public static final String USERNAME = "facebookUsername";

	// request code, used to identify request result related to
	// FacebookConnector2
	public static final int ACTIVITY_RESULT = 10001;

	// facebook session
	private Facebook facebook = null;

	// facebook login activity
	private Activity activity;

	private AsyncFacebookRunner asyncFacebookRunner = null;

	// preference storage
	private Context context;

	// facebook permissions
	private String[] permissions;

	/**
	 * Constructor. Restores any persisted access token and expiry.
	 * 
	 * @param applicationId
	 * @param activity
	 * @param context
	 * @param permissions
	 */
	public FacebookConnector2(String applicationId, Activity activity,
			Context context, String[] permissions) {
		facebook = new Facebook(applicationId);

		// get existing access_token if any
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		// When nothing has been stored, the token is null and the expiry 0, and both are passed to
		// the session unchanged.
		String accessToken = prefs.getString(TOKEN, null);
		long accessExpires = prefs.getLong(EXPIRES, 0);
		facebook.setAccessToken(accessToken);
		facebook.setAccessExpires(accessExpires);

		// initialize the asynchronous runner
		asyncFacebookRunner = new AsyncFacebookRunner(facebook);

		// save handlers
		this.context = context;
		this.permissions = permissions;
		this.activity = activity;
	}

	/**
	 * When successful, it stores the access token and its expiry to
	 * preferences. You need to pass a Facebook.DialogListener
	 * to listen for results.
	 */
	public void login(final Facebook.DialogListener dl) {
		// dl may be null; each callback below then only does its own work.
		facebook.authorize(activity, permissions, new Facebook.DialogListener() {

			@Override
			public void onFacebookError(FacebookError e) {
				if (dl != null) {
					dl.onFacebookError(e);
				}
			}

			@Override
			public void onError(DialogError e) {
				if (dl != null) {
					dl.onError(e);
				}
			}

			@Override
			public void onComplete(Bundle values) {
				// save access token to preferences
				SharedPreferences.Editor editor = context.getSharedPreferences(
						PREFS_KEY, Context.MODE_PRIVATE).edit();
				// The token is stored before dl is told, so dl can already read it from
				// preferences. Token and expiry are taken from the session, not from values.
				editor.putString(TOKEN, facebook.getAccessToken());
				editor.putLong(EXPIRES, facebook.getAccessExpires());
				editor.commit();
				
				if (dl != null) {
					dl.onComplete(values);
				}
				
			}

			@Override
			public void onCancel() {
				if (dl != null) {
					dl.onCancel();
				}
			}
		});
	}

	/**
	 * Removes persisted access token and username
	 */
	public void logout(final AsyncFacebookRunner.RequestListener rl) {
		// Each callback is forwarded to rl only when rl is non-null.
		asyncFacebookRunner.logout(context, new AsyncFacebookRunner.RequestListener() {

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				if (rl != null) {
					rl.onMalformedURLException(e, state);
				}
			}

			@Override
			public void onIOException(IOException e, Object state) {
				if (rl != null) {
					rl.onIOException(e, state);
				}
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				if (rl != null) {
					rl.onFileNotFoundException(e, state);
				}
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				if (rl != null) {
					rl.onFacebookError(e, state);
				}
			}

			@Override
			public void onComplete(String response, Object state) {
				if (rl != null) {
					rl.onComplete(response, state);
				}
			}
		});

		// clear access token
		SharedPreferences.Editor editor = context.getSharedPreferences(
				PREFS_KEY, Context.MODE_PRIVATE).edit();
		// This runs right after the request is started, not on its result. The whole preference
		// file, username included, is wiped even if the server logout fails, so isLogged is false
		// at once.
		editor.clear();
		editor.commit();
	}

	/**
	 * Check if the user is logged in
	 * 
	 * @return
	 */
	public boolean isLogged() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		// True only after getProfileInfo has stored a non-empty name. A fresh login alone does not
		// make it true.
		return prefs.getString(USERNAME, "").length() > 0;
	}

	/**
	 * Gets user profile from /me. Username will be persisted for future
	 * retrieval. If the response can't be parsed, the listener's
	 * onFacebookError() is invoked with null arguments.
	 */
	public void getProfileInfo(final AsyncFacebookRunner.RequestListener rl) {
		debug("getting profile info");

		asyncFacebookRunner.request("me", new AsyncFacebookRunner.RequestListener() {

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				if (rl != null) {
					rl.onMalformedURLException(e, state);
				}
			}

			@Override
			public void onIOException(IOException e, Object state) {
				if (rl != null) {
					rl.onIOException(e, state);
				}
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				if (rl != null) {
					rl.onFileNotFoundException(e, state);
				}
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				if (rl != null) {
					rl.onFacebookError(e, state);
				}
			}

			@Override
			public void onComplete(String response, Object state) {
				debug(response);
				// An unparsable body, a missing name or a null response all land in the catch
				// below. The name and expiry are stored only when every step succeeds.
				try {
					// Parse the received response.
					JSONObject body = new JSONObject(response);
					// get user's name
					String name = body.getString("name");
					// save user's name to repository
					SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE).edit();
					editor.putString(USERNAME, name);
					editor.putLong(EXPIRES, facebook.getAccessExpires());
					editor.commit();
				} catch (Exception e) {					
					// report the failure with null arguments
					onFacebookError(null, null);
					// This calls this listener's own onFacebookError, so rl gets a null error and
					// null state, and onComplete is not forwarded.
					return;
				}
				if (rl != null) {
					rl.onComplete(response, state);
				}
			}
		});
	}

	/**
	 * Returns the username
	 */
	public String getUserName() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		// Returns null when no name is stored, unlike isLogged, which defaults to an empty string.
		return prefs.getString(USERNAME, null);
	}

	/**
	 * Posts a message on the wall of user's profile.
	 * 
	 * @param message
	 */
	public void postMessage(final String message, final RequestResponseListener rrl) {
		// Without a valid session nothing is sent and rrl is never called.
		if (!facebook.isSessionValid()) {
			debug("session invalid");
			return;
		}

		// run on a background thread to prevent ui from freezing
		Thread t = new Thread() {
			// rrl callbacks run on this background thread, so a listener that touches views must
			// hand off to the UI thread itself.
			public void run() {
				Bundle parameters = new Bundle();
				parameters.putString("message", message);

				try {
					// Completion only means request returned without throwing; the response text
					// is not inspected.
					String response = facebook.request("me/feed", parameters, "POST");
					debug(response);
					if (rrl != null) {
						rrl.onRequestCompleted();
					}
				} catch (Exception ex) {
					error("Error sending msg");
					ex.printStackTrace();
					if (rrl != null) {
						rrl.onRequestFailed();
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Post a link to the wall on user's profile with empty message
	 * @param link
	 * @param rrl
	 */
	public void postLink(String link, final RequestResponseListener rrl) {
		// A null message leaves the message parameter out of the post.
		postLink(link, null, rrl);
	}

	/**
	 * Post a link to the wall on user's profile
	 * @param link
	 * @param message
	 * @param rrl
	 */
	public void postLink(final String link, final String message, final RequestResponseListener rrl) {
		// Without a valid session nothing is sent and rrl is never called.
		if (!facebook.isSessionValid()) {
			debug("session invalid");
			return;
		}

		// run on a background thread to prevent ui from freezing
		Thread t = new Thread() {
			public void run() {
				Bundle parameters = new Bundle();
				// A null or empty message is omitted rather than sent blank.
				if (message != null && message.length() > 0) {
					parameters.putString("message", message);
				}
				parameters.putString("link", link);
				parameters.putString("name", "Photo link");
				parameters.putString("caption", "Vodafone Explore Greece");

				try {
					String response = facebook.request("me/feed", parameters, "POST");
					debug(response);
					if (rrl != null) {
						rrl.onRequestCompleted();
					}
				} catch (Exception ex) {
					error("Error sending msg");
					ex.printStackTrace();
					if (rrl != null) {
						rrl.onRequestFailed();
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Returns Facebook instance. {@link FacebookConnector2} is designed for basic
	 * interaction with Facebook services. Developer can use the retrieved
	 * facebook object to extends connector functionality.
	 * 
	 * @return
	 */
	public Facebook getFacebook() {
		// Changes made through this object, such as a new token, are not written to preferences.
		return facebook;
	}

	/**
	 * Debug output is disabled.
	 * 
	 * @param message
	 */
	private static void debug(String message) {
	}

	/**
	 * Method logs all messages with tag "com.lorlerex.gogreece.classes.FacebookConnector" as ERROR
	 * 
	 * @param message
	 */
	private static void error(String message) {
		Log.e("com.lorlerex.gogreece.classes.FacebookConnector", message);
	}

	/**
	 * Simple implementation of a {@link Facebook.DialogListener}.
	 */
	public static abstract class SimpleDialogListener implements Facebook.DialogListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onError(final DialogError e) {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onCancel() {
		}
	}

	/**
	 * Simple implementation of {@link AsyncFacebookRunner.RequestListener}.
	 */
	public static abstract class SimpleRequestListener implements AsyncFacebookRunner.RequestListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onIOException(IOException e, Object state) {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
		}
	}

	/**
	 * Callback for the result of a post request
	 *
	 */
	public static abstract class RequestResponseListener {

		/**
		 * Called on the posting thread once the request returns without an exception.
		 */
		public abstract void onRequestCompleted();

		/**
		 * Called on the posting thread when the request throws; it is not called when the session
		 * is invalid.
		 */
		public abstract void onRequestFailed();
	}
}
