/* Stand-in for the Facebook SDK's error of the sign-in dialog (see Facebook.java). */
package com.facebook.android;

public class DialogError extends Throwable {
}
