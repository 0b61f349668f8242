/*
 * Switches an LED by writing an on or off level to a sysfs brightness file, and reads the value
 * back to check the state. isSupported turns the LED on, reads it back and turns it off again, so
 * a file that exists but ignores writes is rejected.
 */
package com.ixdalio.flashlight;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class HtcLedFlashlight {

	private static final String TAG = HtcLedFlashlight.class.getSimpleName();
	private static final String PATH = "/sys/devices/platform/flashlight.0/leds/flashlight/brightness";

	private static final String ON = "126";
	private static final String OFF = "0";

	private static boolean mNotSupported = false;
	private File mFile;

	public HtcLedFlashlight() {
		try {
			mFile = new File(PATH);
		} catch (Exception e) {
		}
	}

	public boolean isOn() {
		boolean on = false;
		String value = readValue();
		if (value != null && value.length() > 0) {
			// Any non-empty value other than "0" counts as on; an unreadable or empty file counts
			// as off.
			on = !OFF.equals(value);
		}
		return on;
	}

	public void setOn(boolean on) {
		writeValue(on ? ON : OFF);
	}

	private String readValue() {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(mFile));
			String value = br.readLine();
			// On an empty file readLine returns null, so trim throws; the catch then returns null.
			return value.trim();
		} catch (Exception e) {
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns whether the write succeeded, though setOn ignores the result.
	 */
	private boolean writeValue(String value) {
		FileWriter fw = null;
		try {
			fw = new FileWriter(mFile);
			fw.write(value);
			if (FlashLightActivity.DEBUG)
				Log.e(TAG, "writed into file: " + value);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (Exception e) {
				}
			}
		}
	}


	public boolean isSupported() {

		boolean result = false;
		if (!mNotSupported && mFile != null) {

			boolean exists = mFile.exists();
			if ( exists ){

				// turn on
				setOn(true);
				// Support requires that the on write reads back as on, not only that the file
				// exists.
				exists = isOn();
				// turn off
				setOn(false);
			}

			if( FlashLightActivity.DEBUG )
				Log.e(TAG, "isSupported: " + exists);

			// Static, so a failed probe makes later calls return false at once; a successful probe
			// is not cached, and each call toggles the LED again.
			mNotSupported = !exists;
			result = exists;
		}

		return result;
	}
}
