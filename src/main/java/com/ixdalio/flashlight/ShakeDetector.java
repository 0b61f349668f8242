/*
 * Detects a repeated shaking gesture from accelerometer readings and reports it to a listener.
 * Callers construct it with a context, call init to set the sensitivity and listener, then call
 * registerGesture to receive readings at game rate. Each reading updates a decaying measure of how
 * much the acceleration changes, and enough strong readings trigger notifyShake. unregisterGesture
 * and clean release the sensor.
 */
package com.ixdalio.flashlight;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

@SuppressWarnings("deprecation")
public class ShakeDetector implements SensorEventListener {

	private final String TAG = "ShakeDetector";

	private float mX;
	private float mY;
	private float mZ;

	private float mAccel;
	private float mAccelCurrent;
	private float mAccelLast;

	private SensorManager mSensorManager;

	private Context mContext;

	private final double MAXDELTA = 30;
	private final double DELTA_STEP = 1;
	private double mSensibility;

	private IShakeDetect mListener;

	private long mShakeTiming;
	private final long MIN_SHAKE_MILLS = 10;

	private final int SHAKE_TEST_ITER = 6;
	private int mShakeCnt;

	public interface IShakeDetect {
		/**
		 * Shake has been done.
		 */
		public void notifyShake();
	}

	public ShakeDetector(Context cnt) {
		mContext = cnt;
	}

	public void init(int sensibility, IShakeDetect listener) {
		mListener = listener;

		// The same value serves as the threshold for both the sideways check and the smoothed
		// acceleration check in onSensorChanged.
		mSensibility = 1.0 * sensibility;

		if (FlashLightActivity.DEBUG)
			Log.e(TAG, "init mSensibility=" + mSensibility);

		// Seeding with gravity keeps the first reading of a still device from counting as a jump
		// of about 9.8.
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;
	}

	public synchronized void registerGesture() {
		// Registration happens only once; calling again before unregistering only logs.
		if (mSensorManager == null && mContext != null) {
			if (FlashLightActivity.DEBUG)
				Log.e(TAG, "registerGesture");
			mSensorManager = (SensorManager) mContext
					.getSystemService(Context.SENSOR_SERVICE);
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
		} else {
			if (FlashLightActivity.DEBUG)
				Log.e(TAG, "**** ERROR mSensorManager not null or context is null");
		}
	}

	public void unregisterGesture() {
		if (FlashLightActivity.DEBUG)
			Log.e(TAG, "unregisterGesture");
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
		mSensorManager = null;
		// Shakes are still counted but not reported until init supplies a listener again.
		mListener = null;
	}

	public synchronized void clean() {
		try {
			if (FlashLightActivity.DEBUG)
				Log.e(TAG, "clean");
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(this);
			}
		} catch (Exception e) {
			return;
		} finally {
			mSensorManager = null;
			// Without a context, registerGesture can no longer register on this instance.
			mContext = null;
			mListener = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mX = event.values[0];
			mY = event.values[1];
			mZ = event.values[2];
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt(mX * mX + mY * mY + mZ * mZ);
			float delta = Math.abs(mAccelCurrent - mAccelLast);
			// A decaying sum of changes: a steady delta of 3 settles near 3 / 0.3 = 10.
			mAccel = mAccel * 0.7f + delta;

			// Readings with little x or y movement are dropped before timing and counting.
			if (Math.abs(mX) + Math.abs(mY) < mSensibility) {
				return;
			}

			// At most one reading is counted per 10 ms.
			if ((System.currentTimeMillis() - mShakeTiming) > MIN_SHAKE_MILLS) {
				mShakeTiming = System.currentTimeMillis();

				if (mAccel > mSensibility) {
					mShakeCnt++;
					// Seven counted strong readings are needed; each weak counted reading removes
					// one.
					if (mShakeCnt > SHAKE_TEST_ITER) {
						mShakeCnt = 0;
						// wait 1s before testing a new one
						mShakeTiming = System.currentTimeMillis() + 1000;

						if (mListener != null) {
							mAccelLast = 0;
							mAccelCurrent = 0;
							mAccel = 0;
							mListener.notifyShake();
						}
					}
				} else {
					if (mShakeCnt > 0) {
						mShakeCnt--;
					}
				}
			}
		}
	}
}
