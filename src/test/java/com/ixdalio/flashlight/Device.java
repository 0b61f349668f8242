package com.ixdalio.flashlight;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/** What the device does for the tests: runs the main looper while the app's threads work. */
public final class Device {

	private Device() {
	}

	/** A camera that another app may hold, and that may refuse to switch its flash off. */
	@Implements(Camera.class)
	public static class FussyCamera extends ShadowCamera {
		/**
		 * Static, so they outlive a test: a test using this shadow sets both flags before relying
		 * on them.
		 */
		static boolean held;
		static boolean refusesFlashOff;

		@Implementation
		protected static Camera open() {
			if (held) {
				// A held camera fails to open, as the platform does when another app holds it.
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open();
		}

		@Implementation
		@Override
		protected void setParameters(Camera.Parameters parameters) {
			// Only switching the flash off is refused; torch mode can still be set.
			if (refusesFlashOff && "off".equals(parameters.getFlashMode())) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(parameters);
		}
	}

	/**
	 * Polls up to 250 times, 20 ms apart, so about 5 seconds before failing. Each round first runs
	 * the main looper, so work posted by the app's threads is seen.
	 */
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

	/** Waits until the activity's torch preview runs its camera. */
	static void waitForTorch(Activity activity) throws InterruptedException {
		CamPreviewTorch preview = (CamPreviewTorch) activity.findViewById(R.id.previewTorch);
		waitUntil(() -> preview.mCamera != null && shadowOf(preview.mCamera).isPreviewing());
	}

	/** The device destroys the surface of a preview it hides. */
	static void destroySurface(CamPreviewTorch preview) {
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(preview.getHolder());
		}
	}

	/** Lets the app's threads finish what they started, then runs what they posted. */
	static void settle() throws InterruptedException {
		// 200 ms for background work, then the main looper runs what it posted.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The name of the drawable that an ImageView of the activity shows. */
	public static String image(Activity activity, int viewId) {
		ImageView view = (ImageView) activity.findViewById(viewId);
		// Maps the drawable back to its resource entry name, so tests compare names such as
		// "poweron".
		return activity.getResources().getResourceEntryName(
				shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	/** A sustained shake: the accelerometer swings between two strong readings. */
	static void shake(Context context) throws InterruptedException {
		// Twelve readings alternating x between 20 and 5, with y at 5 and z at gravity.
		for (int i = 0; i < 12; i++) {
			accelerate(context, i % 2 == 0 ? 20 : 5, 5);
		}
	}

	/** A device lying still: gravity alone. */
	static void lieStill(Context context) throws InterruptedException {
		for (int i = 0; i < 12; i++) {
			accelerate(context, 0, 0);
		}
	}

	private static void accelerate(Context context, float x, float y) throws InterruptedException {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, SensorManager.GRAVITY_EARTH })
				.setTimestamp(System.nanoTime()).build());
		// Spaces readings about 15 ms apart, so a shake lasts about 180 ms and timestamps advance.
		Thread.sleep(15);
	}
}
