/*
 * Launches HomeActivity through AndroidHost, prints its title and visible text between marker
 * lines, then draws the decor view into an ARGB_8888 bitmap and writes it out as a PNG.
 */
package com.draredex.mimgulf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (README): launches the app's launcher activity, prints its visible text, saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		HomeActivity home = AndroidHost.launch();
		View root = home.getWindow().getDecorView();
		System.out.println("---- " + home.getTitle() + " ----\n" + AndroidHost.visibleText(root) + "----");
		// The bitmap takes the decor view's laid-out size; a view with zero width or height would
		// make createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// home.png is relative to the working directory, which the printed path below takes to be
		// target.
		try (FileOutputStream out = new FileOutputStream("home.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/home.png");
	}
}
