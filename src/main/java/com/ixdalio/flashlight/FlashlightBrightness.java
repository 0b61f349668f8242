/*
 * Drives a flashlight LED through a sysfs brightness file: writing a level string turns it on, and
 * "0" turns it off. isSupported probes the file by writing the off level. Any failed write sets a
 * static flag, and after that every isSupported call returns false.
 */
package com.ixdalio.flashlight;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class FlashlightBrightness {

	private final String PATH = "/sys/class/leds/flashlight/brightness";
	private static final String TAG = FlashlightBrightness.class.getSimpleName();

	private boolean mPowerOn = false;

	private static final String LED_OFF = "0";
	private static final String LED_ON_DEFAULT = "125";

	/**
	 * This is the level written for power-on; nothing here changes it from the default.
	 */
	private String mLedLevel = LED_ON_DEFAULT;

	private File mFile;
	/**
	 * Static, so one failed write disables support for every instance in the process.
	 */
	private static boolean mWriteError = false;

	public FlashlightBrightness() {
		try {
			mFile = new File(PATH);
		} catch (Exception e) {
		}
	}


	public boolean isSupported() {
		boolean exists;
		if (mWriteError)
			exists = false;
		else if (mFile == null)
			exists = false;
		else {
			exists = mFile.exists();

			if( exists ){
				// The probe write also makes sure the LED starts off.
				setLedLevel(LED_OFF);

				if(mWriteError)
					return false;
			}

			if (FlashLightActivity.DEBUG)
				Log.e(TAG, "******is supported:" + exists);
		}
		return exists;
	}

	public void setPower(boolean on) {
		mPowerOn = on;
		if (on) {
			setLedLevel(mLedLevel);
		} else {
			setLedLevel(LED_OFF);
		}
	}

	private void setLedLevel(String level) {
		if( FlashLightActivity.DEBUG )
			Log.e("***************", "WRITE  " + PATH);

		// The file is checked again on each write, and a missing file counts as a write error.
		final File file = new File(PATH);
		if( file != null && file.exists() ){
			BufferedWriter bw = null;
			try{
				bw = new BufferedWriter(new FileWriter(file));
				bw.write(level);
			}catch(Exception e){
				mWriteError = true;
			}finally{
				if( bw != null )
					try {
						bw.close();
					} catch (Exception ex) {
					}
			}
		}else{
			mWriteError = true;
		}
	}
}
