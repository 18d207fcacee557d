/*
 * Holds the JSON config for the lib code and keeps it current from a background Looper thread that
 * init starts. That thread tries an override file on external storage first; if one is found it is
 * used and the thread ends. Otherwise the cached config.json is loaded and a server fetch is
 * queued. Every accepted config goes through setConfig, which marks it ready, passes it to the
 * app's Config and runs the listener on the UI thread. init must come first, since reloadConfig
 * needs its handler and setConfig its Activity.
 */
package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quatedor.util.Log;
import com.quatedor.util.Persistence;
import com.quatedor.util.SystemConfig;
import com.quatedor.util.TimeSync;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config {
	public static final String LOG_ID = "Config";
	
	private static ConfigListener _listener;
	private static File _configFile;
	private static File _filesDir;
	
	/**
	 * setConfig points both at the same object; the getters look in _campaign first and fall back
	 * to _config.
	 */
	private static JSONObject _config = new JSONObject();
	private static JSONObject _campaign = new JSONObject();
	private static String _baseUrl;
	
	private static boolean _configReady;
	
	private static Thread _bgThread;
	private static Handler _bgHandler;
	
	private static Activity _ctx;
	
	public Config() {}

	public static boolean isReady() {
		return _configReady;
	}
	
	/**
	 * Stays -1 until a fetch is answered with 200 (and saved) or with 304, so the first queued
	 * reload always goes to the server.
	 */
	private static long _configLastRefresh = -1;
	/**
	 * The config's reloadPeriod is in seconds and is clamped to between 5 minutes and 48 hours in
	 * ms. A missing key gives 0, which is raised to 300000; 60 gives 60000, also raised; 100000
	 * gives 100000000, which is kept.
	 */
	private static long configReloadPeriod() {
		final long defaultReloadPeriod = 300000;
		final long maxReloadPeriod = 172800000;
		long p = getLong("reloadPeriod") * 1000L;
		if (p >= maxReloadPeriod) p = maxReloadPeriod;
		if (p <= defaultReloadPeriod) p = defaultReloadPeriod;
		return p;
	}
    
    public static String getUrl() {
    	String url = null;
    	
        if ((_baseUrl != null) && !_baseUrl.equals("")) {
        	// The path parts are the package id, version code, product and device id, then
        	// config.json. Every space anywhere in the result is removed, so a product "a b"
        	// becomes "ab".
        	url = (
        			_baseUrl + 
        			SystemConfig.packageId + "/" +
	        		SystemConfig.packageVersionCode + "/" +
	        		android.os.Build.PRODUCT + "/" +
	        		SystemConfig.deviceId + "/" +
	        		"config.json")
	        	.replaceAll(" ", "");
        }
        
        return url;
    }
    
	public static void init(Activity ctx, ConfigListener l) {
		Log.i(LOG_ID, "init()");

		_listener = l;
		_ctx = ctx;
		
		_baseUrl = R.config_base_url;
		
		_filesDir = ctx.getFilesDir();
		_configFile = new File(_filesDir, "config.json");
		_configReady = false;

		// A thread from an earlier init is asked to quit before its handler is replaced.
		killThread();
		_bgThread = new Thread(new Runnable(){
			public void run() {
				// Prepare must come before the Handler, which binds to this thread's Looper;
				// everything posted to it then runs here.
				Looper.prepare();
				
				_bgHandler = new Handler() {
					public void handleMessage(Message msg) {
						try {
							Log.i(LOG_ID, "handleMessage: " + msg.toString());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};

				try {
					loadOverrideConfig();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				// With an override config the thread returns without Looper.loop, so the cached
				// file and the server are never used.
				if (_configReady) {
					Log.i(LOG_ID, "using override config, will not poll server");
				} else {
					try {
						loadSavedConfig();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				
					try {
						// This only posts the fetch; it runs once Looper.loop starts below, after
						// the cached config has been applied.
						reloadConfig();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					Looper.loop();
				}
			}
		});
		_bgThread.start();
	}
	
	public static void exit() {
		killThread();
	}
	
	public static void killThread() {
		if (_bgHandler != null) {
	        Log.i(LOG_ID, "killThread");
	        
	        // The quit is posted so it runs on the background thread, after runnables already
	        // queued there; the fields are cleared at once.
	        _bgHandler.post(new Runnable() { public void run() {
				Looper.myLooper().quit();
			} });
			_bgHandler = null;
			_bgThread = null;
		}
	}
	
	public static void loadOverrideConfig() {
		JSONObject cfg = JSONLoader.loadFromFile(new File("/mnt/sdcard/cm/config.json"));

		if (cfg != null) {
			Log.i(LOG_ID, "** using override config **");
			setConfig(cfg);
		}
	}
	
	public static void loadSavedConfig() {
		JSONObject cfg = JSONLoader.loadFromFile(_configFile);

		if (cfg != null) {
			Log.i(LOG_ID, "using cached config");
			setConfig(cfg);
		}
	}
	
	/**
	 * Needs init to have set the Activity, since the listener is posted through it; it may be
	 * called from the background thread.
	 */
	public static void setConfig(JSONObject cfg) {
		_config = cfg;
		_campaign = cfg;
		_configReady = true;
		
		// pass this config on to the Config in com.quatedor.devicealive
		try {
			// Any exception or NoSuchMethodError from the app's Config is swallowed so the
			// listener below still runs.
			com.quatedor.devicealive.Config.setConfig(cfg);
		} catch (Exception ex) {
		} catch (java.lang.NoSuchMethodError ex) {
		}
		
		// call the listener
		Log.i(LOG_ID, "setConfig(): posting config listener");
		// The listener is posted to the UI thread because DemoActivity's listener rebuilds its
		// views.
		_ctx.runOnUiThread(new Runnable(){
			public void run() {
				if (_listener != null) {
					Log.i(LOG_ID, "setConfig(): executing config listener");
					_listener.onUpdate();
				}
			}
		});
	}
	
	public static void reloadConfig() {
		// Without a handler (init not yet run, or killThread called) nothing is queued.
		if (_bgHandler == null) { Log.w(LOG_ID, "** huh? _bgHandler = null"); return; }
		final String url = getUrl();
		if (url == null) { return; }

		Log.i(LOG_ID, "** queuing config load, lastRefresh = " + _configLastRefresh);

		_bgHandler.post(new Runnable(){
			public void run() {
				long t = TimeSync.currentTimeMillis() - _configLastRefresh;
				// A fetch is skipped only when a config is ready and the last refresh is younger
				// than the period. For example, ready with period 300000 and a last refresh 120000
				// ms ago means no fetch.
				if (_configReady && t < configReloadPeriod()) {
					Log.i(LOG_ID, "** NOT loading config, last loaded too recently: " + t);
					return;
				}

				Log.i(LOG_ID, "** loading config, lastRefresh = " + _configLastRefresh);
				
				JSONLoader.Response r = JSONLoader.loadFromUrl(url);
				
				if (r != null) {
					if ((r.statusCode == 200) && (r.obj != null)) {
						Log.i(LOG_ID, "config.json --> HTTP 200");
						
						try {
							try (FileWriter fw = new FileWriter(_configFile)) {
								fw.write(r.obj.toString());
							}
							
							// Reached only when the file was written, so a failed save leaves the
							// refresh time old and the next reload fetches again.
							_configLastRefresh = TimeSync.currentTimeMillis();
							
							if (r.etag != null) {
								Persistence.putETag(url, "config.json", r.mtime, r.etag);
							}
						} catch (Exception ex) {
							Log.e(LOG_ID, "error saving config.json: " + ex.toString());
							ex.printStackTrace();
						}
						
						setConfig(r.obj);
					} else if (r.statusCode == 304) {
						Log.i(LOG_ID, "config.json --> HTTP " + r.statusCode);
						_configLastRefresh = TimeSync.currentTimeMillis();
					} else {
						Log.i(LOG_ID, "config.json --> HTTP " + r.statusCode);
					}
				} else {
					Log.i(LOG_ID, "config.json --> null (no network?)");
					
					// With a config already in hand a failed fetch is silent; only a device with
					// none is stopped here.
					if (!_configReady) {
						// We don't have a configuration yet so we can't do anything without network access
						AlertDialog.Builder bldr = new AlertDialog.Builder(_ctx);
						AlertDialog dlg = bldr.create();
						dlg.setTitle("Error");
						dlg.setMessage(R.network_error_message);
						dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Try Again", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dlg, int which) {
								dlg.dismiss();
								
								// restart in 2 minutes
								final long t = 120000;
								
								MiscHelper.restartSoon(_ctx, t);
								
								// kill this jvm
								System.exit(0);
							}
						});
						dlg.show();
					}
				}
			}
		});
	}
	
	/**
	 * Overwrites the stored ETag record for the current config URL with mtime 0 and the etag "_";
	 * nothing happens when there is no URL.
	 */
	public static void clearETag() {
		String url = getUrl();
		
		if (url != null) {
			Persistence.putETag(url, "config.json", 0, "_");
		}
	}
	
	public static JSONObject getGlobalObject(String name) {
		// Global lookups read _config alone, skipping _campaign.
		return _config.optJSONObject(name);
	}
	
	public static JSONArray getGlobalArray(String name) {
		return _config.optJSONArray(name);
	}
	
	public static JSONObject getObject(String name) {
		JSONObject o = _campaign.optJSONObject(name);
		if (o == null) o = _config.optJSONObject(name);
		return o;		
	}
	
	public static JSONArray getArray(String name) {
		JSONArray a = _campaign.optJSONArray(name);
		if (a == null) a = _config.optJSONArray(name);
		return a;
	}
	
	public static int getInt(String name, int opt) {
		// Defaults nest: _campaign's value, else _config's, else opt. Before any setConfig both
		// are empty, so getInt("x", 5) gives 5.
		return _campaign.optInt(name, _config.optInt(name, opt));
	}
	
	public static int getInt(String name) { return getInt(name, 0); }
	
	public static long getLong(String name, long opt) {
		return _campaign.optLong(name, _config.optLong(name, opt));
	}
	
	public static long getLong(String name) { return getLong(name, 0); }
	
	public static boolean getBoolean(String name, boolean opt) {
		return _campaign.optBoolean(name, _config.optBoolean(name, opt));
	}
	
	public static boolean getBoolean(String name) { return getBoolean(name, false); }
	
	public static String getString(String name, String opt) {
		return _campaign.optString(name, _config.optString(name, opt));
	}
	
	public static String getString(String name) { return getString(name, null); }
	
	public static boolean isDebugMode() {
		return _config.optBoolean("debug", false);
	}
	
	public static void doActionArray(JSONArray action) throws Exception {
		// Element 0 names the action and must be a string, else getString throws. For
		// evaluate_config, elements 1 and 2 are showDialog and rebuild, false when absent.
		String t = action.getString(0);
		if (t.equals("evaluate_config")) {
			DemoActivity._latestDemoActivity.evaluateConfig(action.optBoolean(1), action.optBoolean(2));
			return;
		}
		if (t.equals("wifi_connect")) {
			doAction_wifiConnect(action);
			return;
		}
		if (t.equals("wifi_disconnect")) {
			doAction_wifiDisconnect(action);
			return;
		}
			
		Log.w(LOG_ID, "doAction: unknown array action: " + t);
	}
	
	public static void doAction_wifiConnect(JSONArray action) {
		// Element 1 is matched as a regular expression against each configured network's whole
		// stored SSID; element 2 goes to enableNetwork as disableOthers, false when absent.
		String ssid = action.optString(1, null);
		Log.i(LOG_ID, "doAction_wifiConnect: " + ssid);
		try {
			WifiManager wifiManager = (WifiManager) _ctx.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(true);
			
			WifiInfo info = wifiManager.getConnectionInfo();
			
			List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
			for (WifiConfiguration c : configuredNetworks) {
				String s = c.SSID;
				Log.i(LOG_ID, "configured wifi network: " + s);
			}
			if (ssid != null) {
				for (final WifiConfiguration c : configuredNetworks) {
					if (c.SSID.matches(ssid)) {
						// A match that is already the connected network is skipped; every other
						// match is enabled in turn.
						if (info != null && info.getNetworkId() == c.networkId) {
							Log.i(LOG_ID, "already connected to requested network " + c.toString());
							continue;
						}
						Log.i(LOG_ID, "configured network matches requested SSID. connecting: " + c.toString());
						wifiManager.enableNetwork(c.networkId, action.optBoolean(2, false));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void doAction_wifiDisconnect(JSONArray action) {
		Log.i(LOG_ID, "doAction_wifiDisconnect");
		try {
			WifiManager wifiManager = (WifiManager) _ctx.getSystemService(Context.WIFI_SERVICE);
			// Disconnecting turns Wi-Fi off altogether; the action's other elements are ignored.
			wifiManager.setWifiEnabled(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static Object eval(JSONArray arr) {
		return null;
	}
	
	public interface ConfigListener {
		public void onUpdate();
	}
	
	public class R {
		public static final String config_base_url = "https://cfg-server.example/android/v2/";
		public static final String network_error_message = "This device needs to have a network connection in order to run. Please connect to the mobile or Wi-Fi network and then run again.";

		public static final String start_main_intent = "com.quatedor.devicealive.StartMainTab";
	}
}
