/*
 * Drives a camera flashlight through the Android hardware service, reached entirely by reflection.
 * The constructor looks up the "hardware" binder through ServiceManager, wraps it with the
 * IHardwareService stub's asInterface, and caches the proxy along with its getFlashlightEnabled
 * and setFlashlightEnabled methods. isSupported probes the light by switching it on, waiting and
 * reading the state back, and setLight forwards a flag. A null setFlashlightEnabled marks an
 * unreachable service, and both public methods check it before invoking.
 */
package com.ixdalio.flashlight;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class MotorolaFlashLight {
	private final static String TAG = MotorolaFlashLight.class.getSimpleName();

	private	Method	setFlashlightEnabled = null;
	private Method	getFlashlightEnabled = null;
	private Object	svc = null;
	/**
	 * Static, so once any instance finds the light unsupported, isSupported returns false on every
	 * instance without probing again.
	 */
	private static boolean mNotSupported = false;

	public MotorolaFlashLight() {
		try {
			Class sm = Class.forName("android.os.ServiceManager");

			Method getService =
				sm.getMethod("getService", String.class);

			Object hwBinder =
				getService.invoke(null, "hardware");

			Class hwsstub =
				Class.forName("android.os.IHardwareService$Stub");

			Method asInterface =
				hwsstub.getMethod("asInterface", IBinder.class);

			svc = asInterface.invoke(null, hwBinder);

			Class proxy = svc.getClass();

			getFlashlightEnabled =
				proxy.getMethod("getFlashlightEnabled");

			setFlashlightEnabled =
				proxy.getMethod("setFlashlightEnabled", Boolean.TYPE);
		} catch (Exception bSuck) {
			// Only this member is cleared, because the null check on it is what gates every later
			// invocation.
			setFlashlightEnabled = null;
		}

	}

	public boolean isSupported() {
		boolean ret = false;

		if(!mNotSupported){
			if (setFlashlightEnabled == null) {
				if(FlashLightActivity.DEBUG)	Log.e(TAG, "isSupported: false");
				mNotSupported = true;
			} else {   
				try {
					setFlashlightEnabled.invoke(svc, Boolean.TRUE);

					try { Thread.sleep(50); } catch (Exception e) {}

					if (getFlashlightEnabled.invoke(svc).equals(Boolean.TRUE)) {
						setFlashlightEnabled.invoke(svc, Boolean.FALSE);
						if(FlashLightActivity.DEBUG)	Log.e(TAG, "isSupported: true");
						ret = true;
					}else{
						if(FlashLightActivity.DEBUG)	Log.e(TAG, "isSupported: false");
						mNotSupported = true;
					}
				} catch (Exception e) {
					if(FlashLightActivity.DEBUG)	Log.e(TAG, "isSupported: false");
					mNotSupported = true;
				}  
			}
		}
		return ret;
	}

	public void setLight(boolean flag)	{
		if (setFlashlightEnabled != null) {
			try {
				setFlashlightEnabled.invoke(svc,flag );
			} catch (Exception e) {
			}
		}
	}
}
