/*
 * Builds the main activity and feeds it a battery broadcast. It then prints the image names of
 * five main-screen views and renders the whole window into a PNG under target.
 */
package com.ixdalio.flashlightpro;

import static com.ixdalio.flashlight.Device.image;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does and shows what its main screen shows: run it with
 * mvn -q test -Dtest=StartApp. The screen is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		FlashLightPro app = Robolectric.buildActivity(FlashLightPro.class).setup().get();
		// Level 45 of scale 50 is a 90 percent charge.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
		// Runs the queued main-looper work so the battery broadcast reaches its receiver before
		// the images are read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("mode:    " + image(app, R.id.ivblocdown));
		System.out.println("light:   " + image(app, R.id.ivmainbt));
		System.out.println("battery: " + image(app, R.id.ivbattery));
		System.out.println("sound:   " + image(app, R.id.ivsound));
		System.out.println("auto:    " + image(app, R.id.ivauto));

		View screen = app.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		// Drawing real pixels depends on the NATIVE graphics mode set on the class.
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the write fails if no target folder
		// exists there.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen:  " + png.getAbsolutePath());
	}
}
