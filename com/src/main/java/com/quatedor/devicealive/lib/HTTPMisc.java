package com.quatedor.devicealive.lib;

import android.os.AsyncTask;

import com.quatedor.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL in the background and hands its status and body, as a String, to a callback on
 * the UI thread. A null Response means no answer.
 */
public class HTTPMisc
{
	private static final String	LOG_ID	= "HTTPMisc";

	public static interface Callback {
		public void onHTTPMiscFetchComplete(String url, Response resp);
	}

	public static class Response {
		public int		statusCode;
		public String	obj;

		public Response(int sc) {
			statusCode = sc;
		}
	}

	/**
	 * Any status gives a Response; the body is read for every status that has one.
	 */
	public static Response loadFromUrl(String url)
	{
		Response resp = null;
		HttpURLConnection urlConn = null;
		try {
			urlConn = (HttpURLConnection) new URL(url).openConnection();
			UrlHelper.configureForDownload(urlConn);
			urlConn.connect();
			resp = new Response(urlConn.getResponseCode());

			InputStream input = (resp.statusCode < 400) ? urlConn.getInputStream() : urlConn.getErrorStream();
			if (input != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = input.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				input.close();
				resp.obj = out.toString("UTF-8");
			}
		} catch (Exception e) {
			Log.e(LOG_ID, url + ": " + e.toString());
		} finally {
			if (urlConn != null) urlConn.disconnect();
		}
		return resp;
	}

	private static class DownloadTask extends AsyncTask<Void, Void, Response>
	{
		String		mUrl;
		Callback	mCallback;

		DownloadTask(String url, Callback cb) {
			mUrl = url;
			mCallback = cb;
		}

		@Override
		protected Response doInBackground(Void... params)
		{
			return loadFromUrl(mUrl);
		}

		@Override
		protected void onPostExecute(Response resp)
		{
			// This runs on the UI thread, and resp may be null.
			mCallback.onHTTPMiscFetchComplete(mUrl, resp);
		}
	}

	/**
	 * AsyncTask requires this to be called on the UI thread.
	 */
	public static void loadFromUrl(String url, Callback callback)
	{
		new DownloadTask(url, callback).execute();
	}
}
