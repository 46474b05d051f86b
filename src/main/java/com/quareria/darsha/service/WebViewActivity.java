package com.quareria.darsha.service;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.quareria.darsha.hashtomRiazi.R;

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
				webView.loadData(html, "text/html; charset=utf-8", "UTF-8");
			}
		}

	}
}
