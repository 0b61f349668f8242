/*
 * Fills the base activity's static settings with this variant's identifiers and name.
 */
package com.ixdalio.flashlightpro;

import com.ixdalio.flashlight.FlashLightActivity;

public class FlashLightPro extends FlashLightActivity {
	
	static {
		APP_API_ID = "YOUR_FACEBOOK_APP_ID";
		PACKAGE_NAME = "com.ixdalio.flashlightpro";
		FLURRY_ID = "YOUR_FLURRY_API_KEY";
		APP_NAME = "Flashlight LED Genius PRO";
		
		P0 = "android-flashlightpro-header";
		// The package name with its dots removed.
		P1 = PACKAGE_NAME.replace(".", "");
	}
}
