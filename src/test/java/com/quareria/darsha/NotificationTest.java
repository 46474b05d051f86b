/*
 * Starts NotificationServer on a free port with a message file, routes HTTPS through it, launches
 * MainActivity, and keeps the PendingIntent of the daily alarm that the launch scheduled.
 * fireAlarm sends that intent, checks that ServiceStarter started NotificationService, runs that
 * service once, and returns notification 1781. tap sends a notification's content intent and
 * returns the activity it started. In the first test each firing brings the next line of the file,
 * so its steps must keep this order. The proxy properties and the server are dropped after each
 * test.
 */
package com.quareria.darsha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.webkit.WebView;

import com.quareria.darsha.hashtomRiazi.R;
import com.quareria.darsha.service.NotificationService;
import com.quareria.darsha.service.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;

import notificationserver.NotificationServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private NotificationServer server;
	private PendingIntent alarm;

	private ActivityController<MainActivity> start(Path messages) throws Exception {
		server = NotificationServer.start(0, messages);
		// The stand-in is reached only over HTTPS: its proxy tunnels, and its certificate is trusted here.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(NotificationServer.sslContext().getSocketFactory());
		ActivityController<MainActivity> main = TestApp.launch();
		// The launch must have scheduled an alarm; otherwise there is no PendingIntent to read.
		alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
		return main;
	}

	@After
	public void stopServer() throws Exception {
		// System properties are global to the JVM, so they are cleared here to keep them out of
		// later tests.
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		if (server != null)
			server.stop();
	}

	// Fires the daily alarm that app start scheduled, runs the service ServiceStarter starts.
	private Notification fireAlarm() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first means a null result below shows that this firing posted nothing.
		manager.cancelAll();
		alarm.send();
		// Idling runs the receiver that the alarm's broadcast reaches.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records a started service, so the test builds it and runs its intent
		// handler here.
		Robolectric.buildIntentService(NotificationService.class, started).create().handleIntent();
		return shadowOf(manager).getNotification(1781);
	}

	private Intent tap(Notification notification) throws Exception {
		notification.contentIntent.send();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void dailyAlarmPostsEachMessageInTurnAndItsTapShowsIt() throws Exception {
		// This file gives three messages in turn: an alert, an HTML page and a link.
		ActivityController<MainActivity> main = start(Path.of("stubs/notificationserver/messages.tsv"));

		Notification alert = fireAlarm();
		assertEquals("پیام آزمایشی", NotificationCompat.getExtras(alert).getCharSequence(Notification.EXTRA_TEXT).toString());
		// Reset so that getLatestAlertDialog can only return a dialog that this tap opened.
		ShadowAlertDialog.reset();
		// The tap's intent reaches the running activity as a new intent, which opens the alert
		// dialog.
		main.newIntent(tap(alert));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("پیام آزمایشی", shadowOf(dialog).getTitle().toString());
		assertEquals("کتاب درسی به‌روز شد.", shadowOf(dialog).getMessage().toString());

		Notification html = fireAlarm();
		assertEquals("خبر تازه", NotificationCompat.getExtras(html).getCharSequence(Notification.EXTRA_TEXT).toString());
		// The HTML message's tap targets WebViewActivity, which is built here with that intent.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, tap(html)).setup().get();
		WebView view = (WebView) web.findViewById(R.id.wb_Webview);
		// Passed as base64, so a percent sign or a hash in the HTML is not read as URL encoding.
		assertEquals("base64", shadowOf(view).getLastLoadData().encoding);
		assertEquals("<html><body><h1>خبر تازه</h1><p>۱۰۰% درس‌ها، #جدید</p></body></html>",
				new String(Base64.decode(shadowOf(view).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));

		// The third message's tap opens its address with ACTION_VIEW.
		Intent url = tap(fireAlarm());
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals("http://127.0.0.1/", url.getDataString());

		assertNull("no message after the last one", fireAlarm());
	}

	@Test
	public void blankAlertShowsNoDialog() throws Exception {
		Path messages = Files.createTempFile("messages", ".tsv");
		// A single ALERT line whose last field is a lone space.
		Files.write(messages, "1\tALERT\tعنوان\t \n".getBytes(StandardCharsets.UTF_8));
		ActivityController<MainActivity> main = start(messages);

		Notification alert = fireAlarm();
		assertEquals("عنوان", NotificationCompat.getExtras(alert).getCharSequence(Notification.EXTRA_TEXT).toString());
		ShadowAlertDialog.reset();
		main.newIntent(tap(alert));
		shadowOf(Looper.getMainLooper()).idle();
		// The notification still shows the title, but the blank body opens no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Files.delete(messages);
	}
}
