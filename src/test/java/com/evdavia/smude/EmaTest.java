/*
 * Runs Ema under Robolectric with a message extra and takes the AndroidBridge back out of its
 * WebView. A local HTTP server records each request URI and answers with the four bytes %PDF. The
 * tests cover start-up and back handling, file reads and writes under /mnt/sdcard/ematest, the
 * registration request, and PDFs that are downloaded once and then opened.
 */
package com.evdavia.smude;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmaTest {
	static final String DIR = "/mnt/sdcard/ematest";
	Ema ema;
	WebView webView;
	AndroidBridge bridge;
	HttpServer server;
	String url;
	List<String> requests = new ArrayList<>();

	@Before
	public void start() throws Exception {
		ema = Robolectric.buildActivity(Ema.class,
				new Intent().putExtra("message", "exam moved")).setup().get();
		webView = (WebView) ((ViewGroup) ema.findViewById(android.R.id.content)).getChildAt(0);
		bridge = (AndroidBridge) shadowOf(webView).getJavascriptInterface("Android");
		// Port 0 lets the system pick a free port, which is read back into url once the server
		// runs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("%PDF".getBytes());
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() throws Exception {
		server.stop(0);
		// Deletes everything the tests wrote, so no test starts with cached PDFs.
		Runtime.getRuntime().exec(new String[] {"rm", "-rf", DIR}).waitFor();
	}

	@Test
	public void startsWithBridgeAndBackFinishes() {
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals("exam moved", bridge.getNotification());
		ema.onBackPressed();
		assertTrue(ema.isFinishing());
	}

	@Test
	public void fileJobs() {
		bridge.CreateXML("ematest/a", "sum.xml", "<md5>1</md5>");
		assertEquals("true", bridge.isfileExist("ematest/a", "sum.xml"));
		assertEquals("<md5>1</md5>", bridge.readSavedFile("ematest/a", "sum.xml"));
		// A folder that climbs out with .. must not let a write reach /tmp, and a read of
		// /etc/hostname the same way must report false.
		bridge.CreateXML("ematest/../../tmp", "ematest.xml", "x");
		assertFalse(new File("/tmp/ematest.xml").exists());
		assertEquals("false", bridge.isfileExist("ematest/../../etc", "hostname"));
		bridge.CreateXML("ematest/a", "unit.pdf", "%PDF");
		// removeFiles is expected to delete the PDF and keep the XML in the same folder.
		bridge.removeFiles(url + "/unit", "ematest/a");
		assertEquals("false", bridge.isfileExist("ematest/a", "unit.pdf"));
		assertEquals("true", bridge.isfileExist("ematest/a", "sum.xml"));
	}

	@Test
	public void registerDeviceSendsUserAndId() {
		bridge.registerDevice(url + "/register", "ann lee");
		// The space in ann lee is encoded as a plus, and regId is whatever register returned.
		assertTrue(requests.get(0).matches("/register\\?regId=[^&]+&userName=ann\\+lee"));
	}

	@Test
	public void pdfsAreDownloadedOnceAndOpened() {
		// Opening twice shows that the second call reuses the saved file: the server records one
		// request, yet both calls start a viewer for the same path.
		for (int i = 0; i < 2; i++) {
			bridge.OpenPDF("ematest", "mba", "s1", "notes", "pdf", url + "/notes", "u1", "c 1", "k");
			Intent view = shadowOf(ema).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("application/pdf", view.getType());
			assertEquals(DIR + "/mba/s1/u1/notes.pdf", view.getData().getPath());
		}
		assertEquals(List.of("/notes?clientId=c+1&apiKey=k"), requests);
		assertEquals(4, new File(DIR + "/mba/s1/u1/notes.pdf").length());
		bridge.OpenAnnoucmentPDF("ematest/news", "pdf", url + "/news/holiday");
		assertEquals(DIR + "/news/holiday.pdf", shadowOf(ema).getNextStartedActivity().getData().getPath());
		assertEquals(4, new File(DIR + "/news/holiday.pdf").length());
	}
}
