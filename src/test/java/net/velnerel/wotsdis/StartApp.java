/*
 * Launches the app on the sample map and writes what it draws to target/start.png as a PNG. It
 * asserts nothing, and the target folder must exist.
 */
package net.velnerel.wotsdis;

import java.io.FileOutputStream;

import org.junit.Test;

import android.graphics.Bitmap;

/**
 * The start: the app on the sample map, launched as a user does; a screenshot goes to
 * target/start.png.
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		launch();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			draw().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
