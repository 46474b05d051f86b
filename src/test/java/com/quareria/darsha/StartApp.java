package com.quareria.darsha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.quareria.darsha.hashtomRiazi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: starts the app under Robolectric as the launcher does, prints what the first
 * screen shows and saves a screenshot to target/screenshot.png (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = TestApp.start();
		System.out.println("Caption: " + ((TextView) activity.findViewById(R.id.tvCaption)).getText());
		System.out.println("Text:    " + ((TextView) activity.findViewById(R.id.tvText)).getText().toString().split("\u200f")[1]);
		String[] names = {"previous", "play/pause", "mute", "next"};
		int[] ids = {R.id.BtnPrev, R.id.BtnPlayPause, R.id.BtnMute, R.id.BtnNext};
		for (int i = 0; i < ids.length; i++)
			System.out.println("Button " + names[i] + ": " + (activity.findViewById(ids[i]).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

		View window = activity.getWindow().getDecorView();
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
