/*
 * Stand-in for the Facebook SDK's request runner, which sends requests to Facebook's servers. Here
 * a post to /me/feed with the signed-in token is taken on this device (it is logged under the tag
 * "Facebook") and answered at once through the listener; anything else is answered with an error.
 */
package com.facebook.android;

import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	public interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook mFacebook;
	private int mPosts;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(String graphPath, Bundle parameters, String httpMethod,
			RequestListener listener, Object state) {
		String token = parameters.getString("access_token");
		// The listener runs on the caller's thread, unlike the SDK's runner, which uses a
		// background thread.
		if (!"POST".equals(httpMethod) || !"/me/feed".equals(graphPath)) {
			listener.onFileNotFoundException(
					new FileNotFoundException(httpMethod + " " + graphPath), state);
		} else if (token == null || !token.equals(mFacebook.getAccessToken())) {
			listener.onFacebookError(new FacebookError("not signed in"), state);
		} else {
			String message = parameters.getString("message");
			Log.i("Facebook", "POST /me/feed: " + message);
			listener.onComplete("{\"id\":\"me_" + (++mPosts) + "\"}", state);
		}
	}
}
