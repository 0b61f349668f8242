/* Stand-in for the Facebook SDK's error of a request or a sign-in (see Facebook.java). */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
