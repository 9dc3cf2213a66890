/*
 * Not a real test: it asserts nothing. It only drives the app once against a dimmer and leaves a
 * screenshot for a person to inspect.
 */
package com.garlario.aqdimm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part and no more. It points the app's saved settings at the dimmer
 * (system property dimmer, 127.0.0.1:14528 unless given), starts the launcher activity, joins the
 * network that the app asks for, waits until the app has connected, then writes the window to
 * target/aqdim.png and prints the title. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAqDim {

	@Test
	public void start() throws Exception {
		// The property must be host:port: without a colon, indexing [1] throws, and a non-numeric
		// port fails in parseInt.
		String[] dimmer = System.getProperty("dimmer", "127.0.0.1:14528").split(":");
		Harness.pointAt(dimmer[0], Integer.parseInt(dimmer[1]));
		AqDim aqDim = Harness.launch();

		View window = aqDim.getWindow().getDecorView();
		// NATIVE graphics mode is what makes draw paint real pixels into this bitmap; the size is
		// the decor view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/aqdim.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Title: " + aqDim.getString(R.string.app_name) + " | " + Harness.title(aqDim));
		System.out.println("Window: target/aqdim.png");
		// Exit so that the app's connection does not outlive the run.
		Harness.exit(aqDim);
	}
}
