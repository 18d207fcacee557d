package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import com.quatedor.devicealive.IdleService;
import com.quatedor.util.Log;
import com.quatedor.util.Persistence;
import com.quatedor.util.SystemConfig;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's start: inits the parts, shows a SceneStack, starts the idle service, loads the config
 * and, once the packages it lists are in, shows the default package's first scene, the one the
 * config's "first_scene" names ("home" without it). The packages synced are the default package
 * and those named in the config's "package_map" and "packages".
 */
public class DemoActivity extends Activity
{
	private static final String LOG_ID = "DemoActivity";

	public static final String FIRST_SCENE_KEY = "first_scene";
	public static final String FIRST_SCENE = "home";
	private static final String PUBLIC_CONTENT_KEY = "public_content_last";
	// dock state names for Scene's "_dock=" scene names, by Intent.EXTRA_DOCK_STATE
	private static final String[] DOCK_NAMES = { null, "desk", "car", "le_desk", "he_desk" };

	public static DemoActivity _latestDemoActivity;
	public static Activity _latestActivity;
	public static PendingIntent myExplorePendingIntent;
	public static long mOverrideIdleRestartDelay = -1;

	private static int _downloadCount = 0;

	private SceneStack mSceneStack;

	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MiscHelper.receiveBatteryStats(intent.getExtras());
			Logger.inst.noteBatteryStats(intent.getExtras());
		}
	};

	private BroadcastReceiver mDockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
			SystemConfig.dockMode = (state >= 0 && state < DOCK_NAMES.length) ? DOCK_NAMES[state] : String.valueOf(state);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_latestDemoActivity = this;
		_latestActivity = this;

		SystemConfig.init(this);
		MiscHelper.setContext(this);
		JSONLoader.setFilesDir(getFilesDir());
		Persistence.init(this);
		Persistence2.init(this);

		mSceneStack = new SceneStack(this);
		setContentView(mSceneStack);

		startService(new Intent(this, IdleService.class));
		registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(mDockReceiver, new IntentFilter(Intent.ACTION_DOCK_EVENT));

		Config.init(this, new Config.ConfigListener() {
			public void onUpdate() {
				evaluateConfig(false, false);
			}
		});
	}

	/**
	 * Syncs each package the config lists. showDialog shows the progress dialog while they
	 * download (it is shown anyway while nothing is on screen yet); rebuild calls configChanged
	 * once they are in even when no file changed and a scene is already showing.
	 */
	public void evaluateConfig(boolean showDialog, final boolean rebuild) {
		final boolean initialInstall = mSceneStack.getChildCount() <= 1;
		final boolean dialog = showDialog || initialInstall;
		final int downloadsBefore = _downloadCount;

		LinkedHashSet<String> names = new LinkedHashSet<String>();
		names.add(PackageContainer.currentPackageName());
		for (String key : new String[] { "package_map", "packages" }) {
			JSONObject o = Config.getObject(key);
			if (o == null) continue;
			Iterator<String> it = o.keys();
			while (it.hasNext()) names.add(it.next());
		}
		Log.i(LOG_ID, "evaluateConfig(): " + names);

		final int[] pending = { names.size() };
		PackageMirror.MirrorListener listener = new PackageMirror.MirrorListener() {
			public void onProgress(String pkg, int index, int max, int percent) {}

			public void onComplete(String pkg, boolean allOk) { done(); }

			public void onError(String pkg, int statusCode) { done(); }

			private void done() {
				if (--pending[0] > 0) return;
				if (initialInstall || rebuild || _downloadCount != downloadsBefore) {
					configChanged(initialInstall);
				}
			}
		};
		for (String name : names) {
			try {
				PackageMirror.inst.sync(this, name, dialog, listener);
			} catch (Exception ex) {
				Log.e(LOG_ID, ex.toString());
				listener.onError(name, -1);
			}
		}
	}

	/**
	 * Drains the stack and shows the default package's first scene. initialInstall is true when
	 * nothing was on screen before.
	 */
	public void configChanged(boolean initialInstall) {
		String first = Config.getString(FIRST_SCENE_KEY, FIRST_SCENE);
		Log.i(LOG_ID, "configChanged(" + initialInstall + "): " + first);
		mSceneStack.drain();
		mSceneStack.doPush(new Scene(this, mSceneStack, first, null));
	}

	/**
	 * Runs the "action" list of each reply to a log upload.
	 */
	public static void processLogResponses() {
		if (_latestDemoActivity == null) return;
		JSONObject o;
		while ((o = Logger.logResponses.poll()) != null) {
			_latestDemoActivity.mSceneStack.doAction(o.optJSONArray("action"));
		}
	}

	/**
	 * A file a package sync wrote: a usage event "download_complete" with the vars "file" (its
	 * name) and "etag".
	 */
	public static void downloadComplete(Context ctx, JSONObject entry) {
		_downloadCount++;
		HashMap<String,Object> vars = new HashMap<String,Object>();
		vars.put("file", entry.optString("name"));
		vars.put("etag", entry.optString("etag"));
		Logger.inst.addEventWithVars("download_complete", vars);
	}

	/**
	 * At most once per rateMs, loads the JSON manifest at url and brings the files its "files"
	 * list names (paths under the device's public storage, as "Music/a.mp3") into place.
	 */
	public static void checkPublicContent(Activity a, final String url, long rateMs) {
		SharedPreferences prefs = a.getPreferences(Context.MODE_PRIVATE);
		long delta = System.currentTimeMillis() - prefs.getLong(PUBLIC_CONTENT_KEY, 0);
		if (delta < rateMs) {
			Log.i(LOG_ID, "checkPublicContent(): not yet, t = " + ((rateMs - delta) / 1000));
			return;
		}
		prefs.edit().putLong(PUBLIC_CONTENT_KEY, System.currentTimeMillis()).commit();

		JSONLoader.loadFromUrl(url, new JSONLoader.Callback() {
			public void onJSONLoaderFetchComplete(String u, JSONLoader.Response resp) {
				final JSONArray files = (resp != null && resp.obj != null) ? resp.obj.optJSONArray("files") : null;
				if (files == null) return;
				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						File root = Environment.getExternalStoragePublicDirectory("");
						for (int i = 0; i < files.length(); i++) {
							try {
								JSONObject entry = files.getJSONObject(i);
								File target = new File(root, entry.getString("name"));
								if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
									Log.w(LOG_ID, "path outside of public storage: " + entry);
									continue;
								}
								RemoteFile rfile = new RemoteFile(target);
								rfile.setAttrs(entry);
								rfile.setDefaultUrl(new URL(entry.optString("url", new URL(new URL(url), entry.getString("name")).toString())));
								rfile.sync();
							} catch (Exception ex) {
								Log.e(LOG_ID, ex.toString());
							}
						}
						return null;
					}
				}.execute();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (myExplorePendingIntent != null) {
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(myExplorePendingIntent);
			myExplorePendingIntent.cancel();
			myExplorePendingIntent = null;
		}
	}

	/**
	 * Leaving the screen schedules the app's restart.
	 */
	@Override
	protected void onStop() {
		long delay = (mOverrideIdleRestartDelay > 0) ? mOverrideIdleRestartDelay
				: MiscHelper.getLongPackageConfigOrDefault("explore_timeout", 1000L * 60 * 10);
		Intent intent = new Intent(Config.R.start_main_intent);
		intent.setClass(this, DemoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		myExplorePendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		Log.i(LOG_ID, "onStop(): restart in " + delay + " ms");
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, myExplorePendingIntent);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SystemConfig.setForeground(this);
	}

	@Override
	protected void onPause() {
		SystemConfig.setBackground(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBatteryReceiver);
		unregisterReceiver(mDockReceiver);
		SystemConfig.exit(this);
		Config.exit();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mSceneStack.updatedIntent = intent;
		configChanged(false);
	}

	@Override
	public void onBackPressed() {
		mSceneStack.doBackKey();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mSceneStack.onConfigChanged(newConfig);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mSceneStack.updateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mSceneStack.optionsMenuItemSelected(item);
	}
}
