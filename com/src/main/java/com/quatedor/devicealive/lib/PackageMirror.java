package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.welvatro.lib.Eval;
import com.welvatro.lib.ZipExpander;
import com.quatedor.util.Log;
import com.quatedor.util.Persistence;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PackageMirror reads a package manifest and copies the listed files from a network source to local device storage.
 * Only files whose etag differs from the stored one are downloaded.
 */
public class PackageMirror
{
	protected static final String LOG_ID = "PackageMirror";

	/**
	 * Singleton
	 */
	public static PackageMirror inst = new PackageMirror();

	// Members
	private static HashSet<String> _busyPackages = new HashSet<String>(); // whether or not we're currently loading or not...
	private HashMap<String,Long> _lastRefresh = new HashMap<String,Long>(); // package reload time (save time check as long as a certain amount of time has passed)
	private Context mContext; // in case a dialog needs displaying...put here


	/**
	 * PackageMirror Constructor.
	 */
	public PackageMirror() {}
	public PackageMirror(Context ctx) { mContext = ctx; }


	/**
	 * Build file URL.
	 */
	private static String fileUrl(String base_url, JSONObject fobj)
	{
		// An explicit "url" wins; otherwise the name is appended to the base. For example, base
		// "packages/demo" and name "a.png" give "packages/demo/a.png", and a missing name leaves a
		// trailing "/".
		return fobj.optString("url",base_url + "/" + fobj.optString("name",""));
	}


	/**
	 * Return true if this needs loading, i.e. doesn't have a resident etag.
	 */
	private static boolean isNeedingDownload(String base_url, JSONObject fobj)
	{
		// Any exception here, such as a non-object entry in "alts", leaves the file marked as
		// needing download.
		try {
			String url = fileUrl(base_url, fobj);
			String etag = fobj.optString("etag",null);

			// Check current etag against last loaded version. If we have the same etag, then don't reload!
			if (etag != null) {
				String last_etag = Persistence.getETag(url);
				Log.i(LOG_ID, "  last_etag: "+last_etag+",  cur_etag: "+etag);
				// Both etags must be present and equal to skip the file. An entry without an etag
				// is always fetched unless one of its alternates matches.
				if (last_etag != null && last_etag.equals(etag)) {
					Log.i(LOG_ID," etag match: "+url);
					return(false); // not needing download since we have the file...
				}
			}

			// Check alternate
			JSONArray alts = fobj.optJSONArray("alts");
			if (alts != null) {
				for (int i = 0; i < alts.length(); i++) {
					JSONObject fobj_alt = alts.getJSONObject(i);
					// This recurses, so alternates may carry their own "alts". A single current
					// alternate is enough to skip the whole entry.
					if (!isNeedingDownload(base_url,fobj_alt)) {
						return(false); // one passes, so says all pass...
					}
				}
			}

 		} catch (Exception e) {}

		return(true);
	}


