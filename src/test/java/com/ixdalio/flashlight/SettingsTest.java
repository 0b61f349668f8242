/*
 * Drives the settings flow under Robolectric. The main screen's settings button must start
 * PreferencesActivity for a result with request code 1. That screen must show the reminder and
 * auto-stop defaults, and a change made there must land in the app's default preferences file.
 * Finally a cancelled result is handed back to the main screen, which must show the light as off.
 */
package com.ixdalio.flashlight;

import static com.ixdalio.flashlight.Device.image;
import static com.ixdalio.flashlight.Device.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.ixdalio.flashlightpro.FlashLightPro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	@SuppressWarnings("deprecation")
	public void settingsStoreTheReminderWhereTheServiceReadsIt() throws Exception {
		FlashLightPro app = Robolectric.buildActivity(FlashLightPro.class).setup().get();
		app.findViewById(R.id.ivsettings).performClick();
		// Robolectric records the started activity instead of running it; its intent is reused
		// below so the settings screen starts with exactly what the app sent.
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);

		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
				started.intent).setup().get();
		CheckBoxPreference reminder = (CheckBoxPreference) settings.findPreference("REMINDER");
		ListPreference interval = (ListPreference) settings.findPreference("TIME_REMINDER");
		CheckBoxPreference autoStop = (CheckBoxPreference) settings.findPreference("AUTOSTOPLED");
		ListPreference stopAfter = (ListPreference) settings.findPreference("TIME_AUTOSTOPLED");
		assertEquals(app.getString(R.string.REMINDER), reminder.getTitle());
		assertFalse(reminder.isChecked());
		assertFalse(interval.isEnabled());
		assertEquals("5", interval.getValue());
		assertFalse(autoStop.isChecked());
		assertEquals("10", stopAfter.getValue());

		// Clicking row 1 of the list is expected to tick the reminder box, and that tick is what
		// enables the interval list.
		shadowOf(settings.getListView()).performItemClick(1);
		assertTrue(interval.isEnabled());
		// Index 1 of the interval entries is expected to hold the value "2", which the read-back
		// below checks.
		interval.setValueIndex(1);
		settings.finish();

		// The package name plus "_preferences" is the file Android uses for default shared
		// preferences.
		SharedPreferences read = app.getSharedPreferences(app.getPackageName() + "_preferences",
				Context.MODE_MULTI_PROCESS);
		assertTrue(read.getBoolean("REMINDER", false));
		assertEquals("2", read.getString("TIME_REMINDER", "5"));
		assertFalse(read.getBoolean("AUTOSTOPLED", true));

		shadowOf(app).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		settle();
		assertEquals("poweroff", image(app, R.id.ivmainbt));
	}
}
