/*
 * Shows HTML handed over by the notification in a WebView; any other launch action, or blank HTML,
 * leaves the view empty.
 */
package com.quareria.darsha.service;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.webkit.WebView;

import com.quareria.darsha.hashtomRiazi.R;

import java.nio.charset.Charset;

public class WebViewActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		WebView webView = (WebView) findViewById(R.id.wb_Webview);
		// Identify the action of receiving this intent
		if ("SERVICE_HTML_ACTION".equals(getIntent().getAction())) {
			// Get the html sent by the notification
			Bundle extras = getIntent().getExtras();
			String html = extras.getString("html");
			if (html != null && !html.trim().isEmpty()) {
				// Encoding the HTML as base64 keeps characters such as # and % from being read as
				// URL syntax by loadData.
				webView.loadData(Base64.encodeToString(html.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
			}
		}

	}
}