	/**
	 * Show wifi alert.
	 */
    public static void showWifiAlert(Context ctx) {
		if (ctx instanceof Activity) {
			final Activity activity = (Activity) ctx;
			AlertDialog.Builder bldr = new AlertDialog.Builder(activity);
			final AlertDialog dlg = bldr.create();
			dlg.setTitle("Error");
			dlg.setMessage(Config.R.network_error_message);
			dlg.setButton(DialogInterface.BUTTON_POSITIVE,"Try Again", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
					// The restart is scheduled before the process exits. Nothing is shown when the
					// context is not an Activity.
					MiscHelper.restartSoon(activity, 3000L);
					System.exit(0);
				}
			});
			dlg.show();
		}
	}


	/**
	 * Select package (selects the appropriate server source).
	 */
	public JSONObject selectPackage(String package_name) throws Exception
	{
		JSONObject package_map = Config.getObject("package_map");
		if (package_map != null) {
			// This throws when the package is not in the map; sync() catches that and falls back
			// to the default URLs.
			JSONArray sources = package_map.getJSONObject(package_name).getJSONArray("sources");
			Eval e_filter = new Eval(new MiscHelper(mContext));
			// Sources are tried in order. The first one with no filter, or whose filter evaluates
			// true, wins; if none matches, the result is null.
			for (int i = 0; i < sources.length(); i++) {
				JSONObject source = sources.getJSONObject(i);
				JSONArray filter = source.optJSONArray("filter");
				if (filter == null) return(source);
				Object result = e_filter.eval(filter);
				if (e_filter.boolValue(result)) {
					return(source);
				}
			}
			return(null);
		} else {
			JSONObject package_src = Config.getObject("packages");
			return(package_src.getJSONObject(package_name));
		}
	}

	/**
	 * Sync another package.
	 */
	public void sync(final Activity ctx,final String package_name, final boolean show_dialog, final MirrorListener listener) throws Exception
	{
		mContext = ctx;
		sync(package_name, show_dialog, listener);
	}

	/**
	 * Sync package from server. May display progress dialog.
	 */
	public void sync(final String package_name, final boolean show_dialog, final MirrorListener listener) throws Exception
	{
		// Make sure we're not running twice...
		if (_busyPackages.contains(package_name)) {
			// A duplicate request is reported to the listener as an error with code -1 rather than
			// dropped silently.
			Log.i(LOG_ID, "=== sync(): "+package_name+" -- already running, ignoring extra request");
			if (listener != null) {
				listener.onError(package_name, -1);
			}
			return;
		}

		// If loaded within last time period, then discard -- add package_reload_min_period to config to adjust or turn off...
		Long last_refresh = _lastRefresh.get(package_name);
		if (last_refresh != null) {
			// The age is in seconds and the period defaults to 30. Only the 304 path records a
			// refresh time, so this throttle applies only after a not-modified reply.
			long duration = (System.currentTimeMillis() - last_refresh)/1000;
			int min_period = Config.getInt("package_reload_min_period", 30);
			if (duration < min_period) {
				Log.i(LOG_ID, "=== sync(): "+package_name+" -- skipping check, too recent: "+duration);
				if (listener != null) {
					listener.onError(package_name, -1);
				}
				return;
			}
		}

		// Starting package load...
		Log.i(LOG_ID, "=== sync(): "+package_name);
		// Every outcome in Session removes this entry again. A later sync for the same package is
		// refused while it stays.
		_busyPackages.add(package_name);

		// Get base URL
		String base_url = null;
		String manifest_url = null;
		try {
			JSONObject package_src = selectPackage(package_name);
			base_url = package_src.optString("url",null);
			manifest_url = package_src.optString("manifestUrl",null);

		} catch (Exception e) {}

		// Get paths
		if (base_url == null) base_url = Config.getString("packagesUrl") + "/" + package_name;
		if (manifest_url == null) manifest_url = base_url + "/manifest.json";

		// Then get the manifest from server...
		Log.i(LOG_ID, "=== sync(): manifest = "+manifest_url);
		if (manifest_url.length() > 0) {
			// The "manifest_" key matches the one used when the manifest etag is saved after a
			// full download.
			JSONLoader.loadFromUrl("manifest_"+package_name, manifest_url, new Session(this,mContext,package_name,show_dialog,listener));
		} else {
			_busyPackages.remove(package_name);
			if (listener != null) listener.onComplete(package_name, true);
		}
	}


	/**
	 * Session that runs through interactive portion of package load.
	 */
	private class Session implements JSONLoader.Callback
	{
		protected final String LOG_ID = "PackageMirror.Session";

		// Members
		PackageMirror mPackageMirror;
		Context mCtx;
		String mPackageName;
		boolean mShowDialog;
		MirrorListener mListener;


		/**
		 * Construct.
		 */
		Session(PackageMirror pkg, Context ctx, String pkgName, boolean show_dialog, MirrorListener listener)
		{
			mPackageMirror = pkg;
			mCtx = ctx;
			mPackageName = pkgName;
			mShowDialog = show_dialog;
			mListener = listener;
		}


		/**
		 * Manifest load complete.
		 */
		@Override
		public void onJSONLoaderFetchComplete(String url, JSONLoader.Response jsonResp)
		{
			// A null response becomes -1. If nothing was queued for download, that status reaches
			// the final branch and is reported as onComplete(false).
			int status = (jsonResp != null) ? jsonResp.statusCode : -1;
			Log.i(LOG_ID, "=== sync(): "+mPackageName+": manifest -> HTTP "+status);
			ArrayList<JSONObject> files = new ArrayList<JSONObject>();

			// Get base URL
			String base_url = null;
			// This repeats the URL resolution from sync() but ignores "manifestUrl". On every
			// path, base_url ends up non-null.
			try {
				JSONObject package_src = selectPackage(mPackageName);
				base_url = package_src.optString("url",null);
				if (base_url == null) base_url = Config.getString("packagesUrl") + "/" + mPackageName;
			} catch (Exception e) {
				if (base_url == null) base_url = Config.getString("packagesUrl") + "/" + mPackageName;
			} finally {
				if (base_url == null) base_url = Config.getString("packagesUrl") + "/" + mPackageName;
			}

			// 200 method
			if (status == 200) {
				try {
					JSONObject manifest = jsonResp.obj;
					JSONArray filesList = manifest.optJSONArray("files_v2");
					// "files_v2" takes precedence. If neither key exists the exception is only
					// logged, the list stays empty, and the status branches below decide the
					// outcome.
					if (filesList == null) filesList = manifest.getJSONArray("files");

					for (int i = 0; i < filesList.length(); i++) {
						JSONObject fobj = filesList.getJSONObject(i);
						if (isNeedingDownload(base_url, fobj)) {
							files.add(fobj);
						}
					}

				} catch (Exception e) {
					Log.e(LOG_ID, e.toString());
					e.printStackTrace();
				}
			}

			// Do downloading if necessary.
			final ConcurrentLinkedQueue<JSONObject> downloadedFiles = new ConcurrentLinkedQueue<JSONObject>();
			if (files.size() > 0) {
				Config.clearETag();

				// A monitor exists only when a dialog was requested, and its presence changes how
				// failure is reported in onComplete.
				final ProgressMonitor progressMonitor = (mShowDialog) ? ProgressMonitor.getProgressMonitor(mCtx) : null;
				new Downloader(mCtx, base_url, mPackageName, files, downloadedFiles, jsonResp.obj, new MirrorListener() {

					@Override
					public void onProgress(String packageName, int index, int max, int progress)
					{
						if (mListener != null) mListener.onProgress(packageName, index, max,progress);
						if (progressMonitor != null) progressMonitor.trackProgress(mPackageName,index, max);

						// Process downloaded files
						if (downloadedFiles != null) {
							// Files are queued by the background task and drained here on the UI
							// thread, so the handoff needs a concurrent queue.
							while (true) {
								JSONObject fobj = downloadedFiles.poll();
								if (fobj == null) break;
								DemoActivity.downloadComplete(mCtx, fobj);
							}
						}
					}

					@Override
					public void onComplete(String packageName, boolean allOk)
					{
						// Flush library
						_busyPackages.remove(packageName);
						PackageContainer.flushContainer(packageName);

						// Save etag after download complete...
						Log.i(LOG_ID, "onComplete(): "+packageName+" , allOk = "+allOk+", etag = "+jsonResp.etag+", manifestUrl = "+url);
						if (allOk && jsonResp.etag != null) {
							// The manifest etag is stored only when every file succeeded, so a
							// partial failure is retried in full next time.
							Persistence.putETag("manifest_"+mPackageName, "manifest.json", jsonResp.mtime, jsonResp.etag);
						}

						// Process downloaded files
						if (downloadedFiles != null) {
							// This drains again, because the last file is queued after its final
							// progress update.
							while (true) {
								JSONObject fobj = downloadedFiles.poll();
								if (fobj == null) break;
								DemoActivity.downloadComplete(mCtx, fobj);
							}
						}

						// Complete the progress monitor, then notify the listener or show the network alert on failure...
						if (progressMonitor != null) {
							progressMonitor.complete(mPackageName); // then clears out progress dialog if necessary...
							// With a monitor, a failure shows the network alert and the listener
							// never hears about it. Without one, the listener gets
							// onComplete(false).
							if (!allOk) {
								showWifiAlert(mCtx);
							} else if (mListener != null) {
								mListener.onComplete(packageName, allOk);
							}
						} else if (mListener != null) {
							mListener.onComplete(packageName, allOk);
						}
					}

					@Override
					public void onError(String packageName, int statusCode)
					{
						_busyPackages.remove(packageName);
						if (mListener != null) mListener.onError(packageName, statusCode);
						if (progressMonitor != null) progressMonitor.complete(mPackageName);
					}
				});
			} else if (status == 304) {
				Log.i(LOG_ID, "=== sync(): HTTP_NOT_MODIFIED: "+mPackageName);
				_busyPackages.remove(mPackageName);
				// Only this branch records the refresh time that sync() uses for throttling.
				_lastRefresh.put(mPackageName, new Long(System.currentTimeMillis()));
				if (mListener != null) mListener.onComplete(mPackageName, true);
			} else if (status >= 400) {
				_busyPackages.remove(mPackageName);
				Log.i(LOG_ID, "=== sync(): HTTP_ERROR: "+mPackageName+", "+status);
				if (mListener != null) mListener.onError(mPackageName, status);
			} else {
				_busyPackages.remove(mPackageName);
				Log.w(LOG_ID, "=== sync(): unexpected error, trying to plow ahead anyway");
				if (mListener != null) mListener.onComplete(mPackageName, false);
			}
		}
	}


	/**
	 * Downloader task.
	 */
	private class Downloader
	{
		public JSONObject mManifest; // pointer to cached copy of manifest (org.json.JSONObject)

		// Members
		private Context _ctx;
		private String _baseUrl;
		private String _packageName;
		private ArrayList<JSONObject> _files;
		private ConcurrentLinkedQueue<JSONObject> _downloadedFiles;
		private MirrorListener _listener;
		private DownloadFilesTask _dltask;



		/**
		 * Constructor.
		 */
		public Downloader(Context ctx, String baseUrl, String packageName, ArrayList<JSONObject> files, ConcurrentLinkedQueue<JSONObject> downloadedFiles, JSONObject manifest, MirrorListener listener)
		{
			_ctx = ctx;
			_baseUrl = baseUrl;
			_packageName = packageName;
			_files = files;
			_downloadedFiles = downloadedFiles;
			_listener = listener;
			mManifest = manifest;

			// Constructing a Downloader starts the download right away.
			_dltask = new DownloadFilesTask();
			_dltask.execute(files);
		}


		/**
		 * Download a URL stream and save to file.
		 */
		private class DownloadFilesTask extends AsyncTask<ArrayList<JSONObject>, Integer, Boolean>
		{
			File mTargetFile;
			String mPackage;

			/**
			 * Resolve a name inside the current package folder; fails if it lies outside of it.
			 */
			private String resolveInsidePackage(String name) throws IOException
			{
				// mPackage must already be set for the current entry, because "force_package" may
				// redirect it.
				File packageDir = new File(PackageContainer.resolveAssetPath(mPackage, "", true));
				File packagesRoot = new File(PackageContainer.resolveAssetPath(_packageName, "", true)).getCanonicalFile().getParentFile();
				String path = PackageContainer.resolveAssetPath(mPackage, name, true);
				// The target package folder must sit under the same parent folder as the synced
				// package, and the name must stay inside it. For example, "../other/x" is
				// rejected.
				if ((packagesRoot != null && !isInside(packagesRoot, packageDir)) || !isInside(packageDir, new File(path))) {
					throw new IOException("path outside of package folder: " + name);
				}
				return(path);
			}

			/**
			 * Return true if file lies within (or is) the base folder.
			 */
			private boolean isInside(File base, File file) throws IOException
			{
				String b = base.getCanonicalPath();
				String p = file.getCanonicalPath();
				// The separator keeps "/data/pkg" from matching "/data/pkg2/x".
				String prefix = b.endsWith(File.separator) ? b : b + File.separator;
				return(p.equals(b) || p.startsWith(prefix));
			}

			/**
			 * Unzip the contents of the file's contents accoring to 'unzip' attribute.
			 */
			private boolean doFileUnzip(JSONObject fobj)
			{
				try {
					JSONObject unzip = fobj.getJSONObject("unzip");
					String destPath = resolveInsidePackage(unzip.getString("dest"));
					if (!destPath.endsWith("/")) destPath = destPath + "/";

					File destFile = new File(destPath);
					Log.i(LOG_ID,"doFileUnzip(): "+destFile.getAbsolutePath()+" <-- "+mTargetFile.getAbsolutePath());
					ZipExpander.expandZip(new BufferedInputStream(new FileInputStream(mTargetFile)), destFile);
					return(true);
				} catch (Exception e) {
					e.printStackTrace();
					return(false);
				}
			}


			/**
			 * Do file post install actions (like unzipping).
			 */
			private boolean doFilePostInstallActions(JSONObject fobj)
			{
				if (fobj.has("unzip")) {
					return(doFileUnzip(fobj));
				}
				return(true);
			}

			/**
			 * Download a file and return true on success.
			 */
			protected boolean downloadFile(final JSONObject fobj, final int idx, final int max)
			{
				try {
					publishProgress(idx, max, 0);

					// Save file
					mPackage = fobj.optString("force_package", _packageName);
					String fname = fobj.getString("name");
					String path = resolveInsidePackage(fname);
					mTargetFile = new File(path);

					// Load using remoteFile object.
					RemoteFile rfile = new RemoteFile(mTargetFile);
					rfile.setAttrs(fobj);
					rfile.setSources(mManifest.optJSONObject("source"));
					rfile.setDefaultUrl(new URL(fileUrl(_baseUrl,fobj)));
					rfile.setProgressListener(new RemoteFile.ProgressListener() {
						@Override
						public void onProgress(long bytes, long total) {
							// The long product is taken before dividing. For example, 512 of 2048
							// bytes gives 25.
							int percent = (int) (100*bytes/total);
							publishProgress(idx, max, percent);
						}
					});

					// First sync pass.
					boolean result = rfile.sync();

					// Do post installation if necessary
					if (result && rfile.getModified()) {
						if (!doFilePostInstallActions(fobj)) {
							// An archive that can't be unzipped fails and loses its etag, so it is
							// fetched and unzipped again.
							Persistence.putETag(fileUrl(_baseUrl,fobj), fname, 0, null);
							return(false);
						}
						_downloadedFiles.add(fobj);
					}

					// Second sync pass; its result is returned.
					result = rfile.sync();

					return(result);
				} catch (Exception e) {
					e.printStackTrace();
					// A false return makes doInBackground retry the entry and then its alternates.
					return(false);
				}
			}


			/**
			 * Asynchronous background job.
			 */
			@Override
			protected Boolean doInBackground(ArrayList<JSONObject>... args)
			{
				Log.i(LOG_ID, "doInBackground(): "+_packageName);
				boolean result = true;

				// Loop through and downloadFile files...
				ArrayList<JSONObject> files = args[0];
				int max   = files.size();
				int index = 0;
				for (JSONObject f : files) {
					boolean sub_result = false;
					// Each try runs the primary entry and then every alternate. With 3 tries and 2
					// alternates, that is up to 9 downloadFile calls.
					int tries = Config.getInt("download_attempts", 3);

					// Download step with alternates for URLS if given
					while (tries-- > 0 && !sub_result) {
						sub_result = downloadFile(f, index, max);
						if (!sub_result) {
							try {
								if (f.has("alts")) {
									JSONArray alts = f.getJSONArray("alts");
									Log.i(LOG_ID, "--- download failed, trying alts: "+f.toString());
									for (int j = 0; !sub_result && j < alts.length(); j++) {
										sub_result = downloadFile(alts.getJSONObject(j), index, max);
									}
								}
							} catch (Exception e) {
								Log.e(LOG_ID,e.toString());
								e.printStackTrace();
							}
						}
					}

					// Eval result and continue...
					result &= sub_result;
					index++;
				}

				// Return
				return(new Boolean(result));
			}


			/**
			 * Set progress.
			 */
			@Override
			protected void onProgressUpdate(Integer... prog)
			{
				// The values arrive in the order publishProgress sends them: index, count, then
				// percent.
				if (_listener != null) _listener.onProgress(_packageName, prog[0], prog[1], prog[2]);
			}


			/**
			 * After download execute handler.
			 */
			@Override
			protected void onPostExecute(Boolean result)
			{
				Log.i(LOG_ID,"-------- downloading finished, package: "+_packageName+", result = "+result);
				if (_listener != null) _listener.onComplete(_packageName, result);
			}
		}
	}


	/**
	 * MirrorListener - listens to onProgress() onComplete() events.
	 */
	public interface MirrorListener
	{
		public void onProgress(String pkg, int index, int max, int percent);
		public void onComplete(String pkg, boolean allOk);
		public void onError(String pkg, int statusCode);
	}


}
