/*
 * Prints the first page's caption, the body text between the first two U+200F marks, and whether
 * each player button is shown. It then draws the decor view into a bitmap of the same size and
 * writes it as a PNG. The alarm part only runs when https.proxyPort is set; it runs
 * NotificationService once and prints the text of notification 1781, or "none".
 */
package com.quareria.darsha;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.quareria.darsha.hashtomRiazi.R;
import com.quareria.darsha.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import javax.net.ssl.HttpsURLConnection;

import notificationserver.NotificationServer;

/**
 * Not a test: starts the app under Robolectric as the launcher does, prints what the first
 * screen shows and saves a screenshot to target/screenshot.png (see README). Given a proxy
 * (-Dhttps.proxyHost, -Dhttps.proxyPort) to the notification server's stand-in, it then trusts
 * the stand-in's certificate and fires the daily alarm.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = TestApp.start();
		System.out.println("Caption: " + ((TextView) activity.findViewById(R.id.tvCaption)).getText());
		// The text starts with U+200F, so element 1 is the part up to the second mark.
		System.out.println("Text:    " + ((TextView) activity.findViewById(R.id.tvText)).getText().toString().split("\u200f")[1]);
		String[] names = {"previous", "play/pause", "mute", "next"};
		int[] ids = {R.id.BtnPrev, R.id.BtnPlayPause, R.id.BtnMute, R.id.BtnNext};
		for (int i = 0; i < ids.length; i++)
			System.out.println("Button " + names[i] + ": " + (activity.findViewById(ids[i]).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

		View window = activity.getWindow().getDecorView();
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");

		if (System.getProperty("https.proxyPort") != null) {
			HttpsURLConnection.setDefaultSSLSocketFactory(NotificationServer.sslContext().getSocketFactory());
			shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
			TestApp.waitUntil(() -> true);
			Intent service = shadowOf(activity.getApplication()).getNextStartedService();
			// Robolectric only records the started service, so it is built and its handler run
			// here.
			Robolectric.buildIntentService(NotificationService.class, service).create().handleIntent();
			Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1781);
			System.out.println("Notification: " + (notification == null ? "none" : notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
	}
}
