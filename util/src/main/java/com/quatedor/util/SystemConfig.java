/*
 * Keeps process-wide static device and package details and changes device settings for the running
 * app. init fills the package fields and deviceId, opens the preferences and starts feeding
 * location fixes into the shared location field; exit unregisters that listener so a later init
 * can register a new one. setVolume steps the music stream to a target index. setForeground keeps
 * the screen on with dimming off and brightness at the manual maximum, while setBackground
 * restores a screen-off timeout.
 */
package com.quatedor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class SystemConfig {

	private final static String LOG_ID = "SystemConfig";
	/**
	 * Set once when the class is first initialized in this process, not when the device booted.
	 */
	public static final long bootTime = System.currentTimeMillis();
	
	public static String packageId;
	public static String packageVersionName;
	public static int packageVersionCode;
	
	public static String deviceId;
	public static String dockMode = null;
	
	/**
	 * Replaced on every init call with the same private preferences file.
	 */
	private static SharedPreferences _sharedPreferences;
	
	private static LocationManager _locationManager;
	private static LocationListener _locationListener;
	/**
	 * Stays null until the first fix arrives, then is written from the listener callback.
	 */
	public static Location location;
	
	/**
	 * Safe to call repeatedly. dockMode is reset each time, but deviceId, the manager and the
	 * listener (once a location provider took it) keep their first values. If the package lookup
	 * fails, the package fields keep whatever they held before.
	 */
	public static final void init(final Context ctx) {
      dockMode = null;
        
		try {
			packageId = ctx.getPackageName();
			// An unknown package throws here, and the catch below keeps the earlier field values.
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(packageId, PackageManager.GET_META_DATA);
			
			packageVersionName = pInfo.versionName;
			packageVersionCode = pInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Fetched only while still null, so if the lookup returns null, the next init asks again.
		if (deviceId == null) {
			TelephonyManager myTelephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	        deviceId = myTelephonyManager.getDeviceId();
		}
		
		_sharedPreferences = ctx.getSharedPreferences("da", Context.MODE_PRIVATE);
		
		if (_locationManager == null) {
			_locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		}
        
        // Lets the outer catch tell a GPS refusal after a network success apart from a total
        // failure.
        boolean networkTaken = false;
        try {
        	if(_locationListener == null) {
        		_locationListener = new LocationListener() {
	        		@Override
	        		public void onLocationChanged(Location l) {
	        			location = l;
	        		}
					@Override
					public void onProviderDisabled(String provider) { }
					@Override
					public void onProviderEnabled(String provider) { }
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) { }};
					
				// Both providers feed the same listener, so location holds whichever fix arrived
				// last. A zero time and distance ask for every update. A provider that refuses
				// leaves the other one asked.
				try {
					_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _locationListener);
					networkTaken = true;
				} catch(Exception e) {
					e.printStackTrace();
				}
				_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _locationListener);
        	}
        } catch(Exception e) {
        	e.printStackTrace();
        	// Neither provider took the listener, so the next init asks again.
        	if (!networkTaken) _locationListener = null;
        }
    }
	
	/**
	 * The location manager itself is kept; only the listener registration is undone.
	 */
	public static final void exit(final Context ctx) {
		try {
			if (_locationManager != null && _locationListener != null) {
				_locationManager.removeUpdates(_locationListener);
			}
			
			// Cleared even when nothing was registered, so the next init builds and registers a
			// fresh listener.
			_locationListener = null;
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	public static final void setVolume (final Context ctx, final int level) {
	   AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
	   // Each adjust call is counted as one index step, so the number of calls is the difference:
	   // at 7 with a target of 3, the first loop issues four lower steps and the second loop does
	   // not run.
	   int myVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
	   
      Log.i(LOG_ID, "---------------------- currentVolume: " + myVolume + ",  adjusting to: " + level);
      while(myVolume>level) {
         Log.i(LOG_ID, "---------------------- myVolume >: " + myVolume);
         am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
         myVolume--;
      }
      
      while(myVolume<level) {
         Log.i(LOG_ID, "---------------------- myVolume <: " + myVolume);
         am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
         myVolume++;
      }
	}
		
	public static final void setForeground(final Context ctx) {
	   try {
         // Read only for the log line; if the setting is missing, the read throws and the
         // exception is ignored.
         Log.i(LOG_ID, "SystemConfig.setForeground(): current SCREEN_OFF_TIMEOUT = " + android.provider.Settings.System.getLong(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
      } catch (Exception e) {
      }
	   // These writes sit outside any try, so a refused settings write propagates to the caller.
	   // Brightness 255 is the top of the 0 to 255 range.
	   android.provider.Settings.System.putLong(ctx.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, -1);
      android.provider.Settings.System.putLong(ctx.getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY, android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);
      android.provider.Settings.System.putLong(ctx.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
      android.provider.Settings.System.putLong(ctx.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);
      Settings.System.putString(ctx.getContentResolver(), "dim_screen", "0");	   
	}
	
	public static final void setBackground(final Context ctx) {
	   // The same 45000 ms default that the two-argument overload uses for zero.
	   setBackground(ctx, 45000);
	}
	
	public static final void setBackground(final Context ctx, long timeout) {
	   Log.i(LOG_ID, "SystemConfig.setBackground(): new timeout = " + timeout);
	   
	   // Zero means the default of 45000 ms. A negative timeout passes through unchanged and is
	   // written as given.
	   if(timeout==0) {
	      timeout = 45000;
	   }
	   
	   try {
         android.provider.Settings.System.putLong(ctx.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, timeout);
         // Only a positive timeout turns screen dimming back on, which undoes the "0" written by
         // setForeground.
         if(timeout>0)
            Settings.System.putString(ctx.getContentResolver(), "dim_screen", "1");
         
         android.provider.Settings.System.putLong(ctx.getContentResolver(), android.provider.Settings.System.LOCK_PATTERN_ENABLED, 0);
         android.provider.Settings.Secure.putLong(ctx.getContentResolver(), android.provider.Settings.System.LOCK_PATTERN_ENABLED, 0);
      } catch (Exception e) {
         Log.e(LOG_ID, e.toString());
         e.printStackTrace();
      }
	}
	
	/**
	 * Returns the empty string whatever dockMode holds.
	 */
	public static final String dockModeSuffix() {
		return "";
	}
}
