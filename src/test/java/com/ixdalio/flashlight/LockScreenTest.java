/*
 * Robolectric tests of FlashLightService on a locked screen. The keyguard shadow fakes the lock,
 * and Device feeds shakes in as accelerometer events. The tests observe the outcome through four
 * things: the views the service adds to its window manager, whether any sensor listener is
 * registered, the camera shadow, and the media player shadows recorded as they are created.
 * lockTheScreen prepares the players and locks the screen before each test. stopTheService
 * destroys whatever service start() built.
 */
package com.ixdalio.flashlight;

import static com.ixdalio.flashlight.Device.settle;
import static com.ixdalio.flashlight.Device.shake;
import static com.ixdalio.flashlight.Device.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

	private Application app;
	/**
	 * Set by start(). Stays null when a test never starts the service, so the teardown skips it.
	 */
	private ServiceController<FlashLightService> service;
	/**
	 * Filled in creation order by the listener installed before each test. player() takes the
	 * first entry with the wanted sound.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void lockTheScreen() {
		app = RuntimeEnvironment.getApplication();
		// Every source reports a 100 ms duration and no preparation delay, so the shadow players
		// can prepare and play without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Every test begins locked. Tests that need the unlocked state call locked(false)
		// themselves.
		locked(true);
	}

	@After
	public void stopTheService() {
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void onTheLockScreenShakesToggleTheTorch() throws Exception {
		// A screen-on start. The service is expected to have posted its foreground notification by
		// the time the start command returns.
		start(new Intent().putExtra("screenOff", false));
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

		Camera camera = shakeTheLightOn();
		assertEquals("torch", camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());

		// Lets a second pass between the shake that lit the torch and the one meant to switch it
		// off.
		Thread.sleep(1000);
		shake(app);
		// Switching off is seen as the camera released and the overlay removed. The flash mode
		// checked next is the last one set before the release.
		waitUntil(() -> shadowOf(camera).isReleased() && overlays().isEmpty());
		assertEquals("off", camera.getParameters().getFlashMode());

		// Unlocking alone, with no new start command, must end the sensor listening.
		locked(false);
		waitUntil(() -> !listening());
	}

	@Test
	public void whileTheLightIsOnItBeepsAndStopsByItself() throws Exception {
		// Both delays are "0", so the reminder and the auto stop are due as soon as the light is
		// on.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("REMINDER", true)
				.putString("TIME_REMINDER", "0").putBoolean("AUTOSTOPLED", true)
				.putString("TIME_AUTOSTOPLED", "0").commit();
		start(new Intent());
		Camera camera = shakeTheLightOn();
		ShadowMediaPlayer beep = player(R.raw.beep);

		// No second shake is sent: the light stops by itself. The beep keeps playing, and the
		// service still listens for the next shake.
		waitUntil(() -> shadowOf(camera).isReleased() && overlays().isEmpty());
		assertTrue(beep.isReallyPlaying());
		assertTrue(listening());
	}

	@Test
	@Config(shadows = Device.FussyCamera.class)
	public void aHeldCameraAStillPlayingClickOrARefusedFlashOffLeaveTheTorchWorking()
			throws Exception {
		start(new Intent());
		ShadowMediaPlayer clickOn = player(R.raw.click_on);
		// EMULATE makes the shadow react to calls made in a wrong state as a real player would, so
		// restarting a click that is still playing goes through that path.
		clickOn.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Both shadow flags are static, so each is set explicitly before the first shake.
		Device.FussyCamera.held = true;
		Device.FussyCamera.refusesFlashOff = false;
		shake(app);
		settle();
		// While another app holds the camera, a shake must add no overlay.
		assertTrue(overlays().isEmpty());

		Device.FussyCamera.held = false;
		Thread.sleep(1000);
		Camera camera = shakeTheLightOn();
		assertTrue(clickOn.isReallyPlaying());

		// From here on, setting the flash mode to "off" throws. The next shake must still release
		// the camera and remove the overlay.
		Device.FussyCamera.refusesFlashOff = true;
		Thread.sleep(1000);
		shake(app);
		waitUntil(() -> shadowOf(camera).isReleased() && overlays().isEmpty());
	}

	@Test
	public void unlockedOrScreenOffStartsLeaveNothingListening() throws Exception {
		locked(false);
		// Started while unlocked with the screen on, the service registers no sensor listener.
		start(new Intent().putExtra("screenOff", false));
		assertFalse(listening());

		locked(true);
		// Re-sends the intent the service was built with, now locked, as start id 2. That alone
		// starts listening.
		service.startCommand(0, 2);
		assertTrue(listening());
		// A screen-off start stops the listening, so the shake after it adds no overlay.
		service.withIntent(new Intent().putExtra("screenOff", true)).startCommand(0, 3);
		assertFalse(listening());
		shake(app);
		settle();
		assertTrue(overlays().isEmpty());
	}

	@Test
	public void theEnabledExtraSwitchesTheBootReceiverAndFalseStopsTheService() throws Exception {
		ComponentName receiver = new ComponentName(app, BCReceiver.class);
		PackageManager packages = app.getPackageManager();
		// The enabled extra switches the BCReceiver component's enabled state. With true, the
		// service also keeps running and listening.
		start(new Intent().putExtra("enabled", true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				packages.getComponentEnabledSetting(receiver));
		assertTrue(listening());

		// With enabled false, the receiver is disabled and the service stops itself.
		service.withIntent(new Intent().putExtra("enabled", false)).startCommand(0, 2);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				packages.getComponentEnabledSetting(receiver));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void broadcastsStartTheServiceAtBootInTorchModeAndOnScreenChanges() throws Exception {
		// No torchmode is stored yet, so the boot broadcast starts no service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		assertNull(shadowOf(app).getNextStartedService());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("torchmode", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		Intent boot = shadowOf(app).getNextStartedService();
		assertEquals(FlashLightService.class.getName(), boot.getComponent().getClassName());
		// The default of true makes the test fail unless the extra is present and false.
		assertFalse(boot.getBooleanExtra("screenOff", true));

		start(boot);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		settle();
		// Each screen broadcast restarts the service. The defaults are the opposite of the
		// expected values, so a missing screenOff extra fails the assertion.
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("screenOff", false));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		settle();
		assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("screenOff", true));
	}

	private void start(Intent intent) {
		// Creates the service, then sends one start command with flags 0 and start id 1.
		service = Robolectric.buildService(FlashLightService.class, intent).create().startCommand(0, 1);
	}

	/** Shakes until the overlay's camera runs, then lets its first preview frame arrive. */
	private Camera shakeTheLightOn() throws Exception {
		shake(app);
		waitUntil(() -> overlays().size() == 1);
		// The single overlay is the torch preview, and its camera field is read directly.
		Camera camera = ((CamPreviewTorch) overlays().get(0)).mCamera;
		waitUntil(() -> shadowOf(camera).isPreviewing());
		// Delivers one preview frame with no data, so anything waiting on the first frame can
		// proceed.
		shadowOf(camera).invokePreviewCallback(new byte[0]);
		return camera;
	}

	/** The service's player of the given sound. */
	private ShadowMediaPlayer player(int sound) {
		// Throws NoSuchElementException when no player of that sound has been created.
		return players.stream().filter(player -> player.getSourceResId() == sound).findFirst().get();
	}

	private List<View> overlays() {
		WindowManager windows = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
		// The views added through the service's window manager, read from its shadow.
		return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
	}

	private boolean listening() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Listening means at least one listener is registered with the sensor shadow.
		return !shadowOf(sensors).getListeners().isEmpty();
	}

	private void locked(boolean locked) {
		// The keyguard shadow's restricted input mode is how these tests lock and unlock the
		// device.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
				.setInRestrictedInputMode(locked);
	}
}
