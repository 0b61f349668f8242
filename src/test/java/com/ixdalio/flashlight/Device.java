package com.ixdalio.flashlight;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;

/** What the device does for the tests: runs the main looper while the app's threads work. */
final class Device {

	private Device() {
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not reached");
	}

	/** Lets the app's threads finish what they started, then runs what they posted. */
	static void settle() throws InterruptedException {
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The name of the drawable that an ImageView of the activity shows. */
	static String image(Activity activity, int viewId) {
		ImageView view = (ImageView) activity.findViewById(viewId);
		return activity.getResources().getResourceEntryName(
				shadowOf(view.getDrawable()).getCreatedFromResId());
	}
}
