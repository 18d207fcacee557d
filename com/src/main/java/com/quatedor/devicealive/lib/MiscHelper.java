/*
 * Static helpers for the app. They build calendars from TimeSync's clock, in UTC or in a time zone
 * guessed from the last location. They schedule restarts through one-shot alarms and re-arm a
 * watchdog on top of that. They also read location, battery, volume and config values, and list,
 * shuffle and copy files. The two eval methods tie these together by dispatching a JSON command
 * array, keyed by the path-like string at index 0, to time, location, device or preference
 * readers, and pass anything else to Config.eval. Shared state is static: SystemConfig.location
 * feeds the time zone guess and the location commands, and the Bundle stored by
 * receiveBatteryStats feeds getMaximumBrightness, which returns 1 until that Bundle arrives.
 */
package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.welvatro.lib.Eval;
import com.quatedor.util.Log;
import com.quatedor.util.SystemConfig;
import com.quatedor.util.TimeSync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;

public class MiscHelper implements Eval.EvalScope {

	public static final String LOG_ID = "MiscHelper";
	public static Context gContext;
	private Context mContext;
	/**
	 * Last battery Bundle handed to receiveBatteryStats; while it is null, getMaximumBrightness
	 * throws internally and returns 1.
	 */
	public static Bundle batteryStats = null;
	
	public static void setContext(Context ctx) {
		gContext = ctx;
	}
	
	/**
	 * Instances serve as an Eval.EvalScope, and the held context is what eval(JSONArray) passes to
	 * the static eval.
	 */
	public MiscHelper(Context ctx) {
		mContext = ctx;
	}
	  
