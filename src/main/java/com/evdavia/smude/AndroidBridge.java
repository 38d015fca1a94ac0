/*
 * Exposes methods to JavaScript running in a WebView, letting the page register the device, open
 * PDFs, fetch a pending notification message, and read, write, test or delete files on the SD
 * card. Calls about devices, PDFs and notifications pass straight to the Ema activity given at
 * construction. File calls build paths under fixed storage roots from strings the page supplies,
 * and each one first checks that the path stays inside its root with isInside.
 */
package com.evdavia.smude;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class AndroidBridge {
	private Ema activity;
	String path = "";

	public AndroidBridge(Ema activity, String pathval) {

		this.activity = activity;
		this.path = pathval;

		Log.i("AndroidBridge", "AndroidBridge");
	}

	public void onBackButtonPressed() {
		activity.finish();
	}

	@JavascriptInterface
	public void registerDevice(String registerurl, String userName) {
		// Registration runs in the activity; this bridge only relays the page's URL and user name.
		activity.gcmRegisteration(registerurl, userName);
	}

	@JavascriptInterface
	public void removeFiles(String fileuri, String filepath) {

		// The computed PDF name is only logged; it does not limit which files are deleted below.
		String pdfFileName = fileuri.substring(fileuri.lastIndexOf('/') + 1)
				+ ".pdf";

		Log.i("pdfFileName-b4-httpreq", "pdfFileName-b4-httpreq: "
				+ pdfFileName + filepath);

		File myFile = new File("/mnt/sdcard/" + filepath
				+ "/");

		if (isInside("/mnt/sdcard/", myFile) && myFile.exists()) {

			Log.i("removeFiles", "removeFiles");
			// listFiles returns null when the path is not a directory or cannot be read, so the
			// method stops there.
			File[] pdfList = myFile.listFiles();
			if (pdfList == null) {
				return;
			}

			Log.i("log", "number of files:" + pdfList.length);
			for (int j = 0; j < pdfList.length; j++) {
				File checkFile = pdfList[j];
				// Matches ".pdf" anywhere in the name, so a file such as "a.pdf.bak" is deleted as
				// well.
				if (checkFile.getName().contains(".pdf")) {
					checkFile.delete();

				}
			}

		}
	}

	@JavascriptInterface
	public void OpenPDF(String course, String programName, String semester,
			String name, String format, String url, String unitName,
			String clientId, String apiKey) {

		Log.i("openPdfJsCall", "openPdfJsCall");

		activity.launchPdfWebView(course, programName, semester, name, format,
				url, unitName, clientId, apiKey);
	}
	@JavascriptInterface
	public void OpenAnnoucmentPDF( String folderName, String format,
			String url) {

		Log.i("openAnnouncementPdfJsCall", "openAnnouncementPdfJsCall");

		activity.launchAnnoucementPdf(folderName, format, url);
	}
	@JavascriptInterface
	public String getNotification() {

		Log.i("notificationAlertMsg :",
				"notificationAlertMsg: " + activity.notificationAlertMsg);
		// Returns the activity's current field value, which may be null if none has been set.
		return activity.notificationAlertMsg;

	}

	@JavascriptInterface
	public void CreateXML(String path, String filename, String md5Data) {
               FileWriter writer=null;
		try {

			File myFile = new File("/mnt/sdcard/" + path + "/");

			if (!isInside("/mnt/sdcard/", myFile)) {
				return;
			}

			if (!myFile.exists()) {

				myFile.mkdirs();

			}

			if (myFile.exists()) {

				try {
					File f = new File("/mnt/sdcard/" + path + "/"+filename);
					// The folder was checked already, but the file name can itself hold "../", so
					// the full path is checked again. The return still runs both finally blocks.
					if (!isInside("/mnt/sdcard/", f)) {
						return;
					}
					writer = new FileWriter(f.getAbsolutePath());
					writer.write(md5Data);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					   if(writer != null){
						   try {
							   writer.flush();
							   writer.close();
						   } catch (IOException e) {
							   e.printStackTrace();
						   }
					    }
				}

			} else {
				myFile.mkdirs();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			   if(writer != null){
				   try {
					writer.flush();
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			    	
			    }
		}

	}

	@JavascriptInterface
	public String readSavedFile(String path, String filename) {

		String response = null;
		FileInputStream fIn = null;
		try {

			File sdFile = new File("/mnt/sdcard/" + path + "/" + filename);
			File extFile = new File(
					"/storage/extSdCard/Android/data/com.evdavia.smudeplus/"
							+ path + "/" + filename);
			// The internal card is tried first; if neither file exists, response stays null and
			// the page gets null.
			if (isInside("/mnt/sdcard/", sdFile) && sdFile.exists()) {
				fIn = new FileInputStream(sdFile);

				// available() serves as the file length, so the whole file is read in one buffer
				// and decoded with the platform default charset.
				int size = fIn.available();
				byte[] buffer = new byte[size];
				fIn.read(buffer);
				response = new String(buffer);
			} else if (isInside(
					"/storage/extSdCard/Android/data/com.evdavia.smudeplus/",
					extFile) && extFile.exists()) {
				// fall back to the external SD card location
				fIn = new FileInputStream(extFile);

				int size = fIn.available();
				byte[] buffer = new byte[size];
				fIn.read(buffer);
				response = new String(buffer);
			} 

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			   if(fIn != null){
				   try {
					fIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			    	
			    }
		}

		System.out.println("response" + response);
		return response;

	}

	@JavascriptInterface
	public String isfileExist(String path, String filename) {

		// Returns the text "true" or "false" rather than a boolean.
		String isfileExist = "false";

		File sdFile = new File("/mnt/sdcard/" + path + "/" + filename);
		File extFile = new File(
				"/storage/extSdCard/Android/data/com.evdavia.smudeplus/" + path
						+ "/" + filename);
		if (isInside("/mnt/sdcard/", sdFile) && sdFile.exists()) {
			isfileExist = "true";
		} else if (isInside(
				"/storage/extSdCard/Android/data/com.evdavia.smudeplus/",
				extFile) && extFile.exists()) {
			isfileExist = "true";
		} 

		return isfileExist;

	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. For example,
	 * "/mnt/sdcard/../etc" becomes "/mnt/etc" and fails. Appending the separator stops
	 * "/mnt/sdcardX" from matching "/mnt/sdcard". Any IOException counts as outside.
	 */
	private static boolean isInside(String base, File file) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(basePath)
					|| filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public static String convertStreamToString(InputStream input)
			throws Exception {
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(input));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			// A newline is added after every line, the last one included, so the result always
			// ends with "\n" unless the input is empty.
			sb.append(line).append("\n");
		}
		// Closing the reader also closes the caller's stream.
		reader.close();
		return sb.toString();
	}
}
