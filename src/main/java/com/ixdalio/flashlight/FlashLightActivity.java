/*
 * Runs the main flashlight screen, where the power button toggles either a camera-flash torch or a
 * full-screen light activity depending on torch mode. Side buttons toggle click sounds, auto-start
 * and a shake-to-toggle mode, all stored in the default shared preferences. Button handlers flip
 * mMainOnOff and call switchBtn, which drives setTorch or launches ScreenLightActivity, updates
 * the controls through the main-thread Handler and takes or drops a screen wake lock on a worker
 * thread. onStart probes the camera once for flash support, and that result decides whether torch
 * mode and the shake drawer are offered. onPause turns the light off, and onStop, when finishing,
 * releases players, the battery receiver and view references.
 */
package com.ixdalio.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;

import com.flurry.android.FlurryAgent;

import java.util.List;

/**
 * Shake callbacks arrive in notifyShake, which toggles the torch like the power button but skips
 * switchBtn's UI and wake-lock handling.
 */
public class FlashLightActivity extends Activity implements ShakeDetector.IShakeDetect {

	/**
	 * Whether the light should be on; every toggle path flips this first, then calls switchBtn or
	 * setTorch to act on the new value.
	 */
	private boolean mMainOnOff;
	/**
	 * True lights the camera flash, false opens ScreenLightActivity; it is forced false when no
	 * flash is found and saved as "torchmode" when the activity finishes.
	 */
	private boolean mTorchMode = true;

	final String TAG = "FlashLight";
	private PowerManager mPm = null;
	private PowerManager.WakeLock mWl = null;
	private boolean mAutoStart;
	
	/**
	 * Shake mode on or off, loaded from the "enabled" preference; being static, it is shared by
	 * every instance of this activity in the process.
	 */
	private static boolean mIsEnabled;
	
	/**
	 * Set once per instance in onStart from the camera probe plus the model list in
	 * isSamsungForced.
	 */
	private static boolean mFlashCompatible;

	/**
	 * Seek bar progress in 0..SEEKMAX, passed to ShakeDetector.init and used to pace the help
	 * animation.
	 */
	private static int mSensibility;

	public static String APP_API_ID = "YOUR_APP_API_ID";
	protected static String PACKAGE_NAME = "com.ixdalio.flashlight";
	protected static String FLURRY_ID = "YOUR_FLURRY_API_KEY";
	protected static String APP_NAME = "Flashlight LED Genius";
	protected static String P0 = "android-flashlight-header";
	protected static String P1 = "comidmobileflashlight";
	
	/**
	 * Upper bound of the sensitivity seek bar and the divisor in the help-animation delay formula.
	 */
	public static final int SEEKMAX = 30;

	public static boolean DEBUG = false;
	private boolean mSoundOn;

	private Camera mCamera;

	private CamPreviewTorch mPreview;
	private ImageView mIvmainBtn;
	private ImageView mIvtop;
	private ImageView mViewswitch;
	private ImageView mViewbottom;
	private SlidingDrawer mSlider;
	private ImageView mSound;
	private ImageView mAuto;
	private ImageView mImvswitch;
	private ImageView mIvmoreapps;
	private ImageView mIvSettings;

	private MediaPlayer mp_clickON;
	private MediaPlayer mp_clickOFF;
	private MediaPlayer mp_shake;
	private MediaPlayer mp_soundOn;

	private Handler mHandler;
	/**
	 * Guards the one-time view lookup and flash probe in onStart, so later restarts of the same
	 * instance skip them.
	 */
	private boolean mInit;
	/**
	 * True between onPause and onResume; lets setTorch(false) drop the camera reference even when
	 * the preview reports it cannot release it.
	 */
	private boolean mForceCleanCam;

	/**
	 * Battery charge as a percentage, written by the battery receiver and read by
	 * updateBatteryLevel.
	 */
	private int mCurBattLevel;
	private BroadcastReceiver mIntentReceiver;
	private IntentFilter mIntentFilter;
	
	private SharedPreferences mPrefs;
	private boolean mAutoOn;
	private ShakeDetector mShakeDetect;
	/**
	 * Non-null while a setTorch worker runs; setTorch ignores calls made during that time.
	 */
	private Thread mTorchThread;
	/**
	 * Loop condition for the help animation thread; clearing it ends the loop after the current
	 * sleep.
	 */
	private boolean mAnimHelp;
	private Thread mAnimHelpThread;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		mPreview = (CamPreviewTorch) findViewById(R.id.previewTorch);