	// rough guess based on the last known location (North America only)
	static public TimeZone guessLocalTimeZone() {
		// Returns null when no location is known or the point lies outside all three regions;
		// getLocalCalendar then falls back to the device's default zone. The int casts truncate
		// coordinates toward zero, so lat 50.9 counts as 50 and fails the Alaska test.
		TimeZone tz = null;		
		try {
			if (SystemConfig.location != null) {
				int lat = (int)SystemConfig.location.getLatitude();
				int lng = (int)SystemConfig.location.getLongitude();
				// The Hawaii test admits only whole-degree latitudes 21 to 24 and longitudes -164
				// to -151.
				if (lat > 50 && lng < -130) {
					tz = TimeZone.getTimeZone("America/Anchorage");
				} else if (lat > 20 && lat < 25 && lng < -150 && lng > -165) {
					tz = TimeZone.getTimeZone("Pacific/Honolulu");
				} else if (lng > -130 && lng < -60) {										
					// One hour per 15 degrees, rounded to the nearest zone: lng -74 gives h = 5 and
					// "GMT-05". These are fixed offsets with no daylight saving.
					int h = Math.round(lng / -15f);
					if (h < 10) tz = TimeZone.getTimeZone("GMT-0"+h);
					else tz = TimeZone.getTimeZone("GMT-"+h);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return tz;
	}
	
	/**
	 * Fields read from this calendar, such as HOUR_OF_DAY for time/utc/hours, reflect TimeSync's
	 * clock rather than the raw device clock.
	 */
	public static Calendar getUtcCalendar() {
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
		cal.setTimeInMillis(TimeSync.currentTimeMillis());
		return cal;
	}
	/**
	 * Re-guesses and logs the zone on every call, so a new location changes the local hours that
	 * eval reports.
	 */
	public static Calendar getLocalCalendar() {				
		TimeZone tz = guessLocalTimeZone();
		Calendar cal = null;
		if (tz != null) {
			Log.i(LOG_ID, "guessed timezone: " + tz.toString());
			cal = new GregorianCalendar(tz, Locale.US);
		} else {			
			cal = new GregorianCalendar(Locale.US);
		}
		cal.setTimeInMillis(TimeSync.currentTimeMillis());
		return cal;
	}
	
	/**
	 * Passes a null reason to the three-argument restartSoon.
	 */
	public static void restartSoon(Context context, long restartDelay) {
		restartSoon(context, restartDelay, null);
	}
	
	
	/**
	 * Launches the start intent as an activity: a positive delay arms a one-shot RTC_WAKEUP alarm,
	 * and zero or a negative delay starts the activity at once. Errors are only printed.
	 */
	public static void restartSoon_(Context context, long restartDelay, String why) {
		try {
			AlarmManager myAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent myIntent = new Intent(Config.R.start_main_intent);
			
			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			if (why != null) {
				myIntent.putExtra("reason", why);
			}
			if (restartDelay > 0) {
				// FLAG_CANCEL_CURRENT discards any earlier pending activity intent with request
				// code 0, so only the latest scheduled restart can fire.
				PendingIntent pi = PendingIntent.getActivity(context.getApplicationContext(), 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT );
				Log.i(LOG_ID, "restartSoon: scheduling: " + pi.toString());
								
				long wakeTime = System.currentTimeMillis() + restartDelay;
				Log.i(LOG_ID, "------------------------------ restartSoon: in " + restartDelay + " ms");
				myAlarmManager.set(AlarmManager.RTC_WAKEUP, wakeTime, pi);
			} else {
				Log.i(LOG_ID, "------------------------------ restartSoon: now");
				context.startActivity(myIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancels DemoActivity's explore alarm and any pending start broadcast, then arms a one-shot
	 * RTC_WAKEUP alarm that broadcasts the start intent after restartDelay ms. A delay of zero or
	 * less still goes through the alarm, which then fires immediately because its time has passed.
	 * Calling this again before the alarm fires replaces it, which is how rearmWatchdog postpones
	 * the restart.
	 */
	public static void restartSoon(Context context, long restartDelay, String why)  {
		
		AlarmManager myAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		try {
			if(DemoActivity.myExplorePendingIntent!=null) {
				myAlarmManager.cancel(DemoActivity.myExplorePendingIntent);
				DemoActivity.myExplorePendingIntent.cancel();
				// Nulling the static field makes the next call skip this block.
				DemoActivity.myExplorePendingIntent=null;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// cancel any restart broadcast that is still pending
		try {
          Intent myIntent = new Intent(Config.R.start_main_intent);
          myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          // With FLAG_CANCEL_CURRENT, getBroadcast cancels any existing pending intent for this
          // action and request code 0 before returning a fresh one.
          PendingIntent myPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT );
          if (myPendingIntent!=null) {
        	  Log.i(LOG_ID,"restartSoon: cancelling: " + myPendingIntent.toString());
        	  myAlarmManager.cancel(myPendingIntent);
          } else {
        	  Log.i(LOG_ID,"restartSoon: cancelling: " + "null");
          }
          myPendingIntent.cancel();
      } catch (Exception e) {
          e.printStackTrace(); 
      }
		
		
		Intent myIntent = new Intent(Config.R.start_main_intent);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Created after the cancels, so it is the only live start broadcast; this local does not
		// update DemoActivity's field.
		PendingIntent myExplorePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT );		
		Log.i(LOG_ID,"restartSoon: scheduling: " + myExplorePendingIntent.toString());
		// Wall-clock time is used here, not TimeSync, because RTC_WAKEUP alarms are measured
		// against System.currentTimeMillis.
		long wakeTime = System.currentTimeMillis() + restartDelay;
		Log.i(LOG_ID, "------------------------------ restartSoon: in " + restartDelay + " ms");
		myAlarmManager.set(AlarmManager.RTC_WAKEUP, wakeTime, myExplorePendingIntent);
	}
	
	/**
	 * The alarm is armed before System.exit, so a positive restart brings the app back after the
	 * process ends. Zero or less exits with nothing scheduled.
	 */
	public static void exit(Context context, long restart) {
		Log.i(LOG_ID, "exit(): " + restart);
		if (restart > 0) {
			restartSoon(context, restart);
		}
		System.exit(0);
	}
	

	/**
	 * Each call cancels and re-arms the restart alarm, so the app restarts only if no call arrives
	 * within the delay. The delay is watchdog_restart, else explore_timeout, else 600000 ms (10
	 * minutes). The screen-off timeout defaults to 60000 ms. A non-Activity context, or a settings
	 * write that fails, throws into the empty catch.
	 */
	public static void rearmWatchdog(Context context) {
		try {

			MiscHelper.restartSoon(context, MiscHelper.getLongPackageConfigOrDefault("watchdog_restart", MiscHelper.getLongPackageConfigOrDefault("explore_timeout", ((long)1000*60*10))));
			// also sets the system-wide screen-off timeout
			Settings.System.putLong(((Activity)context).getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, MiscHelper.getLongPackageConfigOrDefault("watchdog_screenoff", ((long)1000*60)));
		} catch (Exception e) { }

	}
	
	/**
	 * ANDs the enabled flag of every provider returned by getAllProviders, so one disabled
	 * provider gives false and an empty provider list gives true.
	 */
	public static boolean checkLocationEnabled(Context context) {
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		List<String> myProviders = locationManager.getAllProviders();
		boolean result = true;
		int myProviderSize = myProviders.size();
		for(int i=0;i<myProviderSize;i++) {			
			boolean enabled = locationManager.isProviderEnabled(myProviders.get(i));
			Log.i(LOG_ID, "------------------------------ provider: " + myProviders.get(i)+"  "+enabled);
			result &= enabled;
		}
		return result;
	}
	
	public static boolean checkLocationAcquired(Context context) {
		return SystemConfig.location != null;
	}
	
	// returns the most recent task that does not belong to this package
	public static ComponentName getPreviousApp(Context context) {
        try {

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the five most recent tasks are examined; the first whose base package differs
            // from SystemConfig.packageId is returned, and null is returned if none differs or
            // anything throws.
            List<ActivityManager.RecentTaskInfo> rt = am.getRecentTasks(5, 0);
            if (rt != null) {
                for( ActivityManager.RecentTaskInfo ti : rt ) {
                	ComponentName cn = ti.baseIntent.getComponent();
                	Log.i(LOG_ID, "checking: " + cn.getPackageName() + "  ?  " + SystemConfig.packageId);
                	if (cn.getPackageName().equals(SystemConfig.packageId)) continue;
                	return cn;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	
	/**
	 * Replaces the snapshot that getMaximumBrightness reads on its next call.
	 */
	public static void receiveBatteryStats(Bundle b) {
		batteryStats = b;
	}
	/**
	 * Returns 1 unless the battery is neither charging nor full and its percentage is below
	 * low_battery_level, in which case it returns low_battery_brightness / 100. For example, level
	 * 12 with threshold 15 and brightness 40 gives 0.4. The -1 default threshold is never reached
	 * by a non-negative level. Missing stats or a zero scale throw, are swallowed, and give 1.
	 */
	public static float getMaximumBrightness() {
		float brightness = 1;
		try {
			// Multiplying before dividing keeps integer precision: level 57 of scale 255 gives
			// 5700 / 255 = 22.
			int level = batteryStats.getInt("level") * 100 / batteryStats.getInt("scale");
			int lowbattlevel = Config.getInt("low_battery_level", -1);
			int status = batteryStats.getInt("status");
			// A full battery is treated the same as charging.
			boolean b_usb = status == BatteryManager.BATTERY_STATUS_FULL || status == BatteryManager.BATTERY_STATUS_CHARGING;
			Log.i(LOG_ID, "getMaximumBrightness(): level = " + level + ", status = " + b_usb);
			if (!b_usb && level < lowbattlevel) {
				brightness = (float)Config.getInt("low_battery_brightness", 100) / 100;
			}
		} catch (Exception e) {
			// ignore.
		} catch (Throwable e) {
			// ignore.
		}
		return brightness;
	}
	/**
	 * Returns the raw music-stream index in the device's volume steps, not a percentage.
	 */
	public static int getVolume(Context ctx) {
        AudioManager myAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int myVolume = myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return myVolume;
	}
	
	/**
	 * The current PackageContainer's config wins. Any exception from that lookup falls back to
	 * Config.getLong(key, def), so def matters only on that path.
	 */
	public static long getLongPackageConfigOrDefault(String key, long def) {
		long result = def;
		try {
			PackageContainer pc = PackageContainer.getContainer();
			result = pc.getConfig().getLong(key);
        } catch (Exception e) {
        	result = Config.getLong(key, def);
        }
		return result;
	}

	/**
	 * Uses the same two-level lookup as the long version; def reaches the result only through the
	 * Config fallback.
	 */
	public static String getStringPackageConfigOrDefault(String key, String def) {
		String result = null;
		try {
			PackageContainer pc = PackageContainer.getContainer();
			result = pc.getConfig().getString(key);
        } catch (Exception e) {
			result = Config.getString(key, def);
        }
		return result;
	}
	
	public static List<File> listFilesInDir(File file) {
		return listFilesInDir(file, null);
	}
	/**
	 * Returns non-hidden entries, including subdirectories, optionally limited to names ending in
	 * suffix. The list comes from Arrays.asList and so has a fixed size. When listFiles returns
	 * null, for example for a non-directory, the exception is caught and null is returned.
	 */
	public static List<File> listFilesInDir(File file, final String suffix) {
		List<File> list = null;
		try {
			File[] dirlist = file.listFiles(new FileFilter() {				
				@Override
				public boolean accept(File pathname) {	
					String fn = pathname.getName();				
					return !pathname.isHidden() && (suffix == null || fn.endsWith(suffix)); 
				}				
			});						
			list = Arrays.asList(dirlist);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		return list;
	}
	
	/**
	 * Draws without replacement: it repeatedly removes a random index from a copy and appends that
	 * element, leaving src untouched. For example, with [a, b, c], nextInt(3) = 1 takes b and then
	 * nextInt(2) picks from [a, c]. A fresh unseeded Random is used per call.
	 */
	public static List shuffle(List src) {
		
		LinkedList src2 = new LinkedList();
		src2.addAll(src);
		ArrayList out = new ArrayList();
		
		Random rand = new Random();

		while(true) {
			int i = src2.size();
			if (i <= 0) break;
			out.add(src2.remove(rand.nextInt(i)));			
		};

		return out;
		
	}

	/**
	 * A file goes to dest, or to dest/<name> when dest is a directory. A source directory has each
	 * non-hidden entry copied into the same dest, so nested files land flat in dest rather than in
	 * subfolders.
	 */
	public static void copyFile(File src, File dest) {
		
		try {
			if (src.isDirectory()) {
				List<File> srcs = listFilesInDir(src);
				for (File f : srcs) {
					copyFile(f, dest);
				}
			} else {						
				if (dest.isDirectory()) {
					dest = new File(dest, src.getName());
				}
				
				BufferedInputStream bufinput = null;
				BufferedOutputStream bufoutput = null;
				
				// note: intentional swallow of most exceptions.
				boolean error = false;
				try {
					bufinput = new BufferedInputStream(new FileInputStream(src));
					bufoutput = new BufferedOutputStream(new FileOutputStream(dest));
					int cnt;
					byte[] buf = new byte[8192];
					// read returns -1 at end of stream, which ends the loop.
					while((cnt=bufinput.read(buf)) > 0) {
						bufoutput.write(buf, 0, cnt);
					}
				} catch(Exception e) {
					// A failed read or write only sets the flag, so the partial dest is deleted
					// below.
					error = true;
				} finally {
					
					
					bufinput.close();
					// Closing flushes the buffered output, so a failure here also means the copy
					// is incomplete.
					try {
						bufoutput.close();		
					} catch(Exception e) {
						error = true;
					}
				}
				
				if (error) {
					// clean up
					Log.w(LOG_ID, "error writing file, deleting: " + dest.getAbsolutePath());
					dest.delete();
				}
			}
		} catch(Exception e) {
			// note: intentional swallow/printing exception
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Commands with the time/, location/, device/ or prefs prefixes are answered here, and all
	 * others go to Config.eval. An unrecognised subcommand or any exception yields null.
	 */
	public static Object eval(JSONArray arr, Context ctx) {
		Object result = null;
		try {
			String cmd = arr.optString(0);			
			if (cmd.startsWith("time/")) {
				if (cmd.startsWith("time/local/")) {
					Calendar cal = getLocalCalendar();
					if (cmd.equals("time/local/hours")) {
						result = new Integer(cal.get(Calendar.HOUR_OF_DAY));
					} else if (cmd.equals("time/local/minutes")) {
						result = new Integer(cal.get(Calendar.MINUTE));
					} else if (cmd.equals("time/local/seconds")) {
						result = new Integer(cal.get(Calendar.SECOND));
					}
				} else if (cmd.startsWith("time/epoch/")) {
					// Prefix matching accepts time/epoch/sec, /secs and /seconds alike, and any
					// name starting with milli for milliseconds.
					if (cmd.startsWith("time/epoch/sec")) {
						result = new Long(TimeSync.currentTimeMillis() / 1000L);
					} else if (cmd.startsWith("time/epoch/milli") || cmd.equals("time/epoch/ms")) {
						result = new Long(TimeSync.currentTimeMillis());
					}
				} else if (cmd.startsWith("time/utc")) {
					Calendar cal = getUtcCalendar();
					if (cmd.equals("time/utc/hours")) {
						result = new Integer(cal.get(Calendar.HOUR_OF_DAY));
					} else if (cmd.equals("time/utc/minutes")) {
						result = new Integer(cal.get(Calendar.MINUTE));
					} else if (cmd.equals("time/utc/seconds")) {
						result = new Integer(cal.get(Calendar.SECOND));
					}
				}
			} else if (cmd.startsWith("location/")) {
				Location l = SystemConfig.location;
				if (cmd.equals("location/enabled")) {
					// Flags come back as Integer 1 or 0 rather than Boolean.
					result = new Integer(checkLocationEnabled(ctx) ? 1 : 0);
				} else if (cmd.equals("location/acquired")) {
					result = new Integer(checkLocationAcquired(ctx) ? 1 : 0);
				} else if (cmd.equals("location/lat")) {
					if (l != null) {
						result = new Double(l.getLatitude());
					}
				} else if (cmd.equals("location/long")) {
					if (l != null) {
						result = new Double(l.getLongitude());
					}
				} else if (cmd.equals("location/accuracy")) {
					if (l != null) {
						result = new Double(l.getAccuracy());
					}
				} else if (cmd.equals("location/time")) {
					if (l != null) {
						// The fix time is in epoch milliseconds, wrapped as a Double.
						result = new Double(l.getTime());
					}
				}
			} else if (cmd.startsWith("device/")) {
				if (cmd.equals("device/id")) {
					result = SystemConfig.deviceId;
				} else if (cmd.equals("device/serial")) {
					result = Build.SERIAL;
				}
			} else if (cmd.startsWith("prefs")) {
				String group = arr.optString(1, "");
				String key = arr.optString(2, null);
				if (key != null) {
					SharedPreferences prefs = null;
					if (group.equals("") && ctx instanceof Activity) {
						prefs = ((Activity)ctx).getPreferences(Activity.MODE_PRIVATE);
					} else {						
						prefs = ctx.getSharedPreferences(group, Activity.MODE_PRIVATE);
					}
					
					if (prefs != null) {
						// Values read through getAll keep the type they were saved with, so the
						// result may be a String, Integer, Boolean and so on.
						Map m = prefs.getAll();
						result = m.get(key);
						if (result == null) result = "";
					}
				}
			} else {
				result = Config.eval(arr);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Evaluates against the context passed to the constructor.
	 */
	@Override
	public Object eval(JSONArray arr) {
		return eval(arr, mContext);
	}
}
