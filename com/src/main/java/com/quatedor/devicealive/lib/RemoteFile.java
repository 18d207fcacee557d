package com.quatedor.devicealive.lib;

import com.quatedor.util.Log;
import com.quatedor.util.Persistence;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One file of a package, described by its manifest entry ("name", "etag", optionally "url").
 * The manifest's "source" object, when it has a "url", names a base URL that files are fetched
 * from first (the base plus "/" plus the entry's name); the default URL is tried after it. The
 * entry's etag is kept in Persistence under the default URL once the file is in place.
 */
public class RemoteFile
{
	private static final String LOG_ID = "RemoteFile";

	public interface ProgressListener {
		public void onProgress(long bytes, long total);
	}

	private File mTarget;
	private JSONObject mAttrs = new JSONObject();
	private JSONObject mSources;
	private URL mDefaultUrl;
	private ProgressListener mListener;
	private boolean mModified = false;
	private boolean mWritten = false;

	public RemoteFile(File target) {
		mTarget = target;
	}

	public void setAttrs(JSONObject attrs) { mAttrs = attrs; }
	public void setSources(JSONObject sources) { mSources = sources; }
	public void setDefaultUrl(URL url) { mDefaultUrl = url; }
	public void setProgressListener(ProgressListener l) { mListener = l; }

	/**
	 * True when the last sync wrote the file.
	 */
	public boolean getModified() {
		return mModified;
	}

	/**
	 * True when the file is in place and current. It is downloaded only when it is missing or
	 * the entry's etag differs from the one kept for it.
	 */
	public boolean sync() {
		mModified = false;
		String key = mDefaultUrl.toString();
		String etag = mAttrs.optString("etag", null);
		if (mTarget.isFile() && (mWritten || (etag != null && etag.equals(Persistence.getETag(key))))) {
			return true;
		}

		ArrayList<String> urls = new ArrayList<String>();
		if (mSources != null && mSources.has("url")) {
			urls.add(mSources.optString("url") + "/" + mAttrs.optString("name"));
		}
		urls.add(key);

		for (String url : urls) {
			if (download(url)) {
				if (etag != null) {
					Persistence.putETag(key, mAttrs.optString("name"), mAttrs.optLong("mtime"), etag);
				}
				mModified = mWritten = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes through a temporary file beside the target, so a failed download leaves the old file.
	 */
	private boolean download(String url) {
		File tmp = new File(mTarget.getPath() + ".tmp");
		HttpURLConnection urlConn = null;
		try {
			Log.i(LOG_ID, "download: " + url + " --> " + mTarget);
			urlConn = (HttpURLConnection) new URL(url).openConnection();
			UrlHelper.configureForDownload(urlConn);
			urlConn.connect();
			if (urlConn.getResponseCode() != 200) {
				Log.w(LOG_ID, "HTTP " + urlConn.getResponseCode() + ": " + url);
				return false;
			}
			long total = urlConn.getContentLength();

			mTarget.getParentFile().mkdirs();
			InputStream input = urlConn.getInputStream();
			OutputStream output = new BufferedOutputStream(new FileOutputStream(tmp));
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				int n;
				while ((n = input.read(buffer)) > 0) {
					output.write(buffer, 0, n);
					bytes += n;
					if (mListener != null && total > 0) mListener.onProgress(bytes, total);
				}
			} finally {
				output.close();
				input.close();
			}
			mTarget.delete();
			return tmp.renameTo(mTarget);
		} catch (Exception e) {
			Log.e(LOG_ID, url + ": " + e.toString());
			tmp.delete();
			return false;
		} finally {
			if (urlConn != null) urlConn.disconnect();
		}
	}
}
