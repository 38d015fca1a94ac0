/*
 * Shows a bundled HTML page in a JavaScript-enabled WebView that exposes an AndroidBridge to it as
 * Android, and offers push registration and PDF opening, which the test drives through that
 * bridge. Both network paths build their query strings with withQuery and catch every exception.
 */
package com.evdavia.smude;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class Ema extends Activity {
	// GCM sender (project number); no real one is known, so a placeholder
	static final String SENDER_ID = "000000000000";
	String notificationAlertMsg = "";
	private AndroidBridge bridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Text from a notification arrives as the message extra; without it the field stays empty,
		// not null.
		String message = getIntent().getStringExtra("message");
		if (message != null) {
			notificationAlertMsg = message;
		}
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		bridge = new AndroidBridge(this, "/mnt/sdcard/");
		webView.addJavascriptInterface(bridge, "Android");
		webView.loadUrl("file:///android_asset/index.html");
		setContentView(webView);
	}

	@Override
	public void onBackPressed() {
		bridge.onBackButtonPressed();
	}

	public void gcmRegisteration(String registerurl, String userName) {
		try {
			String regId = GoogleCloudMessaging.getInstance(this).register(
					SENDER_ID);
			InputStream input = new URL(withQuery(registerurl, "regId", regId,
					"userName", userName)).openStream();
			Log.i("gcmRegisteration", "gcmRegisteration: "
					+ AndroidBridge.convertStreamToString(input));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void launchPdfWebView(String course, String programName,
			String semester, String name, String format, String url,
			String unitName, String clientId, String apiKey) {
		// Course ematest, program mba, semester s1, unit u1, name notes and format pdf give
		// /mnt/sdcard/ematest/mba/s1/u1/notes.pdf.
		openPdf("/mnt/sdcard/" + course + "/" + programName + "/" + semester
				+ "/" + unitName + "/" + name + "." + format, url, "clientId",
				clientId, "apiKey", apiKey);
	}

	public void launchAnnoucementPdf(String folderName, String format,
			String url) {
		// The file name is the URL's last path segment, so .../news/holiday becomes holiday.pdf.
		openPdf("/mnt/sdcard/" + folderName + "/"
				+ url.substring(url.lastIndexOf('/') + 1) + "." + format, url);
	}

	private static String withQuery(String url, String... params)
			throws Exception {
		// params alternate name and value, and only values are UTF-8 encoded, so c 1 becomes c+1;
		// an odd count throws.
		for (int i = 0; i < params.length; i += 2) {
			url += (i == 0 ? "?" : "&") + params[i] + "="
					+ URLEncoder.encode(params[i + 1], "UTF-8");
		}
		return url;
	}

	private void openPdf(String path, String url, String... params) {
		try {
			File file = new File(path);
			// An existing file skips the download, so each path is fetched at most once.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				InputStream input = new URL(withQuery(url, params)).openStream();
				FileOutputStream output = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = input.read(buffer)) > 0;) {
					output.write(buffer, 0, n);
				}
				output.close();
				input.close();
			}
			// The PDF goes to whatever activity views application/pdf, for new and existing files
			// alike.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/pdf");
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
