/*
 * Fetches a JSON object from a URL and parses it. For file: URLs it reads a file under _filesDir;
 * for any other protocol it makes an HttpURLConnection request, sending a stored ETag in
 * If-None-Match when conditional gets are allowed. The result is a Response holding the status, an
 * unmodified flag, the parsed object, its etag and its mtime. The parsed object is also stamped
 * with __etag, __mtime and __ltime. The shorter overloads use the URL as the ETag key and allow
 * conditional gets. The Callback overloads run the same fetch in an AsyncTask.
 */
package com.quatedor.devicealive.lib;

import android.os.AsyncTask;

import com.quatedor.util.Log;
import com.quatedor.util.Persistence;
import com.quatedor.util.TimeSync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONLoader
{
	private static final String	LOG_ID	= "JSONLoader2";

	// base directory for file: URLs
	public static File		_filesDir;

	/**
	 * While _filesDir is still null, new File(null, path) uses the URL path as given.
	 */
	public static void setFilesDir(File filesDir) {
		_filesDir = filesDir;
	}

	/**
	 * Receives the URL, not the ETag key, and a Response that is null when the fetch threw before
	 * one was built.
	 */
	public static interface Callback {
		public void onJSONLoaderFetchComplete(String url, Response resp);
	};

	/**
	 * statusCode starts at 200, so a Response built from an object reads as a success. On the HTTP
	 * path obj stays null for 304, for other non-200 codes and for unparseable bodies.
	 */
	public static class Response {
		public int			statusCode		= 200;
		public boolean		unmodified		= false;
		public JSONObject	obj;
		public String		etag;
		public long			mtime;

		public Response(JSONObject o) {
			obj = o;
		}

		public Response(int sc) {
			statusCode = sc;
		}
	}

	/**
	 * Looks up the stored etag under the full URL string, not under a separate key. Returns null
	 * when the file can't be read or isn't valid JSON. Unlike the HTTP path, a 304 result here
	 * still carries the parsed object.
	 */
	private static Response loadFromFileUrl(URL u, boolean allowConditionalGets)
	{
		Response resp = null;

		try {
			Log.i(LOG_ID, "---------- JSONLoader.loadFromFileUrl(): " + u.toString());

			String path = u.getPath();

			File f = new File(_filesDir, path);

			Log.i(LOG_ID, "--- file = " + f.toString());

			// load the file into a string
			try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
				String line;
				StringBuilder sb = new StringBuilder();
				while (true) {
					line = reader.readLine();
					if (line == null) {
						break;
					}
					// readLine drops line terminators and each line gets "\n" back, so CRLF and LF
					// copies of a file give the same text and checksum.
					sb.append(line + "\n");
				}
				try {
					String fileString = sb.toString();
					String last_etag = Persistence.getETag(u.toString());

					if (last_etag != null)
						Log.i(LOG_ID, "------------------------------- last etag: " + last_etag + " for: " + u.toString());

					// files have no server etag, so derive one from the content checksum
					CRC32 crc = new CRC32();
					crc.reset();
					// getBytes uses the platform default charset, so the checksum depends on it.
					crc.update(fileString.getBytes());
					// For example, a checksum of 1234 gives the etag "etag_crc_1234".
					String etag = "etag_crc_" + crc.getValue();

					JSONObject o = new JSONObject(fileString);
					resp = new Response(200);

					// A matching etag counts as unchanged only when conditional gets are allowed;
					// otherwise the file is reported as a fresh 200.
					if (allowConditionalGets && last_etag != null && etag.equals(last_etag)) {
						Log.i(LOG_ID, "---- file is unchanged: " + u.toString());
						resp.statusCode = 304;
						resp.unmodified = true;
					} else {
						Log.i(LOG_ID, "---- file is new: " + u.toString());
					}

					o.put("__etag", etag);
					// Files carry no last-modified time, so mtime is recorded as 0.
					o.put("__mtime", 0);
					o.put("__ltime", TimeSync.currentTimeMillis());

					resp.obj = o;
					resp.etag = etag;
					resp.mtime = 0;
				} catch (Exception e) {
					Log.e(LOG_ID, "Error parsing file " + e.toString());
				}
			} catch (Exception e) {
				Log.e(LOG_ID, "Error reading file " + e.toString());
			}
		} catch (Exception e) {
			Log.e(LOG_ID, e.toString());
			e.printStackTrace();
		}

		return resp;
	}

	/**
	 * Returns null if anything throws before the Response is built, such as a malformed URL or a
	 * failed connect. After that point it returns a Response with the server's status code.
	 */
	public static Response loadFromUrl(String etagKey, String url, boolean allowConditionalGets)
	{
		Response resp = null;
		HttpURLConnection urlConn = null;

		try {
			Log.i(LOG_ID, "---------- JSONLoader.loadFromUrl(): " + url + ",  " + allowConditionalGets);

			URL u = new URL(url);

			// The file branch ignores etagKey and allowConditionalGets still applies.
			if (u.getProtocol().equals("file")) {
				resp = loadFromFileUrl(u, allowConditionalGets);
				return resp;
			}

			urlConn = (HttpURLConnection) u.openConnection();

			// Request headers must be set before connect() below; after connecting they can no
			// longer be changed.
			if (allowConditionalGets) {
				String last_etag = Persistence.getETag(etagKey);

				if (last_etag != null) {
					Log.i(LOG_ID, "------------------------------- last etag: " + last_etag + " for: " + url + "  /  " + etagKey);
					urlConn.setRequestProperty("If-None-Match", last_etag);
				}
			}

			UrlHelper.configureForDownload(urlConn);

			long c0 = System.currentTimeMillis();
			urlConn.connect();

			long c2 = System.currentTimeMillis();
			long stime = urlConn.getHeaderFieldDate("Date", -1);
			// The server Date sits between the local times taken before and after connect. It is
			// skipped when the header is missing and -1 comes back.
			if (stime > 0)
				TimeSync.adjustError(c0, stime, c2);

			resp = new Response(urlConn.getResponseCode());

			String etag = null;
			long mtime = 0;

			// 200 goes on to read the body. 304 returns at once with unmodified set and obj null.
			// Any other code, e.g. 404, returns a Response with only that status.
			switch (urlConn.getResponseCode()) {
				case 200:
					etag = urlConn.getHeaderField("etag");
					mtime = urlConn.getHeaderFieldDate("last-modified", -1);
					break;
				case 304:
					resp.unmodified = true;
					return resp;
				default:
					Log.w(LOG_ID, "unexpected HTTP result: " + urlConn.getResponseCode() + " / " + url);
					return resp;
			}

			try {
				urlConn.getContentLength();
			} catch (Exception e) {}

			try {
				InputStream input = urlConn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));

				String line;
				StringBuilder sb = new StringBuilder();
				while (true) {
					line = reader.readLine();
					if (line == null) {
						break;
					}
					sb.append(line + "\n");
				}
				input.close();

				String result = sb.toString();

				try {
					// If parsing fails, the Response keeps status 200 but obj and etag stay null
					// and mtime stays 0.
					JSONObject o = new JSONObject(result);

					// etag is null when the server sent no ETag header, and mtime is -1 when
					// Last-Modified was missing.
					o.put("__etag", etag);
					o.put("__mtime", mtime);
					o.put("__ltime", TimeSync.currentTimeMillis());

					resp.obj = o;
					resp.etag = etag;
					resp.mtime = mtime;
				} catch (JSONException e) {
					Log.e(LOG_ID, "Error parsing data " + e.toString());
				}
			} catch (Exception e) {
				Log.e(LOG_ID, e.toString());
				e.printStackTrace();
			}
		} catch (Exception e) {
			Log.e(LOG_ID, e.toString());
			e.printStackTrace();
		} finally {
			// closes the reply's stream, whatever the status
			if (urlConn != null) urlConn.disconnect();
		}

		return resp;
	}

	public static Response loadFromUrl(String url, boolean allowConditionalGets)
	{
		return loadFromUrl(url, url, allowConditionalGets);
	}

	public static Response loadFromUrl(String url)
	{
		return loadFromUrl(url, url, true);
	}

	public static Response loadFromUrl(String etagKey, String url)
	{
		return loadFromUrl(etagKey, url, true);
	}

	/**
	 * Fetches through the two-argument loadFromUrl, so conditional gets are always allowed.
	 */
	private static class DownloadTask extends AsyncTask<Void, Void, Response>
	{
		String	mUrl;
		String mEtagKey;
		Callback	mCallback;

		DownloadTask(String etagKey, String url, Callback cb) {
			mEtagKey = etagKey;
			mUrl = url;
			mCallback = cb;
		}

		@Override
		protected Response doInBackground(Void... params)
		{
			return loadFromUrl(mEtagKey, mUrl);
		}

		@Override
		protected void onPostExecute(Response resp)
		{
			// AsyncTask calls this on the main thread; resp may be null.
			mCallback.onJSONLoaderFetchComplete(mUrl, resp);
		}
	}

	public static void loadFromUrl(String url, Callback callback)
	{
		loadFromUrl(url, url, callback);
	}

	public static void loadFromUrl(String etagKey, String url, Callback callback)
	{
		new DownloadTask(etagKey, url, callback).execute();
	}

	/**
	 * Plain parse with no etag or time stamping; returns null when reading or parsing fails.
	 */
	public static JSONObject loadFromFile(File f)
	{
		JSONObject o = null;

		try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
			String line;
			StringBuilder sb = new StringBuilder();
			while (true) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				sb.append(line + "\n");
			}

			try {
				String s = sb.toString();
				o = new JSONObject(s);
			} catch (Exception e) {
				Log.e(LOG_ID, "Error parsing file " + e.toString());
			}
		} catch (Exception e) {
			Log.e(LOG_ID, "Error reading file " + e.toString());
		}

		return o;
	}
}
