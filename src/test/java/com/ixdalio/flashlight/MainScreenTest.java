/*
 * Robolectric tests of the FlashLightPro main screen. Most checks compare the resource names of
 * the drawables that its ImageViews show, through Device.image. Each test builds a fresh activity
 * with setup(), clicks views, and then idles the main looper or polls with Device helpers until
 * the app's threads have acted. Settings that must survive a restart are checked through the
 * default shared preferences and a second activity. Tests that change statics, such as device
 * identity, camera parameters or the preview's autofocus flags, restore them in finally blocks.
 */
package com.ixdalio.flashlight;

import static com.ixdalio.flashlight.Device.destroySurface;
import static com.ixdalio.flashlight.Device.image;
import static com.ixdalio.flashlight.Device.settle;
import static com.ixdalio.flashlight.Device.waitForTorch;
import static com.ixdalio.flashlight.Device.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.ixdalio.flashlightpro.FlashLightPro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void startShowsTorchModeAndBattery() throws Exception {
		FlashLightPro app = Robolectric.buildActivity(FlashLightPro.class).setup().get();
		// Level 45 of scale 50 is 90%, which is expected to show bat10, the same image as the 100%
		// reading further down.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
		settle();

		// A first start is expected in torch mode, with the drawer shown, the light off, sound on
		// and autostart off.
		assertEquals("bottomledon", image(app, R.id.ivblocdown));
		assertEquals("sliderleft", image(app, R.id.ivswitch));
		assertEquals(View.VISIBLE, app.findViewById(R.id.sdrawer).getVisibility());
		assertEquals("poweroff", image(app, R.id.ivmainbt));
		assertEquals("sonon", image(app, R.id.ivsound));
		assertEquals("autostartoff", image(app, R.id.ivauto));
		assertEquals("bat10", image(app, R.id.ivbattery));

		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 100));
		settle();
		// 3 of 100 gives 3%, which shows bat1.
		assertEquals("bat1", image(app, R.id.ivbattery));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
		settle();
		assertEquals("bat10", image(app, R.id.ivbattery));
	}

	@Test
	public void powerButtonSwitchesTheTorchOnAndOff() throws Exception {
		FlashLightPro app = Robolectric.buildActivity(FlashLightPro.class).setup().get();
		CamPreviewTorch preview = (CamPreviewTorch) app.findViewById(R.id.previewTorch);

		// The torch comes on asynchronously. The test polls for the running preview and for a wake
		// lock instead of asserting at once.
		app.findViewById(R.id.ivmainbt).performClick();
		waitForTorch(app);
		waitUntil(() -> ShadowPowerManager.getLatestWakeLock() != null);
		Camera camera = preview.mCamera;
		assertEquals("torch", camera.getParameters().getFlashMode());
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("poweron", image(app, R.id.ivmainbt));
		assertEquals("topon", image(app, R.id.ivbloctop));
		// While the light is on, the sound button and the drawer are hidden.
		assertEquals(View.GONE, app.findViewById(R.id.ivsound).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.sdrawer).getVisibility());

		// Keeps the lock taken at switch-on, since the check below must apply to that lock and not
		// to any later one.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		app.findViewById(R.id.ivmainbt).performClick();
		// Switching off hides the preview and releases the wake lock. The camera is released only
		// after the hidden preview's surface is destroyed, which the test does by hand as the
		// device would.
		waitUntil(() -> preview.getVisibility() == View.INVISIBLE && !wakeLock.isHeld());
		destroySurface(preview);
		waitUntil(() -> shadowOf(camera).isReleased());
		assertEquals("off", camera.getParameters().getFlashMode());
		assertNull(preview.mCamera);
		assertEquals("poweroff", image(app, R.id.ivmainbt));
		assertEquals("topoff", image(app, R.id.ivbloctop));
		assertEquals(View.VISIBLE, app.findViewById(R.id.ivsound).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.sdrawer).getVisibility());
	}

	@Test
	public void galaxyTabReachesTheCameraOnEverySwitchOn() throws Exception {
		// The preview keeps the autofocus technique in statics: leave them as they were.
		Field offAutoFocus = CamPreviewTorch.class.getDeclaredField("mUseOffAutoFocus");
		Field cancelAutoFocus = CamPreviewTorch.class.getDeclaredField("mUseCancelAutoFocus");
		offAutoFocus.setAccessible(true);
		cancelAutoFocus.setAccessible(true);
		boolean usedOffAutoFocus = offAutoFocus.getBoolean(null);
		boolean usedCancelAutoFocus = cancelAutoFocus.getBoolean(null);
		// Sets the manufacturer and device name for which the test expects the preview to keep its
		// camera across switch-off.
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setDevice("GT-P1000");
		try {
			FlashLightPro app = Robolectric.buildActivity(FlashLightPro.class).setup().get();
			CamPreviewTorch preview = (CamPreviewTorch) app.findViewById(R.id.previewTorch);
			View power = app.findViewById(R.id.ivmainbt);
			power.performClick();
			waitForTorch(app);
			Camera camera = preview.mCamera;
			// Runs two full cycles: wait for an autofocus request, switch off, destroy the
			// surface, check the camera is kept, then switch on again.
			for (int i = 0; i < 2; i++) {
				waitUntil(() -> shadowOf(camera).hasRequestedAutoFocus());
				settle();
				power.performClick();
				settle();
				destroySurface(preview);
				settle();
				// Unlike the previous test, the same camera stays open after switch-off and
				// surface loss.
				assertEquals(camera, preview.mCamera);
				// Clears the shadow's pending autofocus request, so the next wait only passes on a
				// new request.
				camera.cancelAutoFocus();
				power.performClick();
			}
			waitUntil(() -> shadowOf(camera).hasRequestedAutoFocus());
			assertEquals("poweron", image(app, R.id.ivmainbt));
		} finally {
			// Puts both statics back even when an assertion failed, so later tests start from the
			// values read above.
			offAutoFocus.setBoolean(null, usedOffAutoFocus);
			cancelAutoFocus.setBoolean(null, usedCancelAutoFocus);
		}
	}

	@Test
	public void switchTogglesTheModeWhichIsKeptForTheNextStart() throws Exception {
		ActivityController<FlashLightPro> controller = Robolectric.buildActivity(FlashLightPro.class).setup();
		FlashLightPro app = controller.get();
		// The first click enters screen mode, where the drawer is hidden.
		app.findViewById(R.id.ivswitch).performClick();
		settle();
		assertEquals("bottomscreenon", image(app, R.id.ivblocdown));
		assertEquals("slideright", image(app, R.id.ivswitch));
		assertEquals(View.GONE, app.findViewById(R.id.sdrawer).getVisibility());
		app.findViewById(R.id.ivswitch).performClick();
		settle();
		assertEquals("bottomledon", image(app, R.id.ivblocdown));
		assertEquals(View.VISIBLE, app.findViewById(R.id.sdrawer).getVisibility());
		// A third click leaves screen mode, and the stored setting is written by the time the
		// activity is destroyed.
		app.findViewById(R.id.ivswitch).performClick();
		app.finish();
		controller.pause().stop().destroy();
		// The default of true makes the check fail unless false was stored.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("torchmode", true));

		FlashLightPro next = Robolectric.buildActivity(FlashLightPro.class).setup().get();
		settle();
		// The new activity reads the stored mode and opens in screen mode.
		assertEquals("bottomscreenon", image(next, R.id.ivblocdown));
	}

	@Test
	public void withoutFlashTheAppStaysInScreenModeAndOffersABugReport() throws Exception {
		// Removing the supported flash modes from these parameters makes the camera look
		// flashless. The test relies on later cameras reporting the same parameters, and puts the
		// flattened original back at the end.
		Camera.Parameters parameters = Camera.open().getParameters();
		String supported = parameters.flatten();
		parameters.remove("flash-mode-values");
		try {
			FlashLightPro app = Robolectric.buildActivity(FlashLightPro.class).setup().get();
			settle();
			assertEquals("bottomnoled", image(app, R.id.ivblocdown));
			assertEquals(View.GONE, app.findViewById(R.id.sdrawer).getVisibility());

			app.findViewById(R.id.ivswitch).performClick();
			settle();
			// Without a flash, the switch keeps screen mode and shows the LED problem dialog
			// instead.
			assertEquals("bottomnoled", image(app, R.id.ivblocdown));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.led_prob_title), shadowOf(dialog).getTitle());
			// The positive button opens a chooser around a mail intent that carries the bug
			// report.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();

			Intent chooser = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals("bug report: Flashlight LED Genius PRO", mail.getStringExtra(Intent.EXTRA_SUBJECT));
			// The report text includes the app name and version line.
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Flashlight LED Genius PRO version: 1\n"));

			app.findViewById(R.id.ivmainbt).performClick();
			// In screen mode, the power button starts ScreenLightActivity instead of the torch.
			assertEquals(ScreenLightActivity.class.getName(),
					shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		} finally {
			parameters.unflatten(supported);
		}
	}

	@Test
	public void soundButtonTurnsTheClickSoundsOffAndOn() throws Exception {
		List<ShadowMediaPlayer> created = new ArrayList<>();
		// Same player setup as the lock screen tests, so that sounds can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
		FlashLightPro app = Robolectric.buildActivity(FlashLightPro.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Map<Integer, ShadowMediaPlayer> players = new HashMap<>();
		// Keyed by sound resource. A later player of the same sound replaces an earlier one.
		created.forEach(player -> players.put(player.getSourceResId(), player));

		app.findViewById(R.id.ivsound).performClick();
		settle();
		assertEquals("sonoff", image(app, R.id.ivsound));
		assertFalse(prefs.getBoolean("sound", true));
		app.findViewById(R.id.ivmainbt).performClick();
		settle();
		// With sound off, switching the light on plays no click.
		assertFalse(players.get(R.raw.click_on).isReallyPlaying());

		app.findViewById(R.id.ivsound).performClick();
		settle();
		assertEquals("sonon", image(app, R.id.ivsound));
		assertTrue(prefs.getBoolean("sound", false));
		// Turning sound back on plays the snd sound at once.
		assertTrue(players.get(R.raw.snd).isReallyPlaying());
		app.findViewById(R.id.ivmainbt).performClick();
		settle();
		// With sound on, switching the light off plays the off click.
		assertTrue(players.get(R.raw.click_off).isReallyPlaying());
	}

	@Test
	public void autoStartSwitchesTheLightOnAsTheScreenOpens() throws Exception {
		// An autostart extra lights the torch as soon as the activity opens.
		FlashLightPro started = Robolectric.buildActivity(FlashLightPro.class,
				new Intent().putExtra("autostart", true)).setup().get();
		waitForTorch(started);

		ActivityController<FlashLightPro> controller = Robolectric.buildActivity(FlashLightPro.class).setup();
		FlashLightPro app = controller.get();
		settle();
		// Without the extra and with autoflash not stored, the light stays off.
		assertEquals("poweroff", image(app, R.id.ivmainbt));
		app.findViewById(R.id.ivauto).performClick();
		settle();
		assertEquals("autostarton", image(app, R.id.ivauto));
		// The autostart button stores autoflash as true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("autoflash", false));
		app.finish();
		controller.pause().stop().destroy();

		FlashLightPro next = Robolectric.buildActivity(FlashLightPro.class).setup().get();
		// A later start reads autoflash and lights the torch by itself.
		waitForTorch(next);
		assertEquals("poweron", image(next, R.id.ivmainbt));
	}
}
