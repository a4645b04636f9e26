package com.branedor.android.timecalc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts TimeCalc under Robolectric, its host: mvn -q test -Dtest=TimeCalcStart -Dkeys="1h30m+45m="
 * types the keys on a hardware keyboard, prints the activity's own log of what the screen shows
 * and writes the screen to target/timecalc.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeCalcStart {

	@Test
	public void start() throws Exception {
		TimeCalcActivity activity = Robolectric.buildActivity(TimeCalcActivity.class).setup().get();
		activity.setLogFile("timecalc.log");
		typeKeys(activity, System.getProperty("keys", "1h30m+45m="));
		shadowOf(Looper.getMainLooper()).idle();

		File log = new File(Environment.getExternalStorageDirectory(), "timecalc.log");
		System.out.println(new String(Files.readAllBytes(log.toPath()), "UTF-8"));

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/timecalc.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/timecalc.png");
	}

	/** Each character goes to the activity's onKeyDown as a key press of a virtual keyboard. */
	static void typeKeys(TimeCalcActivity activity, String keys) {
		KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
		for (KeyEvent event : map.getEvents(keys.toCharArray())) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && !KeyEvent.isModifierKey(event.getKeyCode())) {
				activity.onKeyDown(event.getKeyCode(), event);
			}
		}
	}
}
