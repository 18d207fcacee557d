/*
 * Keeps a device awake across screen-off events for a host Service that passes its lifecycle calls
 * here. The host must call bindService before onCreate, because onCreate uses that Service to
 * build a wake lock and register a screen-off receiver. On each screen-off broadcast the receiver
 * checks a preference flag. Unless the flag blocks it, the receiver acquires the wake lock, calls
 * MiscHelper.restartSoon with 5000 and exits the process. The next onStartCommand releases every
 * acquisition counted so far.
 */
package com.quatedor.devicealive.lib;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.quatedor.devicealive.ServiceInterface;
import com.quatedor.util.Log;

public class IdleServiceImpl implements ServiceInterface {
	private static final String LOG_ID = "IDLE_SERVICE";
	
	private Service _s;
	private Handler _handler;

	private PowerManager.WakeLock _wakelock;
	private int _wakelockCount = 0;
	/**
	 * Boolean key in the private "idle" preferences file, written by the static setter and read on
	 * every screen-off broadcast.
	 */
	private static final String BLOCK_RESTART_KEY = "screen_off_restart_blocked";

	public static void setBlockScreenOffRestarts(Context context, boolean block) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("idle", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean(BLOCK_RESTART_KEY, block);
			// commit writes to disk before returning, so the flag survives the System.exit that
			// can follow a screen-off.
			ed.commit();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns false when the flag was never set or when the read throws.
	 */
	public static boolean getBlockScreenOffRestarts(Context context) {
		boolean block = false;
		try {
			SharedPreferences prefs = context.getSharedPreferences("idle", Context.MODE_PRIVATE);
			block = prefs.getBoolean(BLOCK_RESTART_KEY, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return block;
	}
	
	@Override
	public int version() { return 1; }
	
	@Override
	public void bindService(Service s) { _s = s; }

	public IdleServiceImpl() {
		
	}

    /** Binder that hands out this service implementation. */
    public class LocalBinder extends Binder {
        IdleServiceImpl getService() {
            return IdleServiceImpl.this;
        }
    }

	@Override
	public void onCreate() {
		Log.i(LOG_ID, "onCreate()");
		
		PowerManager pm = (PowerManager) _s.getSystemService(Context.POWER_SERVICE);

		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The null check
		// keeps one lock per instance if onCreate runs again.
		if (_wakelock == null)
			_wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | 
					PowerManager.ACQUIRE_CAUSES_WAKEUP, "DA idle wakelock");

		_handler = new Handler();
		
		_s.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		Log.i(LOG_ID, "registered ACTION_SCREEN_OFF receiver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOG_ID, "onStartCommand(): startId = " + startId + ": " + ((intent != null) ? intent.toString() : "no_intent"));
		
		// Releases once per acquisition made by the receiver, so the reference-counted lock ends
		// unheld; with a count of 0 nothing is released.
		while (_wakelockCount > 0) {
			Log.i(LOG_ID, "releasing wakelock");
			_wakelock.release();
			_wakelockCount--;
		}
		// START_STICKY asks Android to recreate the service after its process is killed.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_ID, "onDestroy()");
		// Pairs with the registerReceiver call in onCreate.
		_s.unregisterReceiver(mReceiver);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_ID, "onBind(): intent = " + intent.toString());
		return mBinder;
	}
    private final IBinder mBinder = new LocalBinder();

	@Override
	public void onRebind(Intent intent) {}

	@Override
	public void onUnbind(Intent intent) {}
	
	@Override
	public void onLowMemory() {}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {}

	/**
	 * Runs on the main thread for each screen-off broadcast while registered.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Log.i(LOG_ID, "onReceive(): " + intent.toString());
				
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					if (getBlockScreenOffRestarts(context)) {
						Log.i(LOG_ID, "ignoring ACTION_SCREEN_OFF");
					} else {
						try {
							Log.i(LOG_ID, "acquiring wakelock");
							// A failed acquire is swallowed so the restart and exit below still
							// run; the count rises only when acquire returns.
							_wakelock.acquire();
							_wakelockCount++;
							Log.i(LOG_ID, "acquired wakelock");
						} catch (Exception ex) {
						}
						
						// Passes a 5000 delay and a label to MiscHelper.restartSoon.
						// System.exit(0) then ends the whole process, so no later code in this
						// service runs.
						MiscHelper.restartSoon(context, 5000, "idle resume");
						// also, kill this jvm
						System.exit(0);
					}
				}
			}
		}
	};
}
