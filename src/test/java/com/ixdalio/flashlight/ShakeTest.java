/*
 * Tests the shake switch in the sliding drawer, which the setup opens on a fully created
 * FlashLightPro before each test. Once the switch is on, shakes fed through the Device helpers
 * must toggle the camera preview torch. A shake at the highest sensitivity seek value must not
 * toggle it. The first test also checks the saved "enabled" flag, the started FlashLightService
 * intent and the 300 ms vibration. It then checks that closing the drawer removes every sensor
 * listener and that pausing stores the seek bar value.
 */
package com.ixdalio.flashlight;

import static com.ixdalio.flashlight.Device.lieStill;
import static com.ixdalio.flashlight.Device.image;
import static com.ixdalio.flashlight.Device.settle;
import static com.ixdalio.flashlight.Device.shake;
import static com.ixdalio.flashlight.Device.waitForTorch;
import static com.ixdalio.flashlight.Device.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;

import com.ixdalio.flashlightpro.FlashLightPro;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

	private ActivityController<FlashLightPro> controller;
	private FlashLightPro app;
	private CamPreviewTorch preview;

	@Before
	public void openTheDrawer() throws Exception {
		// Gives every media source a 100 ms duration and no preparation delay, because
		// Robolectric's shadow player rejects data sources it has no info for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		controller = Robolectric.buildActivity(FlashLightPro.class).setup();
		app = controller.get();
		preview = (CamPreviewTorch) app.findViewById(R.id.previewTorch);
		((SlidingDrawer) app.findViewById(R.id.sdrawer)).open();
		settle();
	}

	@Test
	public void shakeInTheOpenDrawerTogglesTheTorch() throws Exception {
		app.findViewById(R.id.ivSwitchService).performClick();
		settle();
		assertEquals("slideright", image(app, R.id.ivSwitchService));
		assertEquals("shakeon", image(app, R.id.ivSwitchServiceStatus));
		assertEquals("tabon", image(app, R.id.handle));
		// waitUntil is used wherever the change is expected to show up after the click returns
		// rather than at once.
		waitUntil(() -> image(app, R.id.shakeimge).equals("handanim2"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("enabled", false));
		waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(FlashLightService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("enabled", false));

		shake(app);
		waitForTorch(app);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());

		// Real time passes between shakes, and each later shake is expected to flip the preview
		// between invisible and visible.
		Thread.sleep(1000);
		shake(app);
		waitUntil(() -> preview.getVisibility() == View.INVISIBLE);
		Thread.sleep(1000);
		shake(app);
		waitUntil(() -> preview.getVisibility() == View.VISIBLE);

		((SlidingDrawer) app.findViewById(R.id.sdrawer)).close();
		waitUntil(() -> preview.getVisibility() == View.INVISIBLE);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Closing the drawer is expected to unregister the shake listener, leaving the sensor
		// manager with none.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());

		((SeekBar) app.findViewById(R.id.seekBar)).setProgress(12);
		// Pausing is where the seek bar value 12 is expected to be saved under the key
		// "sensibility".
		controller.pause();
		assertEquals(12, prefs.getInt("sensibility", 0));
	}

	@Test
	public void noShakeIsCountedBelowTheSensitivity() throws Exception {
		app.findViewById(R.id.ivSwitchService).performClick();
		((SeekBar) app.findViewById(R.id.seekBar)).setProgress(0);
		lieStill(app);
		((SeekBar) app.findViewById(R.id.seekBar)).setProgress(FlashLightActivity.SEEKMAX);
		shake(app);
		settle();
		assertNull(preview.mCamera);
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		controller.pause();
	}
}
