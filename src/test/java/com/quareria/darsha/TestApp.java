package com.quareria.darsha;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.quareria.darsha.hashtomRiazi.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.Callable;

/** Starts MainActivity as the launcher does and waits for the app's background work. */
public class TestApp {

	public static ActivityController<MainActivity> launch() {
		// Robolectric's MediaPlayer plays no sound: every data source is a one second clip.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		MainActivity activity = controller.get();
		waitUntil(() -> activity.findViewById(R.id.tvCaption) != null);
		waitForPage(activity);
		return controller;
	}

	public static MainActivity start() {
		return launch().get();
	}

	// The page picture loads in the background; a page without one hides the view.
	public static void waitForPage(MainActivity activity) {
		ImageView image = (ImageView) activity.findViewById(R.id.ivImage);
		waitUntil(() -> image.getDrawable() != null || image.getVisibility() == View.GONE);
	}

	public static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting for the app");
				Thread.sleep(5);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
