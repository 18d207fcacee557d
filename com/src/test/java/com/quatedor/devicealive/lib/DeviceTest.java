/*
 * Checks the device-level helpers. SystemConfig reads package facts, follows location updates
 * between init and exit, and writes the screen timeout, brightness and dimming settings for
 * foreground and background. MiscHelper guesses a time zone from the stored location and caps
 * brightness from battery stats. The location test depends on call order: after exit, updates must
 * no longer reach SystemConfig.location. A later init must still succeed when the network provider
 * rejects the request.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.quatedor.util.SystemConfig;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
	Activity a;

	@Before
	public void setUp() {
		// SystemConfig and related helpers keep static state, so it is cleared before each test
		// builds a fresh activity.
		AppHarness.resetStatics();
		a = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void initReadsPackageAndFollowsLocationUntilExit() throws Exception {
		SystemConfig.init(a);
		assertEquals("com.quatedor.devicealive", SystemConfig.packageId);
		assertEquals(1, SystemConfig.packageVersionCode);
		assertEquals("1.0", SystemConfig.packageVersionName);
		// No device id is available under the test runtime, so it stays null after init.
		assertNull(SystemConfig.deviceId);

		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(61.2);
		l.setLongitude(-149.9);
		shadowOf(lm).simulateLocation(l);
		AppHarness.idle();
		assertEquals(61.2, SystemConfig.location.getLatitude(), 0.001);
		// The time zone is guessed from the coordinates of the last location received.
		assertEquals(TimeZone.getTimeZone("America/Anchorage"), MiscHelper.guessLocalTimeZone());

		SystemConfig.exit(a);
		Location later = new Location(LocationManager.GPS_PROVIDER);
		later.setLatitude(21.3);
		later.setLongitude(-157.8);
		shadowOf(lm).simulateLocation(later);
		AppHarness.idle();
		// After exit the listener is gone, so the later reading is ignored and the latitude stays
		// 61.2.
		assertEquals(61.2, SystemConfig.location.getLatitude(), 0.001);
		// The location is set by hand to test the guess: 21.3, -157.8 resolves to a zone, but
		// moving the longitude to 10 gives no match and null.
		SystemConfig.location = later;
		assertEquals(TimeZone.getTimeZone("Pacific/Honolulu"), MiscHelper.guessLocalTimeZone());
		later.setLongitude(10);
		assertNull(MiscHelper.guessLocalTimeZone());

		// a device without the network provider refuses it, as a device does, and still follows GPS
		AppHarness.set(SystemConfig.class, "_locationManager", new LocationManager(a, new android.location.ILocationManager.Default()) {
			@Override
			public void requestLocationUpdates(String provider, long minTime, float minDistance, android.location.LocationListener listener) {
				if (provider.equals(NETWORK_PROVIDER)) throw new IllegalArgumentException("provider doesn't exist: " + provider);
				// Other providers go to the shadowed manager, so simulated GPS fixes still reach
				// the listener registered by init.
				lm.requestLocationUpdates(provider, minTime, minDistance, listener);
			}
		});
		// Init must catch the network provider's IllegalArgumentException and go on to register
		// for GPS, shown by the fix that still arrives.
		SystemConfig.init(a);
		shadowOf(lm).simulateLocation(l);
		AppHarness.idle();
		assertEquals(61.2, SystemConfig.location.getLatitude(), 0.001);
	}

	@Test
	public void foregroundAndBackgroundSetTheScreenTimeout() throws Exception {
		ContentResolver cr = a.getContentResolver();
		SystemConfig.setForeground(a);
		assertEquals(-1, Settings.System.getLong(cr, Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals(255, Settings.System.getLong(cr, Settings.System.SCREEN_BRIGHTNESS));
		assertEquals("0", Settings.System.getString(cr, "dim_screen"));
		SystemConfig.setBackground(a, 0);
		// A background timeout of 0 falls back to 45000 ms and turns dimming on.
		assertEquals(45000, Settings.System.getLong(cr, Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals("1", Settings.System.getString(cr, "dim_screen"));
		SystemConfig.setForeground(a);
		SystemConfig.setBackground(a, -5);
		// A nonzero timeout, even a negative one such as -5, is written as given, and dimming
		// stays off.
		assertEquals(-5, Settings.System.getLong(cr, Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals("0", Settings.System.getString(cr, "dim_screen"));
		assertEquals("", SystemConfig.dockModeSuffix());
	}

	@Test
	public void maximumBrightnessFollowsBatteryStats() throws Exception {
		assertEquals(1f, MiscHelper.getMaximumBrightness(), 0.001);
		// The battery is treated as low below 20 percent, and brightness is then capped at 40
		// percent, 0.4.
		AppHarness.config("{\"low_battery_level\":20,\"low_battery_brightness\":40}");
		android.os.Bundle b = new android.os.Bundle();
		b.putInt("level", 30);
		b.putInt("scale", 200);
		b.putInt("status", 3);
		// Level 30 on scale 200 is 15 percent, below 20, and status 3 is discharging in
		// BatteryManager's numbering, so the cap applies.
		MiscHelper.receiveBatteryStats(b);
		assertEquals(0.4f, MiscHelper.getMaximumBrightness(), 0.001);
		// The same bundle is changed after it was handed over, and the next reading follows it.
		// Status 5, full, lifts the cap.
		b.putInt("status", 5);
		assertEquals(1f, MiscHelper.getMaximumBrightness(), 0.001);
		b.putInt("status", 3);
		// 40 of 200 is exactly 20 percent, which is not below the limit, so brightness is back to
		// 1.
		b.putInt("level", 40);
		assertEquals(1f, MiscHelper.getMaximumBrightness(), 0.001);
	}
}