		mPm = (PowerManager) getSystemService(POWER_SERVICE);

		// Any failure creating the players is swallowed; later start calls all sit inside try
		// blocks, so a missing sound only stays silent.
		try {
			mp_clickON = MediaPlayer.create(this, R.raw.click_on);
			mp_clickOFF = MediaPlayer.create(this, R.raw.click_off);
			mp_shake = MediaPlayer.create(this, R.raw.shake);
			mp_soundOn = MediaPlayer.create(this, R.raw.snd);
		} catch (Exception e) {
		}
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Defaults when nothing is stored: shake mode off, sensitivity 10, sounds on, auto-start
		// off.
		mIsEnabled = mPrefs.getBoolean("enabled", false);

		mSensibility = mPrefs.getInt("sensibility", 10);
		
		mSoundOn = mPrefs.getBoolean("sound", true);
		
		mAutoOn = mPrefs.getBoolean("autoflash", false);
		
		// Created on the main thread, so runnables posted to it touch views safely from the worker
		// threads used below.
		mHandler = new Handler();

		ImageView ivmainBtn;
		ivmainBtn = (ImageView) findViewById(R.id.ivmainbt);
		ivmainBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state is flipped before the sound thread and switchBtn start, so both see
				// the new value; the click sound plays on its own thread.
				mMainOnOff = !mMainOnOff;
				Thread t = new Thread() {
					@Override
					public void run() {
						if (mSoundOn) {
							try {
								if (mMainOnOff) {
									mp_clickON.start();
								} else {
									mp_clickOFF.start();
								}
							} catch (Exception e) {
							}
						}
					}
				};
				t.start();
				switchBtn();
			}
		});

		final ImageView imvswitch;
		imvswitch = (ImageView) findViewById(R.id.ivswitch);
		imvswitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Three cases: screen mode with a flash switches to torch; screen mode without
					// a flash stays put and offers a dialog whose positive button sends a problem
					// report by mail; torch mode switches to screen. updateUISwitch then redraws.
					if (!mTorchMode && mFlashCompatible) {
						mTorchMode = true;
					} else {
						if (!mTorchMode && !mFlashCompatible) {
							mTorchMode = false;
							if (!mFlashCompatible) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										FlashLightActivity.this);
								builder.setIcon(R.drawable.icon);
								builder.setTitle(R.string.led_prob_title);
								builder.setMessage(R.string.led_prob_info);
								builder.setPositiveButton(
										getString(R.string.led_prob_contact),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												sendMailProb();
											}
										});
								builder.setNegativeButton(
										getString(R.string.close), null);
								builder.show();
							}
						} else {
							if (mTorchMode) {
								mTorchMode = false;
							}
						}

					}
					updateUISwitch();
				} catch (Exception e) {
				}
			}
		});
		final ImageView moreapps;
		moreapps = (ImageView) findViewById(R.id.ivmoreapps);
		moreapps.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					FlurryAgent.logEvent("moreapps");
					Intent i = new Intent(getApplicationContext(),
							OthersApps.class);
					// Request code 3 is not handled in onActivityResult, so returning from this
					// screen leaves the light state alone.
					startActivityForResult(i, 3);
				} catch (Exception e) {
				}
			}
		});
		final ImageView settings;
		settings = (ImageView) findViewById(R.id.ivsettings);
		settings.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Request code 1 makes onActivityResult turn the light off on return, the same
					// path ScreenLightActivity uses.
					startActivityForResult( new Intent(FlashLightActivity.this,PreferencesActivity.class),1);
				} catch (Exception e) {
				}
			}
		});
		final ImageView sound;
		sound = (ImageView) findViewById(R.id.ivsound);
		sound.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					
					mSoundOn = !mSoundOn;
					
					mPrefs.edit().putBoolean("sound",mSoundOn).commit();
					
					updateSoundUi();
					
					// The confirmation sound plays only when sounds are switched on.
					if ( mSoundOn ) {
						mp_soundOn.start();
					}
				} catch (Exception e) {
				}
			}
		});
		final ImageView auto;
		auto = (ImageView) findViewById(R.id.ivauto);
		auto.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					
					mAutoOn = !mAutoOn;
					
					// "autoflash" is read only in onCreate, so the change takes effect the next
					// time the activity is created.
					mPrefs.edit().putBoolean("autoflash",mAutoOn).commit();
					
					updateAutoUi();
					
				} catch (Exception e) {
				}
			}
		});
		
		// Restores the last saved mode; onStart can still force screen mode if no flash is found.
		mTorchMode = mPrefs.getBoolean("torchmode", true);
		
		updateUISwitch();
		
		if ( DEBUG ) Log.e("on create","mTorchMode="+mTorchMode);
		

		final SeekBar seekbar = (SeekBar) findViewById(R.id.seekBar);
		seekbar.setEnabled(mIsEnabled);
		seekbar.setMax(SEEKMAX);
		seekbar.setProgress(mSensibility);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The detector is re-initialised live while dragging; the value reaches the
				// preferences only in onPause.
				mSensibility = progress;
				if (mShakeDetect != null ) { 
					mShakeDetect.init(mSensibility, FlashLightActivity.this);
				}
			}
		});

		// The switch, the status image and the drawer handle all mirror mIsEnabled and are updated
		// together.
		final ImageView ivServiceEnabled = (ImageView) findViewById(R.id.ivSwitchService);
		final ImageView ivhandle = (ImageView) findViewById(R.id.handle);
		final ImageView ivServiceBackEnabled = (ImageView) findViewById(R.id.ivSwitchServiceStatus);
		ivServiceBackEnabled.setImageResource(mIsEnabled ? R.drawable.shakeon
				: R.drawable.shakeoff);
		ivServiceEnabled.setImageResource(mIsEnabled ? R.drawable.slideright
				: R.drawable.sliderleft);
		ivhandle.setImageResource( mIsEnabled ? R.drawable.tabon : R.drawable.taboff);
		ivServiceEnabled.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The detector is created lazily when enabling, before init and
					// registerGesture below need it; disabling only unregisters it.
					mIsEnabled = !mIsEnabled; 
					seekbar.setEnabled(mIsEnabled);
					ivServiceEnabled.setImageResource( mIsEnabled ? R.drawable.slideright : R.drawable.sliderleft);
					ivServiceBackEnabled.setImageResource(mIsEnabled ? R.drawable.shakeon : R.drawable.shakeoff);
					ivhandle.setImageResource( mIsEnabled ? R.drawable.tabon : R.drawable.taboff);
					if (mIsEnabled && mShakeDetect == null) {
						mShakeDetect = new ShakeDetector(FlashLightActivity.this);
					}
					mPrefs.edit().putBoolean("enabled", mIsEnabled).commit();
					// Calls the private overload, which starts FlashLightService on a thread with
					// the new "enabled" flag.
					startService(mIsEnabled);
					if (mIsEnabled) {
						mShakeDetect.init(mSensibility,FlashLightActivity.this);
						mShakeDetect.registerGesture();
					} else {
						if ( mShakeDetect != null ) mShakeDetect.unregisterGesture();
					}
					if (DEBUG)
						Log.e("onCheckedChanged", String.valueOf(mIsEnabled));
				} catch (Exception e) {
				}
			}
		});

		SlidingDrawer sd = (SlidingDrawer) findViewById(R.id.sdrawer);
		sd.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				// Opening the drawer disables the main buttons until it closes.
				enableMainUi(false);
				// The null check keeps a single animation thread per drawer opening;
				// onDrawerClosed and onPause clear the reference.
				if ( mAnimHelpThread == null ) {
					mAnimHelp = true;
					mAnimHelpThread = new Thread() {
						@Override
						public void run() {
							final ImageView iv = (ImageView) findViewById(R.id.shakeimge);
							boolean flag = false;
							
							while(mAnimHelp) {
								if ( flag ) flag = false;
								else flag = true;
								try {
									int speed = mSensibility;
									if ( speed == 0 ) speed = 1;
									// Delay is 300 - speed*200/SEEKMAX ms with integer math, and
									// speed 0 is treated as 1: speed 1 gives 294 ms, 10 gives 234
									// ms, 30 gives 100 ms, so higher sensitivity animates faster.
									Thread.sleep( 300 - (speed * 200)/SEEKMAX);
								} catch (Exception e) {
								}
								// Frames alternate only while shake mode is on; the image change
								// is posted to the view so it runs on the UI thread.
								if ( mIsEnabled ) {
									final boolean iflag = flag;
									iv.post(new Runnable() {
										@Override
										public void run() {
											iv.setImageResource(iflag ? R.drawable.handanim1
													: R.drawable.handanim2);
										}
									});
								}
							}
							if ( DEBUG ) Log.e("******","end animation");
						};
					};
					mAnimHelpThread.start();
				}
				if ( mIsEnabled ) {
					if ( mShakeDetect == null ) {
						mShakeDetect = new ShakeDetector(FlashLightActivity.this);
					}
					mShakeDetect.init(mSensibility,FlashLightActivity.this);
					mShakeDetect.registerGesture();
				}
			}
		});
		sd.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				// Closing stops the animation loop, turns off a torch that a shake may have lit
				// and stops listening for shakes.
				mAnimHelp = false;
				mAnimHelpThread = null;
				enableMainUi(true);
				if ( mMainOnOff ) {
					mMainOnOff = false;
					setTorch(false);
				}
				if ( mShakeDetect != null ) {
					mShakeDetect.unregisterGesture();
				}
			}
		});

		// The service is started again at creation whenever shake mode was left enabled.
		if (mIsEnabled) {
			startService(true);
		}
		// Either the "autostart" extra or the auto-start preference makes onResume switch the
		// light on once.
		mAutoStart = getIntent().getBooleanExtra("autostart", false);
		if ( mAutoOn ) mAutoStart = true;
		if (DEBUG) {
			Log.e("mIsEnabled", String.valueOf(mIsEnabled));
		}
	}

	/**
	 * The view fields are assigned in onStart and cleared in onStop, hence each null check.
	 */
	private void enableMainUi(boolean b) {
		try {
			if ( mIvmainBtn != null ) mIvmainBtn.setClickable(b);
			if ( mSound != null ) mSound.setClickable(b);
			if ( mAuto != null ) mAuto.setClickable(b);
			if ( mImvswitch != null ) mImvswitch.setClickable(b);
			if ( mIvmoreapps != null ) mIvmoreapps.setClickable(b);
			if ( mIvSettings != null ) mIvSettings.setClickable(b);
		} catch (Exception e) {
		}
	}

	private void updateSoundUi() {
		
		// Posted through the handler so it can be called from any thread; the view is looked up
		// fresh each time.
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				try {
					ImageView is = (ImageView)findViewById( R.id.ivsound );
					is.setImageResource(mSoundOn ? R.drawable.sonon : R.drawable.sonoff);
				} catch (Exception e) {
				}
			}
		});
	}
	private void updateAutoUi() {
		
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				try {
					ImageView is = (ImageView)findViewById( R.id.ivauto );
					is.setImageResource(mAutoOn ? R.drawable.autostarton : R.drawable.autostartoff);
				} catch (Exception e) {
				}
			}
		});
	}

	private void updateUISwitch() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					ImageView imvswitch = (ImageView) findViewById(R.id.ivswitch);
					ImageView bloc = (ImageView) findViewById(R.id.ivblocdown);
					SlidingDrawer sd = (SlidingDrawer) findViewById(R.id.sdrawer);
					// Three layouts: no flash shows the no-LED image and hides the drawer; torch
					// mode shows the LED image and the drawer; screen mode shows the screen image
					// and hides the drawer.
					if (!mFlashCompatible) {
						bloc.setImageResource(R.drawable.bottomnoled);
						imvswitch.setImageResource(R.drawable.slideright);
						sd.setVisibility(View.GONE);
					} else {
						if (mTorchMode) {
							bloc.setImageResource(R.drawable.bottomledon);
							imvswitch
									.setImageResource(R.drawable.sliderleft);
							sd.setVisibility(View.VISIBLE);
						} else {
							bloc.setImageResource(R.drawable.bottomscreenon);
							imvswitch
									.setImageResource(R.drawable.slideright);
							sd.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
				}
			}
		});

	}

	private void showRateDial() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					AlertDialog ad = new AlertDialog.Builder(
							FlashLightActivity.this)
							.setTitle(R.string.rating_title)
							.setIcon(R.drawable.icon)
							.setMessage(R.string.rating_text)
							.setPositiveButton(R.string.rating_accept,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Accept and cancel both store 9, which stops the
											// counter in onStart from ever reaching 5 again;
											// "later" stores 1, restarting the countdown.
											mPrefs.edit()
													.putInt("rating", 9)
													.commit();
											try {
												Intent i = new Intent();
												i.setAction("android.intent.action.VIEW");
												i.addCategory("android.intent.category.BROWSABLE");
												i.setData(Uri
														.parse("market://details?id="
																+ PACKAGE_NAME));
												startActivity(i);
											} catch (Exception e) {
											}
										}
									})
							.setNeutralButton(R.string.rating_later,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											try {
												mPrefs.edit().putInt(
														"rating", 1)
														.commit();
											} catch (Exception e) {
											}
										}
									})
							.setNegativeButton(R.string.rating_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											try {
												mPrefs.edit()
														.putInt("rating", 9)
														.commit();
											} catch (Exception e) {
											}
										}
									}).create();
					ad.show();
				} catch (Exception e) {
				}
			}
		});

	}

	/**
	 * Builds a mail intent whose body lists the app version code, locale, device manufacturer,
	 * model, OS release and build display, then lets the user pick a mail app.
	 */
	private void sendMailProb() {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example"});
			intent.putExtra(Intent.EXTRA_SUBJECT, "bug report: "
					+ getString(R.string.app_name));
			StringBuffer sb = new StringBuffer();
			sb.append("\n\n");
			sb.append("-----------------");
			sb.append("\n");

			sb.append(getString(R.string.app_name)).append(" version: ")
					.append(readVersionCode(PACKAGE_NAME));
			sb.append("\n");

			sb.append("locale: ").append(
					getResources().getConfiguration().locale.toString());
			sb.append("\n");

			sb.append("MANUFACTURER: ").append(Build.MANUFACTURER);
			sb.append("\n");

			sb.append("MODEL: ").append(Build.MODEL);
			sb.append("\n");

			sb.append("OS: ").append(Build.VERSION.RELEASE);
			sb.append("\n");

			sb.append("BUILD: ").append(Build.DISPLAY);

			intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			startActivity(Intent.createChooser(intent, "Mail"));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns the installed version code as text, "-" if no package info comes back, or an empty
	 * string when the package is not found.
	 */
	public String readVersionCode(String packageName) {
		String version = "-";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
			if (pi != null) {
				version = String.valueOf(pi.versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
		}
		return version;
	}

	public void switchBtn() {
		if (mMainOnOff) {
			// In torch mode the flash is driven directly; in screen mode ScreenLightActivity is
			// started with the saved "screencol" (default -1) and an ad height.
			if (mTorchMode) {
				setTorch(true);
			} else {
				Intent it = new Intent(FlashLightActivity.this,
						ScreenLightActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				it.putExtra("col", mPrefs.getInt("screencol", -1));
				// Only the two listed package names pass the height of the adView; any other
				// package passes 0.
				if ( PACKAGE_NAME.equals("com.ixdalio.flashlight") || PACKAGE_NAME.equals("com.ixdalio.lightgenius") ) { 
					it.putExtra("adheight", findViewById(R.id.adView).getHeight());
				} else {
					it.putExtra("adheight", 0);
				}

				// When the screen activity returns, onActivityResult sets the light off and calls
				// switchBtn again, which restores the controls and drops the wake lock.
				startActivityForResult(it, 1);
			}
		} else {
			if (mTorchMode) {
				setTorch(false);
			}
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (mMainOnOff) {
						mSound.setVisibility(View.GONE);
						mAuto.setVisibility(View.GONE);
						mViewswitch.setVisibility(View.GONE);
						// The drawer is touched only with a flash because without one it stays
						// hidden already.
						if (mFlashCompatible)
							mSlider.setVisibility(View.GONE);
						mViewbottom.setVisibility(View.GONE);
						mIvmainBtn.setImageResource(R.drawable.poweron);
						mIvtop.setImageResource(R.drawable.topon);
					} else {
						mIvmainBtn.setImageResource(R.drawable.poweroff);
						mIvtop.setImageResource(R.drawable.topoff);
						mViewbottom.setVisibility(View.VISIBLE);
						mSound.setVisibility(View.VISIBLE);
						mAuto.setVisibility(View.VISIBLE);
						mViewswitch.setVisibility(View.VISIBLE);
						if (mFlashCompatible)
							mSlider.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
			}
		});
		// The wake lock is handled on a worker thread; the mWl null check prevents a second
		// acquire, and release also nulls it so the next "on" builds a fresh lock.
		Thread t = new Thread() {
			public void run() {
				if (mMainOnOff) {
					if (mWl == null)
						try {
							if (DEBUG) {
								Log.e("Light is on", "WakeLock acquire");
							}
							// The flags keep the screen bright, wake it if it is off, and keep it
							// on briefly after release.
							mWl = mPm.newWakeLock(
									PowerManager.SCREEN_BRIGHT_WAKE_LOCK
											| PowerManager.ACQUIRE_CAUSES_WAKEUP
											| PowerManager.ON_AFTER_RELEASE,
									TAG);
							mWl.acquire();
						} catch (Exception e) {
							if (DEBUG) {
								e.printStackTrace();
							}
						}
				} else {
					if (mWl != null) {
						try {
							if (DEBUG) {
								Log.e("Light is off", "WakeLock release");
							}
							mWl.release();
						} catch (Exception e) {
						}
						mWl = null;
					}
				}
			}
		};
		t.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent paramIntent) {
		if (DEBUG)
			Log.e("onActivityResult", "requestcode=" + requestCode);
		// Request code 1 is shared by ScreenLightActivity and the preferences screen, so returning
		// from either turns the light off.
		if (requestCode == 1) {
			mMainOnOff = false;
			switchBtn();
		}
	}

	/**
	 * Runs on its own thread; the inner call resolves to Context.startService(Intent), whose null
	 * result means the service could not be found.
	 */
	private synchronized void startService( final boolean enabled) {
		Thread t = new Thread() {
			@Override
			public void run() {
				Intent it = new Intent(FlashLightActivity.this,FlashLightService.class);
				it.putExtra("enabled", enabled);
				ComponentName compName = startService(new Intent(it));
				if (compName == null) {
				    if ( DEBUG )
				    Log.e(TAG, "startService() failed!");
				}
			}
		};
		t.start();

	}

	@Override
	public void onResume() {
		super.onResume();
		mForceCleanCam = false;

		// Re-registers because onPause unregisters; nothing happens if no detector has been
		// created yet.
		if (mIsEnabled) {
			if (mShakeDetect != null ) {
				mShakeDetect.init(mSensibility,FlashLightActivity.this);
				mShakeDetect.registerGesture();
			}
		}
		if ( mAutoStart ) {
			if ( DEBUG ) Log.e("*******","autostart!");
			// The flag is cleared first so the light is switched on only once per request, not on
			// every resume.
			mAutoStart = false;
			mMainOnOff = true;
			switchBtn();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, FLURRY_ID);
		// Runs once per instance: caches the view references and probes the camera for flash
		// support.
		if (!mInit) {
			mInit = true;
			mIvmainBtn = (ImageView) findViewById(R.id.ivmainbt);
			mIvtop = (ImageView) findViewById(R.id.ivbloctop);
			mViewswitch = (ImageView) findViewById(R.id.ivswitch);
			mViewbottom = (ImageView) findViewById(R.id.ivblocdown);
			mSlider = (SlidingDrawer) findViewById(R.id.sdrawer);
			mSound = (ImageView) findViewById(R.id.ivsound);
			mAuto = (ImageView) findViewById(R.id.ivauto);
			mImvswitch = (ImageView) findViewById(R.id.ivswitch);
			mIvmoreapps = (ImageView) findViewById(R.id.ivmoreapps);
			mIvSettings = (ImageView) findViewById(R.id.ivsettings);

			// Open the camera briefly to check for flash support
			try {
				mCamera = Camera.open();
				Camera.Parameters camParams = mCamera.getParameters();
				List<String> fmodes = camParams.getSupportedFlashModes();
				// A device counts as flash-capable when the camera reports any flash modes or the
				// model is in the forced list.
				mFlashCompatible = fmodes != null;

				mFlashCompatible |= isSamsungForced();

				if (DEBUG && fmodes != null) {
					for (int i = 0; i < fmodes.size(); ++i) {
						if (DEBUG)
							Log.e("*** Available flash mode",
									fmodes.get(i));
					}
				}
			} catch (Exception e) {

			} finally {
				try {
					// The probe camera is always released, so setTorch can open it again later.
					mCamera.release();
				} catch (Exception e) {
				}
				mCamera = null;
			}

			// Repeated outside the try so listed models count as flash-capable even when
			// Camera.open throws.
			if (isSamsungForced()) {
				mFlashCompatible = true;
			}

			// Without a flash the app is locked to screen mode and the shake drawer is hidden.
			if (!mFlashCompatible ) {
				mTorchMode = false;
				updateUISwitch();
				mSlider.setVisibility(View.INVISIBLE);
			} else {
				if ( PACKAGE_NAME.equals("com.ixdalio.flashlight") || PACKAGE_NAME.equals("com.ixdalio.lightgenius") ) { 
					// The counter starts at 1 and rises by one per first start below 5, so the
					// fifth first start shows the dialog; dismissing it without a button leaves 5,
					// so it shows again next time.
					int rate = mPrefs.getInt("rating", 1);
					if (rate == 5) {
						showRateDial();
					} else {
						if (rate < 5) {
							mPrefs.edit().putInt("rating", ++rate).commit();
						}
					}
				}
			}
		}
		
		updateAutoUi();
		updateSoundUi();
		
		// The receiver is registered once; onStop clears mIntentFilter when finishing. Battery
		// change broadcasts are sticky, so the current level arrives right after registering.
		if ( mIntentFilter == null ) {
			createBatteryReceiver();
			mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(mIntentReceiver, mIntentFilter);
		}

	}

	private void updateBatteryLevel() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Tens of percent pick one of ten icons, with 100 clamped into the top one: 47
					// gives 4 and bat5. Values outside 0..100 match no case and leave the icon
					// unchanged.
					int ib = mCurBattLevel / 10;
					if (ib == 10)
						ib = 9;
					ImageView iv = (ImageView) findViewById(R.id.ivbattery);
					switch (ib) {
					case 0:
						iv.setImageResource(R.drawable.bat1);
						break;
					case 1:
						iv.setImageResource(R.drawable.bat2);
						break;
					case 2:
						iv.setImageResource(R.drawable.bat3);
						break;
					case 3:
						iv.setImageResource(R.drawable.bat4);
						break;
					case 4:
						iv.setImageResource(R.drawable.bat5);
						break;
					case 5:
						iv.setImageResource(R.drawable.bat6);
						break;
					case 6:
						iv.setImageResource(R.drawable.bat7);
						break;
					case 7:
						iv.setImageResource(R.drawable.bat8);
						break;
					case 8:
						iv.setImageResource(R.drawable.bat9);
						break;
					case 9:
						iv.setImageResource(R.drawable.bat10);
						break;
					}
				} catch (Exception e) {
				}
			}
		});
	}

	private void createBatteryReceiver() {

		if (mIntentReceiver == null) {
			mIntentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					String action = intent.getAction();
					if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
						int level = intent.getIntExtra("level", 0);
						int scale = intent.getIntExtra("scale", 0);
						// Converts the raw level to a percentage: level 45 with scale 50 gives 90.
						mCurBattLevel = level * 100 / scale;
						updateBatteryLevel();
					}

				}
			};
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Cleanup runs only when the activity is finishing, so a stop caused by leaving the app
		// keeps players, receiver and views for the return.
		if (isFinishing()) {
			try {
				if (mp_clickON != null)
					mp_clickON.release();
				if (mp_clickOFF != null)
					mp_clickOFF.release();
				if (mp_shake != null)
					mp_shake.release();
				if (mp_soundOn != null)
					mp_soundOn.release();

				mp_clickON = null;
				mp_clickOFF = null;
				mp_shake = null;

				if (mIntentReceiver != null) {
					unregisterReceiver(mIntentReceiver);
				}
				mIntentReceiver = null;
				mIntentFilter = null;

				if (DEBUG)
					Log.e("onstop", "mTorchMode=" + mTorchMode);

				if (mPrefs != null) {
					// Torch mode is persisted here, so onCreate's next read of "torchmode" sees
					// the last choice.
					mPrefs.edit().putBoolean("torchmode", mTorchMode).commit();
				}
				if ( mShakeDetect != null ) {
					mShakeDetect.clean();
					mShakeDetect = null;
				}
				if (mCamera != null) {
					try {
						mCamera.release();
					} catch (Exception e) {
					}
				}
				mCamera = null;
				mPreview = null;
				mIvmainBtn = null;
				mIvtop = null;
				mViewswitch = null;
				mViewbottom = null;
				mSlider = null;
				mSound = null;
				mAuto = null;
				mImvswitch = null;
				mIvmoreapps = null;
				mIvSettings = null;

				mp_clickON = null;
				mp_clickOFF = null;
				mp_shake = null;
				mp_soundOn = null;
			} catch (Exception e) {
			}
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Shake listening stops while paused, and sensitivity is saved here since the seek bar
		// never writes it.
		if ( mShakeDetect != null ) {
			mShakeDetect.unregisterGesture();
		}
		if ( mPrefs != null ) mPrefs.edit().putInt("sensibility", mSensibility).commit();
		// Setting the force flag before switchBtn lets the off path in setTorch drop the camera
		// unconditionally.
		mForceCleanCam = true;
		mMainOnOff = false;
		switchBtn();
		mAnimHelp = false;
		if ( mAnimHelpThread != null ) {
			mAnimHelpThread = null;
		}
		try {
			// The drawer is closed by a post to the slider, which runs after the current pause
			// handling.
			if (mFlashCompatible && mSlider.isOpened()) {
				mSlider.post(new Runnable() {
					public void run() {
						try {
							if (mSlider != null)
								mSlider.close();
						} catch (Exception e) {
						}
					}
				});
			}
		}catch (Exception e) {
		}
		
		// Also released here directly because switchBtn's release runs on a separate thread that
		// may not have run yet.
		if (mWl != null) {
			try {
				if (DEBUG) {
					Log.e("onPause", "WakeLock release");
				}
				mWl.release();
			} catch (Exception e) {
			}
			mWl = null;
		}
		
	}

	@Override
	public void notifyShake() {
		try {
			// Plays the shake sound if enabled, vibrates with the service's pattern, then toggles
			// the torch; switchBtn is not called, so the controls and wake lock stay as they are.
			if ( mSoundOn ) {
				mp_shake.start();
			}
			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			v.vibrate(FlashLightService.vibrateNormal);
	        mMainOnOff = !mMainOnOff;
	        if ( mMainOnOff ) {
	        	setTorch(true);
	        } else {
	        	setTorch(false);
	        }
		} catch (Exception e) {
		}
	}

	private synchronized void setTorch(final boolean switchOn) {

		// A new worker starts only when none is running; a call made meanwhile is dropped, not
		// queued.
		if (mTorchThread == null){
			mTorchThread = new Thread( ) {
				@Override
				public void run() {
					if ( DEBUG ) Log.e("set torch","val="+switchOn);
					
					// Wait up to 10 seconds for the preview to become free
					long t = System.currentTimeMillis();
					// Polls every 50 ms while the preview reports busy, giving up after 10 seconds
					// and going on anyway.
					while ( mPreview != null && mPreview.isBusy() ) {
						if ( DEBUG ) Log.e("setTorch","is busy wait");
						try {
							Thread.sleep(50);
						} catch (Exception e) {
						}
						if ( System.currentTimeMillis() - t > 10000) 
							break;
					}
					
					if ( switchOn ) {
						// In autofocus mode the torch is switched on through the preview's
						// autofocus path, and the thread returns early.
						if ( mCamera != null && mPreview != null && mPreview.isModeAutofocus() ) {
							try {
								mPreview.startModeAutoFocus();
							} catch (Exception e) {
							}
							mTorchThread = null;
							return;
						}
						
						// The camera is opened only if none is held, attached to the preview,
						// shown on the UI thread and its preview started, which lights the torch.
						if (mCamera == null ) {
							try {
								mCamera = Camera.open();
								mPreview.setCamera(mCamera);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mPreview.setVisibility(View.VISIBLE);
									}
								});
								
								mPreview.startCamPreview();
							} catch (Exception e) {
								if ( DEBUG ) e.printStackTrace();
							}
						}
					} else {
						if ( mCamera != null ) {
							try {
								// Hiding the preview is put at the front of the handler queue so
								// it runs before already-pending UI work.
								mHandler.postAtFrontOfQueue(new Runnable() {
									@Override
									public void run() {
										try {
											mPreview.setVisibility(View.INVISIBLE);
										} catch (Exception e) {
										}
										
									}
								});
								
								// The reference is dropped only when the preview allows it or
								// onPause forced it; otherwise the camera stays attached for the
								// next switch-on.
								if ( ( mCamera != null && mPreview.canReleaseCam() ) || mForceCleanCam) {
									mCamera = null;
								}
							} catch (Exception e) {
								if ( DEBUG ) e.printStackTrace();
							}
						}
					}
					// Cleared at the end of every path, including the early return above, so the
					// next setTorch call can start a worker.
					mTorchThread = null;
				}
			};
			mTorchThread.start();
		}
		
	}

	/**
	 * Returns true only for the one manufacturer checked and the device names listed; the first
	 * two names match as substrings of Build.DEVICE, the rest only exactly.
	 */
	private boolean isSamsungForced() {
		String s = Build.DEVICE;
		boolean flashTorchForced = false;
		if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
			if (s.contains("GT-S5830")) {
				flashTorchForced = true;
			} else if (s.contains("SGH-T679") || s.contains("SGH-T679")) {
				flashTorchForced = true;
			} else if (s.equals("SCH-I510")) {
				flashTorchForced = true;
			} else if (s.equals("SPH-D700")) {
				flashTorchForced = true;
			} else if (s.equals("SCH-I400")) {
				flashTorchForced = true;
			} else if (s.equals("SCH-I500")
					|| s.equals("SCH-I909")
					|| s.equals("SGH-I997")
					|| s.equals("SGH-I997R")
					|| s.equals("SGH-T759")
			) {
				flashTorchForced = true;
			}
		}
		return flashTorchForced;
	}

}
