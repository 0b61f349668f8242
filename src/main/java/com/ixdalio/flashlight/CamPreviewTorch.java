/*
 * Drives the camera flash as a torch through a camera preview shown on this surface. setCamera
 * receives an opened Camera, and on its first call it probes for manufacturer LED helpers and
 * picks a workaround mode and a focus mode. startCamPreview then writes flash and focus
 * parameters, starts the preview on a background thread and switches on any helpers. stopCamera,
 * also run when the surface is destroyed, turns the flash off, stops and releases the camera and
 * switches helpers off, again on its own thread. The mLocked flag, taken through takeLock, keeps a
 * start thread and a stop thread from running together.
 */
package com.ixdalio.flashlight;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class CamPreviewTorch extends SurfaceView implements SurfaceHolder.Callback,
		Camera.AutoFocusCallback {
	
	final String TAG="CamPreviewTorch";

	SurfaceHolder mHolder;
	Camera mCamera;
	/**
	 * Set by stopCamera and cleared by startCamPreview; the cancel-autofocus loop thread polls it
	 * to know when to end.
	 */
	private boolean mStopCam;
	/**
	 * Volatile because the start and stop threads write it without holding the monitor; it is true
	 * while one of them works with the camera.
	 */
	private volatile boolean mLocked;
	/**
	 * Static, like the next flag and FOCUSMODE, so a value set by one instance's setCamera stays
	 * in force for later instances; neither flag is ever reset to false.
	 */
	private static boolean mUseOffAutoFocus = false;
	private static boolean mUseCancelAutoFocus = false;
	
	/**
	 * Each helper is created only for a matching manufacturer and kept only if isSupported returns
	 * true; null means the helper is not used.
	 */
	private HtcLedFlashlight mHtcLedFlashlight = null;
	private MotorolaFlashLight mMotorolaFlashLight = null;
	private LGLedFlashlight mLGLedFlashlight = null;
	private FlashlightBrightness mFlashlightBrightness;
	
	/**
	 * Caches a positive result of the Galaxy model checks; mIsGalaxyTab also makes canReleaseCam
	 * return false.
	 */
	private boolean mIsGalaxyAce = false;
	private boolean mIsGalaxyTab = false;
	
	private final static String FLASH_MODE_TORCH = "torch";
	private final static String FLASH_MODE_ON = "on";
	private final static String FLASH_MODE_OFF = "off";
	private final static String FOCUS_MODE_INFINITY = "infinity";
	
	/**
	 * Either "infinity" or null; null leaves the camera's focus mode untouched.
	 */
	private static String FOCUSMODE = null;
	/**
	 * Limits device probing to the first setCamera call on this instance; later calls only swap
	 * the camera.
	 */
	private boolean mInit;

	CamPreviewTorch(Context context) {
		super(context);
		init();
	}

	public CamPreviewTorch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push buffers are what a camera preview surface needs on older Android versions; newer
		// versions ignore this setting.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		if (FlashLightActivity.DEBUG) Log.e(TAG, "init");
	}
	
	/**
	 * False on detected Galaxy Tab models, whose stop path returns early and keeps the camera
	 * open.
	 */
	public boolean canReleaseCam() {
		return !mIsGalaxyTab;
	}
	
	public boolean isModeAutofocus() {
		return mUseOffAutoFocus;
	}
	
	/**
	 * On every call after the first, only mCamera changes; helper detection and mode flags stay as
	 * they were.
	 */
	public synchronized void setCamera(Camera cam){
		this.mCamera = cam;
		 if (FlashLightActivity.DEBUG)  Log.e("****************   setCamera ", "init=" + mInit);
		if (!mInit) {
			mInit = true;
			
			//detect HTC
			if (android.os.Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
				if (FlashLightActivity.DEBUG) Log.e("HTC", "detected");
				mHtcLedFlashlight = new HtcLedFlashlight();
				if (!mHtcLedFlashlight.isSupported()) {
					mHtcLedFlashlight = null;
				}
				
			} else {
				if (android.os.Build.MANUFACTURER.equalsIgnoreCase("LGE")) {
					if (FlashLightActivity.DEBUG) Log.e("LGE", "detected");
					mLGLedFlashlight = new LGLedFlashlight();
					if (!mLGLedFlashlight.isSupported()) {
						mLGLedFlashlight = null;
					}
				}
				
				mMotorolaFlashLight = new MotorolaFlashLight();
				if (!mMotorolaFlashLight.isSupported()) {
					mMotorolaFlashLight = null;
				}
				
				mFlashlightBrightness = new FlashlightBrightness();
				if (!mFlashlightBrightness.isSupported()) {
					mFlashlightBrightness = null;
				}
			}
			
			// The LGE model list chooses the cancel-autofocus mode, and the Galaxy Tab and Ace
			// lists choose the off-autofocus mode.
			if (isLGE()) {
				mUseCancelAutoFocus = true;
			}

			if (isGalaxyTab() || isGalaxyAce()) {
				if (FlashLightActivity.DEBUG) Log.e("*** use autofocus technique", "Galaxy tab or Ace");
				mUseOffAutoFocus = true;
			}

			 // Any exception while reading focus modes is swallowed and leaves FOCUSMODE as it
			 // was.
			 try {
			 Parameters parameters = mCamera
						.getParameters();
				final List<String> focusmodes = parameters
						.getSupportedFocusModes();
				for (int i = 0; i < focusmodes.size(); i++) {
					if (focusmodes.get(i).equals(FOCUS_MODE_INFINITY)) {
						FOCUSMODE = FOCUS_MODE_INFINITY;
					}
				}
			 }catch (Exception ex) {}
			// LGE models and Samsung SGH-T679 devices end with FOCUSMODE null even when infinity
			// is supported.
			if (isLGE()) {
				FOCUSMODE = null;
			}
			
			if (skipModeInfinity()) {
				FOCUSMODE = null;
			}
			
		}
	}

	public synchronized boolean isBusy() {
		return mLocked;
	}

	/**
	 * Waits for a running start or stop to finish, polling every 50 ms and giving up after
	 * 10000 ms, then takes the lock anyway. The check and the take hold the preview's monitor, so
	 * a start and a stop never both take the lock.
	 */
	private synchronized void takeLock(String tag) {
		long t = System.currentTimeMillis();
		while (mLocked) {
			try {
				// No code calls notify, so each wait simply times out after 50 ms. It still
				// releases the monitor, which lets synchronized methods such as isBusy run
				// meanwhile.
				wait(50);
			} catch (Exception ex) {}
			if (System.currentTimeMillis() - t > 10000) break;
			if (FlashLightActivity.DEBUG) Log.e(tag, "locked wait");
		}
		mLocked = true;
	}
	

	/**
	 * Returns at once and does the work on a new thread. mStopCam is set first so that the
	 * cancel-autofocus loop exits.
	 */
	public synchronized void stopCamera() {
		if (FlashLightActivity.DEBUG) Log.e(TAG, "stopCamera");
		mStopCam = true;
		
		Thread t = new Thread() {
			@Override
			public void run() {
				if (FlashLightActivity.DEBUG) Log.e("stop cam", "stop cam-----------start");
				takeLock("stpo cam");
				   
				if (mCamera != null) { 
					mLocked = true;
					// In off-autofocus mode the flash is pulsed on through one autofocus and
					// cancel, then forced off in finally even if a step throws. Galaxy Tab returns
					// here, clearing the lock itself and leaving the camera open and the helpers
					// untouched.
					if (mUseOffAutoFocus) {
						try {
							setFlashModeON();
							Thread.sleep(5);
							mCamera.autoFocus(null);
							mCamera.cancelAutoFocus();
							Thread.sleep(10);
							setFlashModeOff();
						} catch (Exception ex) {
							//ignore
						} finally {
							setFlashModeOff();
						}
						
						if (mIsGalaxyTab) {
							mLocked = false;
							if (FlashLightActivity.DEBUG) Log.e("stop cam galaxy", "stop cam----------end");
							return;
						}
					}

					if (mUseCancelAutoFocus) {
						try {
							mCamera.cancelAutoFocus();
						} catch (Exception ex) {
							//ignore
						} finally {
							setFlashModeOff();
						}
					}
				
					if (FlashLightActivity.DEBUG) Log.e(TAG, "stopCamera is not null stop preview");
					try {
						// Flash is forced off before stopPreview and release; a camera that refuses
						// it is still stopped and released. Other failures here are only printed
						// and leave mCamera set.
						try {
							Parameters camParams = mCamera.getParameters();
							camParams.setFlashMode(Parameters.FLASH_MODE_OFF);
							mCamera.setParameters(camParams);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						mCamera.stopPreview();
						mCamera.setPreviewCallback(null);
						mCamera.release();
						mCamera = null;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			
				
				
				// The helpers are switched off whether or not a camera was present.
				if (mHtcLedFlashlight != null) {
					if (FlashLightActivity.DEBUG) Log.e("************", "mHtcLedFlashlight is not null set false");
					mHtcLedFlashlight.setOn(false);
				}
				
				if (mMotorolaFlashLight != null) {
					if (FlashLightActivity.DEBUG) Log.e("************", "mMotorolaFlashLight is not null set false");
					mMotorolaFlashLight.setLight(false);
				}
				
				if (mLGLedFlashlight != null) {
					if (FlashLightActivity.DEBUG) Log.e("************", "mLGLedFlashlight is not null set false");
					mLGLedFlashlight.setOn(false);
				}
				
				if (mFlashlightBrightness != null) {
					if (FlashLightActivity.DEBUG) Log.e("************", "mFlashlightBrightness is not null set false");
					mFlashlightBrightness.setPower(false);
				}
				
				// Clears the lock so that a start thread waiting in takeLock can proceed.
				mLocked=false;
					
				if (FlashLightActivity.DEBUG) Log.e("stop cam", "stop cam----------end");
			}
		};
		t.start();
	}

	/**
	 * If attaching the holder fails, the camera is released and dropped, so a later
	 * startCamPreview does nothing. With no camera set yet, nothing is attached.
	 */
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		if (FlashLightActivity.DEBUG) Log.e(TAG, "surfaceCreated");
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
				if (FlashLightActivity.DEBUG) Log.e(TAG, "setPreviewDisplay holder");
			} catch (Exception ex) {
				try {
					if (mCamera != null) {
						mCamera.release();
					}
				} catch (Exception ignore) {}
				mCamera = null;
			}
		}
	}
	
	/**
	 * Called from the start thread. It sets the flash to "on", pulses autofocus and cancel once,
	 * then loops autofocus, 50 ms, cancel on a new thread until the camera is gone or stopCamera
	 * sets mStopCam. Any exception ends the loop silently.
	 */
	public void startModeCancelAutoFocus() {
		if (FlashLightActivity.DEBUG) Log.e("*************start thread", "mode cancel autofocus");
		try {
			setFlashModeON();
			Thread.sleep(10);
			mCamera.autoFocus(null);
			mCamera.cancelAutoFocus();
			
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						while (mCamera != null && !mStopCam) {
							// Rechecked on each step because the stop thread can null mCamera
							// between steps.
							if (mCamera != null) mCamera.autoFocus(null);
							Thread.sleep(50);
							if (mCamera != null) mCamera.cancelAutoFocus();
							if (FlashLightActivity.DEBUG) Log.e("*************in thread", "mode cancel autofocus");
						}	
					} catch (Exception ex) {}
				};
			};
			t.start();
		} catch (Exception ex) {}
	}
	
	/**
	 * Sets the flash to "on", then on a new thread runs one autofocus, waits 50 ms and writes
	 * flash mode off.
	 */
	public void startModeAutoFocus() {
		setFlashModeON();
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					if (FlashLightActivity.DEBUG) Log.e("*************start thread", "mode autofocus");
					if (mCamera != null) {
						mCamera.autoFocus(null);
						Thread.sleep(50);
						setFlashModeOff();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};
		};
		t.start();
	}

	/**
	 * Does nothing without a camera. Parameters are written on the calling thread, while the
	 * preview starts on a new thread after takeLock, so it waits for a running stop. For example,
	 * on a Galaxy Ace mUseOffAutoFocus is true, so the flash mode is "on" and startModeAutoFocus
	 * follows. With neither workaround the mode is "torch". It is left unchanged when the HTC
	 * helper exists.
	 */
	public synchronized void startCamPreview() {
		if (mCamera != null) {
			mStopCam = false;
			try{
				Parameters parameters = mCamera.getParameters();
				
				if (mHtcLedFlashlight == null) {
					parameters
						.setFlashMode(mUseOffAutoFocus || mUseCancelAutoFocus ? CamPreviewTorch.FLASH_MODE_ON
								: CamPreviewTorch.FLASH_MODE_TORCH);
				}
				
				if (FOCUSMODE != null) {
					parameters.setFocusMode(FOCUSMODE);
				}
				mCamera.setParameters(parameters);
					
				Thread t = new Thread() {
						@Override
						public void run() {
							if (FlashLightActivity.DEBUG) Log.e("start cam", "start cam-----------start");
							takeLock("start cam");
							try {
								mCamera.startPreview();
								if (FlashLightActivity.DEBUG) Log.e("*************surface changed",
										"cam mode="
										+ (mUseOffAutoFocus ? "on"
												: CamPreviewTorch.FLASH_MODE_TORCH));
								if (FlashLightActivity.DEBUG && FOCUSMODE != null) Log.e("********focus mode", FOCUSMODE);
								
								if (mUseOffAutoFocus) {
									startModeAutoFocus();
								}
								
								if (mUseCancelAutoFocus) {
									startModeCancelAutoFocus();
								}
								
								if (mHtcLedFlashlight != null) {
									if (FlashLightActivity.DEBUG) Log.e("************", "mHtcLedFlashlight is not null set true");
									mHtcLedFlashlight.setOn(true);
								}
								
								if (mMotorolaFlashLight != null) {
									if (FlashLightActivity.DEBUG) Log.e("************", "mMotorolaFlashLight is not null set true");
									mMotorolaFlashLight.setLight(true);
								}
								
								if (mLGLedFlashlight != null) {
									if (FlashLightActivity.DEBUG) Log.e("************", "mLGLedFlashlight is not null set true");
									mLGLedFlashlight.setOn(true);
								}
								
								if (mFlashlightBrightness != null) {
									if (FlashLightActivity.DEBUG) Log.e("************", "mFlashlightBrightness is not null set true");
									mFlashlightBrightness.setPower(true);
								}
								
								if (FlashLightActivity.DEBUG) Log.e(TAG, "camera startPreview");
							} catch (Exception ex) {
								ex.printStackTrace();
							} finally {
								// Clears the lock even when startPreview throws, so a later stop
								// never waits the full timeout.
								mLocked = false;
								if (FlashLightActivity.DEBUG) Log.e("start cam", "start cam-----------end");
							}
						};
					};
					t.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		   
		
	}

	/**
	 * The preview is started only through startCamPreview, never by surface changes.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (FlashLightActivity.DEBUG) Log.e(TAG, "surfaceChanged");

	}
	
	/**
	 * Does nothing without a camera, with null parameters or with a null flash mode; write
	 * failures are swallowed.
	 */
	private void setFlashModeOff() {
		
		if( mCamera != null) {
			try {
				Parameters parameters = mCamera.getParameters();
				if( parameters == null ) {
					return;
				}
				if( parameters.getFlashMode() != null ) {
					parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(parameters);
				}
		} catch (Exception ignore) {
				//ignore
			}
		}
	}
	
	/**
	 * Applies the same checks as setFlashModeOff, but writes flash mode "on".
	 */
	private void setFlashModeON() {
		
		if( mCamera != null) {
			try {
				Parameters parameters = mCamera.getParameters();
				if( parameters == null ) { 
					return;
				}
		
				if( parameters.getFlashMode() != null ) {
					parameters.setFlashMode(Parameters.FLASH_MODE_ON);
					mCamera.setParameters(parameters);
				}
		
			} catch (Exception ignore) {
				//ignore
			}
		}
	}

	/**
	 * The camera is stopped and released asynchronously, after this method returns.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (FlashLightActivity.DEBUG) Log.e(TAG, "surfaceDestroyed");
		stopCamera();
	}

	/**
	 * Every autoFocus call in this class passes null, so this class never registers this callback.
	 */
	public void onAutoFocus(boolean success, Camera camera) {

	}
	
	/**
	 * Matches regardless of manufacturer. "apex" is matched case-insensitively on model or device,
	 * and "aloha" as a substring of the device, so a device "aloha_xx" returns true.
	 */
	private boolean isLGE() {
		String model = android.os.Build.MODEL;
		String device = android.os.Build.DEVICE;
		if( 
				model.equals("VS910 4G") ||
				model.equals("LG-MS910") ||
				model.equalsIgnoreCase("apex") ||
				model.equals("US740") ||
				device.contains("aloha") ||
				device.equalsIgnoreCase("apex")
		)
			return true;
	
		return false;
	}
	
	/**
	 * SGH-T679 is also in the Galaxy Ace list, so such a device uses off-autofocus without the
	 * infinity focus mode.
	 */
	private boolean skipModeInfinity() {
		String device = android.os.Build.DEVICE;
		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
			if (device.contains("SGH-T679")) return true;
		}
		return false;
	}
	
	/**
	 * Substring matches, so a device "GT-S5830i" qualifies through "S5830". A positive result is
	 * cached, while a negative one is recomputed on each call.
	 */
	private boolean isGalaxyAce() {
		
		if( mIsGalaxyAce )
			return true;
		
		String device = android.os.Build.DEVICE;
		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
			if( device.contains("S5830") ||
				device.contains("SGH-T679") ||
				device.contains("S5820") ||
				device.contains("S5838") ||
				device.contains("SCH-I579") ||
				device.contains("SCH-I589")
			){
				mIsGalaxyAce = true;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Mixes substring and exact matches: "GT-P1000" qualifies through contains("P1000"), while
	 * "SGH-T849" must match exactly. A positive result is cached.
	 */
	private boolean isGalaxyTab() {
		
		if( mIsGalaxyTab )
			return true;
		
		String device = android.os.Build.DEVICE;
		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
			if( device.contains("P1000") ||
				device.equals("SC-01C") ||
				device.equals("SCH-I800") ||
				device.equals("SPH-P100") ||
				device.contains("SHW-M180") ||
				device.equals("SGH-I987") ||
				device.equals("SGH-T849")
			) {
				mIsGalaxyTab = true;
				return true;
			}
		}
		return false;
	}
}
