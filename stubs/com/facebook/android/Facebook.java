/*
 * Stand-in for the Facebook SDK's sign-in, which talks only to Facebook's servers. Here signing in
 * succeeds at once on this device: it makes an access token and hands it to the listener. Only the
 * members that the app calls are here.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	private final String mAppId;
	private String mAccessToken;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * The permissions are ignored, whereas the SDK asks the user to grant them.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = mAppId + "|" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	/** Sign-in here starts no activity, so no result is ever waiting for this call. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}
}
