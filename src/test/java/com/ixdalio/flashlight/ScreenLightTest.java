/*
 * Robolectric tests of the screen light. In screen mode, the main screen's power button starts
 * ScreenLightActivity for a result. The light opens in the colour stored as "screencol", or white
 * when none is stored. A hold followed by a drag picks a colour from the touch position, and
 * closing the light stores that colour for the next start. close() plays the activity's end and
 * hands RESULT_OK back, so the main screen returns to its off state.
 */
package com.ixdalio.flashlight;

import static com.ixdalio.flashlight.Device.image;
import static com.ixdalio.flashlight.Device.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.ixdalio.flashlightpro.FlashLightPro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenLightTest {

	@Test
	public void screenLightOpensInTheSavedColourTakesADraggedOneAndClosesFromItsButton()
			throws Exception {
		FlashLightPro app = Robolectric.buildActivity(FlashLightPro.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Switches to screen mode, so the power button starts the screen light instead of the
		// torch.
		app.findViewById(R.id.ivswitch).performClick();
		settle();

		ShadowActivity.IntentForResult started = powerOn(app);
		// Request code 1 is the one the screen light is started with.
		assertEquals(1, started.requestCode);
		ActivityController<ScreenLightActivity> light = open(started.intent);
		// With no colour stored, the light opens white.
		assertEquals(Color.WHITE, colourOf(light.get()));
		close(app, light, started);
		assertEquals("poweroff", image(app, R.id.ivmainbt));

		prefs.edit().putInt("screencol", Color.RED).commit();
		started = powerOn(app);
		light = open(started.intent);
		ScreenLightActivity screen = light.get();
		assertEquals(Color.RED, colourOf(screen));

		// Hold, then drag to the bottom of the middle: hue 180, full saturation.
		View lit = screen.findViewById(R.id.LayoutScreenLight);
		// Half the width picks hue 180, and the last row of pixels is the bottom.
		float x = lit.getWidth() / 2f;
		float y = lit.getHeight() - 1;
		long down = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The pause is real time as well as event time, so a hold measured on the clock also sees
		// 350 ms.
		Thread.sleep(350);
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 350, MotionEvent.ACTION_MOVE, x, y / 2, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 360, MotionEvent.ACTION_MOVE, x, y, 0));
		int dragged = colourOf(screen);
		// Hue 180 at full saturation is cyan, 0,255,255. Red may be up to 3 to allow for rounding.
		assertTrue(Color.red(dragged) < 4 && Color.green(dragged) == 255 && Color.blue(dragged) == 255);

		close(app, light, started);
		// Closing the light stored the dragged colour.
		assertEquals(dragged, prefs.getInt("screencol", 0));

		assertEquals(dragged, colourOf(open(powerOn(app).intent).get()));
	}

	private static ShadowActivity.IntentForResult powerOn(FlashLightPro app) throws Exception {
		app.findViewById(R.id.ivmainbt).performClick();
		settle();
		return shadowOf(app).getNextStartedActivityForResult();
	}

	private static void close(FlashLightPro app, ActivityController<ScreenLightActivity> light,
			ShadowActivity.IntentForResult started) throws Exception {
		light.get().findViewById(R.id.ivBtonOffScreen).performClick();
		assertTrue(light.get().isFinishing());
		light.pause().stop().destroy();
		// Delivers the light's result to the main screen, as the system would after the light
		// finishes.
		shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, null);
		settle();
	}

	private static ActivityController<ScreenLightActivity> open(Intent intent) {
		return Robolectric.buildActivity(ScreenLightActivity.class, intent).setup();
	}

	private static int colourOf(ScreenLightActivity screen) {
		// Expects the light's background to be a plain ColorDrawable; any other drawable makes the
		// cast fail.
		return ((ColorDrawable) screen.findViewById(R.id.LayoutScreenLight).getBackground()).getColor();
	}
}
