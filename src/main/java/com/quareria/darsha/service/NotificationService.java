/*
 * Polls a remote server for one pending notification and posts it. onHandleIntent runs on the
 * IntentService worker thread and first checks connectivity. It then gathers the app version,
 * advertising ID, last seen message id, language and ad preference, and sends them as a
 * URL-encoded POST through postToServer. It parses the JSON reply and, for a positive status,
 * stores the reply's id with saveLastId before showing it with showNotification. The last seen id
 * carries over between runs through a text file on external storage, which loadLastId reads and
 * saveLastId overwrites.
 */
package com.quareria.darsha.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quareria.darsha.MainActivity;
import com.quareria.darsha.hashtomRiazi.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends IntentService {

	public NotificationService() {
		super("ARS_Notification_Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without an active or connecting network the intent is ignored and nothing is sent.
		if (isNetworkAvailable(this)) {
			SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Defaults to true when the preference was never set, and is sent as Ads=1 or Ads=0.
			boolean bGetAds = shPref.getBoolean("GetAds", true);
			// Kept as the reported version if the package lookup throws or returns null.
			String strAppVersion = "1.0";
			try {
				PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
				if (pInfo != null) {
					strAppVersion = pInfo.versionName;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(this.getClass().getName(), "getPackageInfo", e);
			}
			// Stays null when Play services is missing, needs repair or the lookup fails, which
			// leaves the UDID field an empty string.
			AdvertisingIdClient.Info idInfo = null;
			try {
				idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
			} catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e1) {
				Log.e(this.getClass().getName(), "AdvertisingIdClient", e1);
			}
			String strAdvertisingId = "";
			try {
				if (idInfo != null) {
					strAdvertisingId = idInfo.getId();
				}
			} catch (NullPointerException e) {
				Log.e(this.getClass().getName(), "idInfo.getId", e);
			}
			// Remains empty if encoding or posting throws, so the reply check below skips parsing.
			String WebCheckResult = "";
			try {
				// Every value is URL-encoded, so the body is plain ASCII; on a first run with no
				// stored id it carries LastID=0, and without an advertising ID it carries UDID=
				// with nothing after it.
				String strPostData = "AppName=" + URLEncoder.encode(getString(R.string.app_name_en), "utf-8") +
						"&Ver=" + URLEncoder.encode(strAppVersion, "utf-8") +
						"&LastID=" + URLEncoder.encode(String.valueOf(loadLastId()), "utf-8") +
						"&UDID=" + URLEncoder.encode(strAdvertisingId, "utf-8") +
						"&Lang=" + URLEncoder.encode(Locale.getDefault().getLanguage(), "utf-8") +
						"&Ads=" + URLEncoder.encode((bGetAds ? "1" : "0"), "utf-8");
				WebCheckResult = postToServer(strPostData);
			} catch (Exception e) {
				Log.e(this.getClass().getName(), "webCheck", e);
			}
			// postToServer also returns non-empty error text such as EXCEPTION:500, which fails
			// JSON parsing below and ends with status -1.
			if (!WebCheckResult.trim().isEmpty()) {
				int status = -1;
				String category = "";
				String title = "";
				String data = "";
				int id = -1;
				try {
					// The reply must be one object with status, category, title, data and id; a
					// missing key or wrong type throws and resets status to -1.
					JSONObject jSon = new JSONObject(WebCheckResult);
					status = jSon.getInt("status");
					category = jSon.getString("category");
					title = jSon.getString("title");
					data = jSon.getString("data");
					id = jSon.getInt("id");
				} catch (JSONException e) {
					Log.e(this.getClass().getName(), "JSONObject", e);
					status = -1;
				}

				// Only a positive status stores the id before notifying, so the next poll reports
				// it as LastID; zero or a negative status shows nothing.
				if (status > 0) {
					saveLastId(id);
					showNotification(this, category, title, data);
				}
			}

		}
	}

	/**
	 * Returns false for a null context or when no network is active; a connection still being set
	 * up counts as available.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		boolean network = false;
		if (ctx != null) {
			ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netClient = connManager.getActiveNetworkInfo();
			if (netClient != null && netClient.isConnectedOrConnecting()) {
				network = true;
			}
		}
		return network;
	}

	/**
	 * Reads every line of the id file and joins them before parsing, so a file holding 42 and a
	 * newline yields 42; a missing file, empty content or non-number is logged and gives 0.
	 */
	private int loadLastId() {
		int id = 0;
		try {
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ars_notification");
			dir.mkdirs();
			File file = new File(dir, "ars_notification_id.txt");
			BufferedReader buffReader = new BufferedReader(new FileReader(file));
			StringBuilder contents = new StringBuilder("");
			String line;
			while ((line = buffReader.readLine()) != null)
				contents.append(line);
			buffReader.close();
			id = Integer.parseInt(contents.toString());
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "getLastId", e);
		}
		return id;
	}

	/**
	 * Replaces the file's contents with the decimal id, so 57 is written as the text 57; returns
	 * true only if every step succeeds, and false after logging any exception.
	 */
	private boolean saveLastId(int id) {
		boolean result = false;
		try {
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ars_notification");
			dir.mkdirs();
			File file = new File(dir, "ars_notification_id.txt");
			if (file.exists())
				file.delete();
			file.createNewFile();
			FileWriter fileWriter = new FileWriter(file);
			fileWriter.write(String.valueOf(id));
			fileWriter.flush();
			fileWriter.close();
			result = true;
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "setLastId", e);
		}
		return result;
	}

	private void showNotification(Context context, String category, String title, String data) {
		// notification builder from the support library
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getString(R.string.app_name));
		builder.setWhen(0L);
		builder.setTicker(getString(R.string.app_name));
		builder.setPriority(Notification.PRIORITY_HIGH);
		builder.setSmallIcon(android.R.drawable.ic_dialog_info);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
		builder.setLargeIcon(bitmap);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(title);
		Uri uri = Uri.parse(getRingtoneUri(context));
		builder.setSound(uri);
		// Green light, on for 1000 ms and off for 3000 ms.
		builder.setLights(Color.GREEN, 1000, 3000);
		builder.setAutoCancel(true);
		PendingIntent pending;
		// Upper-casing with Locale.US matches url, Url or URL alike without locale-specific case
		// rules; any other category leaves the notification without a content intent.
		switch (category.toUpperCase(Locale.US)) {
			case "URL":
				Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
				pending = PendingIntent.getActivity(context, 0, webIntent, 0);
				builder.setContentIntent(pending);
				break;
			case "HTML":
				// data travels as HTML to WebViewActivity, which renders it only when the action
				// is SERVICE_HTML_ACTION.
				Intent htmlIntent = new Intent(context, WebViewActivity.class);
				htmlIntent.setAction("SERVICE_HTML_ACTION");
				htmlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				htmlIntent.putExtra("html", data);
				// FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code,
				// so the new extras are the ones delivered.
				pending = PendingIntent.getActivity(context, 0, htmlIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				builder.setContentIntent(pending);
				break;
			case "ALERT":
				Intent alertIntent = new Intent(context, MainActivity.class);
				alertIntent.setAction("SERVICE_ALERT_ACTION");
				alertIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				alertIntent.putExtra("title", title);
				alertIntent.putExtra("alert", data);
				pending = PendingIntent.getActivity(context, 0, alertIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				builder.setContentIntent(pending);
				break;
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// From Android 8 on, a notification is only shown on a channel that has been created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id matches the one given to the builder, so the notification is posted
			// on this channel.
			notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
		}
		// A fixed id means each new notification replaces the previous one if it is still showing.
		notificationManager.notify(1781, builder.build());
	}

	/**
	 * Falls back from the default notification sound to the alarm alert settings URI, and returns
	 * an empty string only if every step yields null.
	 */
	public static String getRingtoneUri(Context context) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		if (uri == null) {
			uri = Uri.parse("content://settings/system/alarm_alert");
		}
		if (uri == null) {
			uri = RingtoneManager.getValidRingtoneUri(context);
		}
		return uri != null ? uri.toString() : "";
	}

	/**
	 * Sends the body as a POST with 5-second connect and read timeouts and returns the response
	 * lines joined without separators. A non-200 code returns EXCEPTION: followed by the code, and
	 * any exception appends its text, so the result is never null.
	 */
	public static String postToServer(String postString) {
		String result = "";
		HttpURLConnection conn = null;
		try {
			URL url = new URL("https://notifications.example/android_notification.php");
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setConnectTimeout(5000);  // in milliseconds
			conn.setReadTimeout(5000);     // in milliseconds
			conn.setDefaultUseCaches(false);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "close");
			// The length is counted in bytes; it equals the character count because the body built
			// in onHandleIntent is URL-encoded ASCII.
			conn.setFixedLengthStreamingMode(postString.getBytes().length);
			PrintWriter out = new PrintWriter(conn.getOutputStream());
			out.print(postString);
			out.close();
			// read response
			boolean success = conn.getResponseCode() == 200;
			if (!success) {
				result = "EXCEPTION:" + conn.getResponseCode();
			} else {
				Scanner inStream = new Scanner(conn.getInputStream());
				while (inStream.hasNextLine()) {
					result += inStream.nextLine();
				}
				inStream.close();
			}
		} catch (Exception e) {
			result += e.toString();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return result;
	}
}
