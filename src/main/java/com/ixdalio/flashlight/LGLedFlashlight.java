/*
 * Switches an LED by writing a three-byte on or off pattern to a device file. isOn reports only
 * the last successful write, without reading the device back. isSupported checks that the file
 * exists and is writable, and caches a failure for the whole process.
 */
package com.ixdalio.flashlight;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class LGLedFlashlight {

	private static final String TAG = LGLedFlashlight.class.getSimpleName();
	private static boolean mNotSupported = false;

	private static final String PATH = "/sys/bus/i2c/devices/3-0028/flash";

	private static byte[] SET_ON  = new byte[3];

	static {
		SET_ON[0] = '1';
		SET_ON[1] = '0';
		SET_ON[2] = '0';
	}

	private static byte[] SET_OFF  = new byte[3];
	static {
		SET_OFF[0] = '0';
		SET_OFF[1] = '0';
		SET_OFF[2] = '0';
	}

	private File mFile;

	private boolean mIsON = false;

	public LGLedFlashlight() {
		try {
			mFile = new File(PATH);
		} catch (Exception e) {}
	}

	public boolean isOn() {
		return mIsON;
	}

	public void setOn(boolean on) {
		writeValue(on);
	}

	private void writeValue(boolean on) {
		if( mFile != null ){
			// Try-with-resources closes the stream even when the write fails.
			try (FileOutputStream out = new FileOutputStream(mFile)) {
				out.write(on ? SET_ON : SET_OFF);
				// The state changes only after the write completes; a failed open or write is
				// swallowed and leaves it unchanged.
				mIsON = on;
			}catch( Exception e ){}
		}
	}


	public boolean isSupported() {

		boolean result = false;

		if (!mNotSupported && mFile != null) {

			boolean exists = mFile.exists();
			// Support needs both existence and write permission, with no trial write.
			exists = exists && mFile.canWrite();
			mNotSupported = !exists;
			result = exists;

			if( FlashLightActivity.DEBUG )
				Log.e(TAG, "is supported:" + exists);
		}
		return result;
	}
}
