/*
 * Runs as a foreground service that turns the phone's camera light on and off with a shake, but
 * only while the lock screen is showing. Each start goes through handleCommand, which rereads the
 * preferences and then either arms or disarms shake detection. Arming with registerSensor creates
 * a ShakeDetector and a watcher thread that ticks once a second. On each tick the thread plays the
 * reminder beep, runs the auto-stop timer, holds a wake lock while the light is on, and tears
 * everything down once the device is unlocked. notifyShake toggles the light by opening the camera
 * behind a 1x1 overlay preview, and removePreview releases that preview again.
 */
package com.ixdalio.flashlight;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

public class FlashLightService extends Service implements ShakeDetector.IShakeDetect {

	final String TAG = "****FlashLightService****";
	/**
	 * Vibration length in milliseconds for each shake that notifyShake accepts.
	 */
	final public static long vibrateNormal = 300;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so it returns no binder.
		return null;
	}

	private Camera mCamera;
	private ShakeDetector mShakeDetector;
	/**
	 * Non-null only while the light is on through the preview; removePreview clears it together
	 * with mCamera.
	 */
	private CamPreviewTorch mView;
	private boolean mTorchMode;
	/**
	 * mInit is true from registerSensor until unregisterSensor; it blocks a second detector and
	 * thread, and notifyShake needs it. mSelfStop is set only when the enabled extra is false, so
	 * onDestroy does not schedule a restart.
	 */
	private boolean mInit, mSelfStop;

	/**
	 * Static so the players outlive a service instance; handleCommand creates them once, and
	 * onDestroy releases them and sets them to null.
	 */
	private static MediaPlayer mp_beep;
	private static MediaPlayer mp_clickOFF;
	private static MediaPlayer mp_clickON;

	private int mSensibility;
	private boolean mSoundOn;

	private boolean mLightOn;

	private KeyguardManager mKeyguardManager;

	private boolean mReminder;
	/**
	 * Reset at light-on and at each beep, so the reminder repeats every interval rather than
	 * firing once.
	 */
	private long mLightOnStartTime;
	private int mReminderMins;

	private boolean mAutoStop;
	/**
	 * Reset at light-on and each time auto-stop fires; the watcher compares it against
	 * mAutoStopMins.
	 */
	private long mLightAutoStopTime;
	private int mAutoStopMins;

	/**
	 * True while the camera is being opened, until the first preview frame arrives or opening
	 * fails; shakes are ignored during that time.
	 */
	private boolean mLocked;

	private PowerManager pm = null;

	/**
	 * Volatile so a running watcher sees when it has been replaced; each watcher compares this
	 * field with itself to decide whether to keep going.
	 */
	private volatile Thread mThread;

	@Override
	public void onCreate() {
		super.onCreate();
		if (FlashLightActivity.DEBUG)
			Log.e(TAG, "onCreate");
		// An empty Notification keeps the service in the foreground, using the app_name resource
		// id as the notification id.
		startForeground(R.string.app_name, new Notification());

		// handleCommand repeats this registration; the null check keeps it to one receiver per
		// instance.
		if (mReceiver == null) {
			// register deregister screen on off
			try {
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				mReceiver = new BCReceiver();
				registerReceiver(mReceiver, filter);
			} catch (Exception e) {
				if (FlashLightActivity.DEBUG)
					Log.e(TAG, "Error registring receiver:" + e.getMessage());
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// START_STICKY lets the system recreate the service with a null intent, and handleCommand
		// ignores a null intent.
		return START_STICKY;
	}

	/**
	 * Switches the BCReceiver component in the manifest on or off; DONT_KILL_APP keeps the running
	 * process alive through the change.
	 */
	private void enableServiceAndBootup(boolean enabled) {

		if (FlashLightActivity.DEBUG)
			Log.e(TAG, "enableServiceAndBootup :" + enabled);

		final int componentState;
		if (enabled) {
			componentState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		} else {
			componentState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}

		ComponentName component = new ComponentName(this, BCReceiver.class);
		getPackageManager().setComponentEnabledSetting(component,
				componentState, PackageManager.DONT_KILL_APP);
	}

	public void handleCommand(Intent intent) {
		if (FlashLightActivity.DEBUG)
			Log.e(TAG, "onStart");

		// A sticky restart arrives here: no preferences are reloaded and the sensor state is left
		// as it is.
		if (intent == null) {
			if (FlashLightActivity.DEBUG)
				Log.e(TAG, "onStart intent null return");
		} else {

			//enable or disable service when change preference
			boolean available = false;
			final Bundle bundle = intent.getExtras();
			if( bundle == null ){
				available = false;
			} else{
				// Only the presence of the "enabled" key acts; starts without it leave the
				// component state unchanged.
				available = bundle.containsKey("enabled");
			}

			if( available ){
				if (FlashLightActivity.DEBUG)
					Log.e(TAG, "enabled extra present");

				// The key is known to be present here, so the default of true only covers a value
				// of the wrong type.
				boolean enabled = intent.getBooleanExtra("enabled", true);
				enableServiceAndBootup(enabled);
				if( !enabled ){
					mSelfStop = true;
					// mSelfStop is set before stopSelf so that onDestroy skips the restart alarm.
					stopSelf();
					return;
				}
			}

			if (mReceiver == null) {
				// register deregister screen on off
				try {
					IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
					filter.addAction(Intent.ACTION_SCREEN_OFF);
					mReceiver = new BCReceiver();
					registerReceiver(mReceiver, filter);
				} catch (Exception e) {
					if (FlashLightActivity.DEBUG)
						Log.e(TAG, "Error registring receiver:" + e.getMessage());
				}
			}

			// The three players are created and cleared together, so checking mp_beep stands for
			// all of them.
			if (mp_beep == null) {
				mp_beep = MediaPlayer.create(this, R.raw.beep);
				mp_clickON = MediaPlayer.create(this, R.raw.click_on);
				mp_clickOFF = MediaPlayer.create(this, R.raw.click_off);
			}

			SharedPreferences preferences;
			try	{
				// MODE_MULTI_PROCESS rereads the file, so changes made in another process are
				// seen; if the call throws, the default preferences are used instead.
				preferences = getSharedPreferences(getPackageName()
						+ "_preferences", Context.MODE_MULTI_PROCESS);
			}catch( Exception e )		{
				preferences = PreferenceManager
						.getDefaultSharedPreferences(this);
			}

			mSensibility = preferences.getInt("sensibility", 10);
			mTorchMode = preferences.getBoolean("torchmode", true);
			mSoundOn = preferences.getBoolean("sound", true);

			mReminder = preferences.getBoolean("REMINDER", false);
			// The time settings are stored as strings; a non-numeric value throws out of
			// handleCommand before the sensor state changes.
			mReminderMins = Integer.parseInt(preferences.getString(
					"TIME_REMINDER", "5"));

			mAutoStop = preferences.getBoolean("AUTOSTOPLED", false);
			mAutoStopMins = Integer.parseInt(preferences.getString(
					"TIME_AUTOSTOPLED", "10"));

			// Without this extra a start counts as screen-on.
			boolean screenOff = intent.getBooleanExtra("screenOff", false);

			if (!screenOff) {

				if (FlashLightActivity.DEBUG)
					Log.e(TAG, "onStart receiver screen on");

				mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

				// Arms only with torch mode on and the lock screen up; otherwise it tears down,
				// which also turns a lit light off.
				if (mTorchMode && mKeyguardManager.inKeyguardRestrictedInputMode())   {
					registerSensor();

				} else {
					unregisterSensor();
					if (FlashLightActivity.DEBUG) {
						if (!mTorchMode) {
							if (FlashLightActivity.DEBUG)
								Log.e(TAG, "not in toch mode mode do nothing");

						} else {
							if (FlashLightActivity.DEBUG)
								Log.e(TAG,
										"keyguardManager is not in restricted mode do nothing");

						}
					}
				}

			} else {

				if (FlashLightActivity.DEBUG)
					Log.e(TAG, "onStart receiver screen off");

				// screen off unregister sensor
				unregisterSensor();
			}
		}
	}

	/**
	 * Synchronized on the service together with unregisterSensor and notifyShake, so arming,
	 * teardown and toggling never overlap.
	 */
	private synchronized void registerSensor() {
		if (FlashLightActivity.DEBUG)
			Log.e(TAG, "register SENSOR_SERVICE");

		if (!mInit) {


			if (pm == null)
				pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			if (mShakeDetector == null)
				mShakeDetector = new ShakeDetector(getApplicationContext());
			// init receives the sensibility preference and this service as callback, then
			// registerGesture starts delivering shakes to notifyShake.
			mShakeDetector
					.init(mSensibility, FlashLightService.this);

			mShakeDetector.registerGesture();
			mInit = true;

			mThread = new Thread() {

				public void run() {

					// The 30-second wake-lock grace period is measured from here until the light
					// first comes on.
					long lastLightOnTime = System.currentTimeMillis();
					PowerManager.WakeLock wl = null;

					// mShakeDetector is read without a lock. unregisterSensor sets it to null,
					// which stops this loop on its next check; a newer watcher also stops it.
					while (mShakeDetector != null && mThread == this) {
						try {
							// One-second ticks give the timers about one second of resolution; an
							// interrupt ends the loop.
							Thread.sleep(1000);
						} catch (Exception e) {
							break;
						}
						// reminder led
						if (mLightOn) {
							// With mReminderMins at 5, a beep plays once the light has been on for
							// more than 300000 ms, and the reset starts the next 5-minute wait.
							if (mReminder
									&& System.currentTimeMillis()
											- mLightOnStartTime > mReminderMins * 60000) {
								mLightOnStartTime = System.currentTimeMillis();
								try {
									if (mp_beep.isPlaying())
										mp_beep.stop();
									mp_beep.start();
								} catch (Exception ex) {
								}
							}

							// With mAutoStopMins at 10, after more than 600000 ms notifyShake
							// flips mLightOn to false and removes the preview, unless a camera
							// open is still pending.
							if (mAutoStop
									&& System.currentTimeMillis()
											- mLightAutoStopTime > mAutoStopMins * 60000) {
								mLightAutoStopTime = System.currentTimeMillis();
								notifyShake();
							}

							lastLightOnTime = System.currentTimeMillis();
							//start wake lock
							if (wl == null) {
								try {
									if (FlashLightActivity.DEBUG)
										Log.e(TAG,
												"mLightOn is on WakeLock acquire");
									// The lock turns the screen on and keeps it bright;
									// ON_AFTER_RELEASE keeps it on a little longer after release.
									// It is created once per lit period.
									wl = pm.newWakeLock(
											PowerManager.SCREEN_BRIGHT_WAKE_LOCK
													| PowerManager.ACQUIRE_CAUSES_WAKEUP
													| PowerManager.ON_AFTER_RELEASE,
											TAG);
									wl.acquire();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						} else if (wl != null
								&& (System.currentTimeMillis() - lastLightOnTime > 30000)) {
							// stop wl
							try {
								// Released only after the light has been off for more than 30000
								// ms, so a quick off-then-on keeps the same lock.
								if (FlashLightActivity.DEBUG)
									Log.e(TAG,
											"mLightOn is off WakeLock release");
								wl.release();
							} catch (Exception e) {
							}
							wl = null;

						}

						// keep running while the device stays locked
						if (mKeyguardManager == null
								|| mKeyguardManager
										.inKeyguardRestrictedInputMode())  {
							if (FlashLightActivity.DEBUG)
								Log.e(TAG,
										"inKeyguardRestrictedInputMode false continue");
							continue;
						} else {
							if (FlashLightActivity.DEBUG)
								Log.e(TAG,
										"inKeyguardRestrictedInputMode RETURN TRUE EXIT");
							// Unlocking ends the loop, and the thread then disarms the service
							// itself.
							break;
						}
					}
					// Only the current watcher tears down, so an old thread that ends late cannot
					// remove a newer detector.
					if (mThread == this)
						unregisterSensor();
					// A lock still held when the loop ends is released here.
					if (wl != null) {
						if (FlashLightActivity.DEBUG)
							Log.e(TAG, "WakeLock not null WakeLock release");
						wl.release();
					}
				};
			};
			mThread.start();
		} else {
			if (FlashLightActivity.DEBUG)
				Log.e(TAG, "sensors not null skeep");
		}
	}

	private synchronized void unregisterSensor() {
		if (FlashLightActivity.DEBUG)
			Log.e(TAG, "unregisterSensor called");

		// The camera and overlay are released before the detector is removed.
		removePreview();

		if (mShakeDetector != null) {
			mShakeDetector.unregisterGesture();
			mShakeDetector.clean();
			mShakeDetector = null;
		}

		// Clearing mInit lets the next registerSensor build a fresh detector and thread.
		mInit = false;

		if (FlashLightActivity.DEBUG)
			Log.e(TAG, "***mKeyguardManager set null");

		// handleCommand sets this again on the next screen-on start.
		mKeyguardManager = null;

		//reset state turn off preference
		if (mTorchMode) {
			// mLightOn only changes in torch mode, so it is reset only in that mode.
			mLightOn = false;
		}
	}

	private void removePreview() {
		if (mView != null) {
			if (FlashLightActivity.DEBUG)
				Log.e(TAG, "delete view");
			try {
				// Errors such as removing a view that was never added are swallowed; finally still
				// drops both references, so the next light-on starts clean.
				mView.stopCamera();
				WindowManager wm = (WindowManager) this
						.getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(mView);
			} catch (Exception e) {
			} finally {
				mView = null;
				mCamera = null;
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unless the stop came from enabled=false, a one-shot alarm restarts the service 300000 ms
		// (5 minutes) of elapsed realtime later. ELAPSED_REALTIME does not wake the device, so the
		// alarm fires at the next wake after that time.
		if( !mSelfStop ){
			if (FlashLightActivity.DEBUG)
				Log.e(TAG, "onDestroy without selfstop! schedule new restart using alarm");

			try{
				Intent intent_service=new Intent(this,FlashLightService.class);
				PendingIntent pintent=PendingIntent.getService(this, 0, intent_service, 0);
				AlarmManager alarm=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
				alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+300000, pintent);
			}catch(Exception e){}
		}

		if (mReceiver != null)
			unregisterReceiver(mReceiver);
		mReceiver = null;
		unregisterSensor();
		// Releasing and then setting the static players to null lets the next instance recreate
		// them in handleCommand.
		if (mp_beep != null)
			mp_beep.release();
		if (mp_clickON != null)
			mp_clickON.release();
		if (mp_clickOFF != null)
			mp_clickOFF.release();
		mp_beep = null;
		mp_clickON = null;
		mp_clickOFF = null;
		if (FlashLightActivity.DEBUG)
			Log.e(TAG, "onDestroy called is selfstop:"+mSelfStop);
	}

	private BroadcastReceiver mReceiver;

	@SuppressLint("InlinedApi")
	@Override
	public synchronized void notifyShake() {
		// A shake counts only while the detector is armed and no camera open is pending.
		if (mInit && !mLocked) {
			try {
				Vibrator v = (Vibrator) getApplicationContext()
						.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(vibrateNormal);
			} catch (Exception e) {
			}
			if (FlashLightActivity.DEBUG)
				Log.e(TAG, "notifyShake");
			if (mTorchMode) {
				// The click sound is chosen by the new state; seekTo(0) restarts a click that is
				// already playing.
				mLightOn = !mLightOn;
				if (mSoundOn) {
					if (mLightOn) {
						try {
							if (mp_clickON.isPlaying())
								mp_clickON.seekTo(0);
							mp_clickON.start();
						} catch (Exception ex) {
						}
					} else {
						try {
							if (mp_clickOFF.isPlaying())
								mp_clickOFF.seekTo(0);
							mp_clickOFF.start();
						} catch (Exception ex) {
						}
					}
				}

				if (mLightOn) {
					// Both the reminder timer and the auto-stop timer restart when the light comes
					// on.
					mLightOnStartTime = System.currentTimeMillis();
					mLightAutoStopTime = System.currentTimeMillis();

					// A view left over from earlier is reused rather than stacked.
					if (mView == null) {
						// Further shakes are blocked until the first preview frame shows that the
						// camera is running.
						mLocked = true;
						if (FlashLightActivity.DEBUG)
							Log.e(TAG, "create view");
						try {
							mView = new CamPreviewTorch(FlashLightService.this);

							// Camera.open takes the first back-facing camera; if it throws, for
							// example when the camera is busy, the catch below undoes the setup.
							mCamera = Camera.open();
							mView.setCamera(mCamera);
							mView.startCamPreview();
							// The first frame unhooks the callback and clears mLocked, so the
							// block lasts only until the preview is actually running.
							mCamera.setPreviewCallback(new Camera.PreviewCallback() {
								@Override
								public void onPreviewFrame(byte[] data,
										Camera camera) {
									try{

										if( mCamera != null ){
											mCamera.setPreviewCallback(null);
										}
									}catch(Exception e){}
									mLocked = false;
								}
							});

							// The preview needs an attached surface, so a 1x1 translucent system
							// overlay is used; it takes no focus and no touches.
							WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
									WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
											| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
							WindowManager wm = (WindowManager) this
									.getSystemService(Context.WINDOW_SERVICE);
							wm.addView(mView, params);
						} catch (Exception e) {
							// The camera could not be had: the half-built preview goes and the
							// light stays off, so the next shake tries again.
							removePreview();
							mLightOn = false;
							mLocked = false;
						}
					}
				} else {
					if (FlashLightActivity.DEBUG)
						Log.e(TAG, "removew preview");
					// Turning the light off means removing the preview and releasing the camera.
					removePreview();
				}
			}
		}
	}

}
