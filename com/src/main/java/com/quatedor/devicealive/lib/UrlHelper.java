/*
 * Prepares HttpURLConnections with a 15-second connect timeout and a shared set of device headers,
 * and uploads a local file to a URL in the background. uploadFile builds an UploadTask, sets its
 * source and executes it. The task streams the file as the request body, counts only HTTP 200 as
 * success, and only logs the result.
 */
package com.quatedor.devicealive.lib;

import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import com.quatedor.util.Log;
import com.quatedor.util.SystemConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utility class that consolidates common http file ul logic.
 * 
 */
public class UrlHelper {
	public static final String LOG_ID = "UrlHelper"; // Log identifier

	public static void addHeaders(HttpURLConnection conn) {
		// -- Add standard headers to all connections
		conn.setRequestProperty("X-Lib-Version", LibVersion.version);
		conn.setRequestProperty("X-Model", Build.MODEL);
		conn.setRequestProperty("X-Device-ID", SystemConfig.deviceId);
        // Elapsed realtime is read on each call, so every connection carries the milliseconds
        // since boot at the time it was set up.
        conn.setRequestProperty("X-os-elapsed-realtime", "" + SystemClock.elapsedRealtime());
	}
	
	public static void configureForDownload(HttpURLConnection conn) {
		conn.setConnectTimeout(15000);
		addHeaders(conn);
	}
	
	public static void configureForUpload(HttpURLConnection conn) {
		conn.setConnectTimeout(15000);
		addHeaders(conn);
	}
	
	public static void uploadFile(String url, String file) {
		uploadFile(url, new File(file));
	}
	
	public static void uploadFile(String url, File file) {
		// The upload runs in the background and returns nothing to the caller, and
		// AsyncTask.execute must be called on the main thread.
		UploadTask ul = new UploadTask(url);
		ul.setSource(file);
		ul.execute();
	}
	
	public static class UploadTask extends AsyncTask<Void, Void, Boolean> {
		private String url;
		private File file;
		
		public UploadTask(String url) {
			this.url = url;
		}
		
		public void setSource(File file) {
			this.file = file;
		}
		
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			HttpURLConnection urlConn = null;
			BufferedInputStream input = null;
			try {
				Log.i(LOG_ID, "------------------------------- starting file upload");
				URL myURL = new URL(this.url);
				urlConn = (HttpURLConnection)myURL.openConnection();
				UrlHelper.configureForUpload(urlConn);
				// Sends the local path of the source file as a request header.
				urlConn.setRequestProperty("X-Src-File", file.getPath());
				urlConn.setDoOutput(true);
				urlConn.connect();
				BufferedOutputStream output = new BufferedOutputStream(urlConn.getOutputStream());
				input = new BufferedInputStream(new FileInputStream(file));
				byte[] buffer = new byte[8192];
				int bytes = 0;
				// read returns -1 at end of file; each chunk of up to 8192 bytes is written
				// exactly as it was read.
				while ((bytes = input.read(buffer, 0, buffer.length)) > -1) {
					output.write(buffer, 0, bytes);
				}
				try {
					// Closing the stream finishes the request body before the response code is
					// read.
					output.close();
				} catch (Exception e) {
				}
				int response = urlConn.getResponseCode();
				if(response == 200) {
					success = true;
				}
				Log.i(LOG_ID, "------------------------------- file upload complete response: " + response);
			} catch (Exception e) {
				Log.i(LOG_ID, "------------------------------- upload error: " + e.toString());
			} finally {
				try {
					if (input != null) input.close();
				} catch (Exception e) {
				}
				if (urlConn != null) urlConn.disconnect();
			}
			return new Boolean(success);
		}
		
		protected void onPostExecute(Boolean result) {
			Log.i(LOG_ID, "------ *^*^*^*^*^*^*^*^*^*^*^*^   onPostExecute, result = " + result);
		}
	}
}
