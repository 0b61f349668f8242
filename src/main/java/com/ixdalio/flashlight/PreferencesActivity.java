package com.ixdalio.flashlight;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings of the lock-screen light: reminder beep and auto stop. They are stored in the default
 * preferences, where FlashLightService reads them.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keys and defaults come from the prefs resource; this screen holds no other state.
		addPreferencesFromResource(R.xml.prefs);
	}
}
