/*
 * Robolectric tests of restart and exit paths. They cover alarms set by MiscHelper.restartSoon,
 * the scene shown when the activity comes back, the explore alarm DemoActivity schedules when
 * stopped, IdleService restarts on screen off, low-battery dimming, and exit without restart.
 * Alarms are read from the shadow AlarmManager: alarm returns the next one, and scheduled finds
 * the one owning a given PendingIntent. Calls that exit the app are expected to throw
 * AppHarness.ExitTrapped.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

import com.quatedor.devicealive.IdleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RestartTest
{
	AppHarness h;
	Application app;
	AlarmManager am;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		app = RuntimeEnvironment.getApplication();
		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	@After
	public void tearDown() { h.stop(); }

	ShadowAlarmManager.ScheduledAlarm alarm() {
		return shadowOf(am).peekNextScheduledAlarm();
	}

	ShadowAlarmManager.ScheduledAlarm scheduled(android.app.PendingIntent pi) {
		// Matches by reference, since the test holds the exact PendingIntent object taken from
		// DemoActivity.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) if (a.operation == pi) return a;
		return null;
	}

	@Test
	public void restartAlarmBroadcastBringsTheActivityBack() throws Exception {
		h.start();
		MiscHelper.restartSoon(h.activity, 1000, "why");
		ShadowAlarmManager.ScheduledAlarm a = alarm();
		// The alarm is due about 1000 ms from now; the 500 ms margin covers the time between
		// scheduling and this check.
		assertTrue(Math.abs(a.triggerAtTime - System.currentTimeMillis() - 1000) < 500);
		shadowOf(app).clearNextStartedActivities();
		// Sending the alarm's PendingIntent by hand fires it at once. The next started activity
		// must carry the start_main_intent action and resolve to DemoActivity.
		a.operation.send();
		AppHarness.idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Config.R.start_main_intent, started.getAction());
		assertEquals(DemoActivity.class.getName(), app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
	}

	static final String SCENES = SceneTest.label("home") + "," + SceneTest.label("b");

	/** The user leaves for another app: the activity stops and its window is hidden. */
	void leave() {
		h.controller.pause().stop();
		h.windowVisibility(View.GONE);
	}

	@Test
	public void restartBroadcastToTheLeftActivityShowsTheFirstSceneAgain() throws Exception {
		h.startWith("{" + SCENES + "," + SceneTest.label("home_intent=" + Config.R.start_main_intent) + "}");
		h.act("[[\"push\",\"b\"]]");
		leave();
		MiscHelper.restartSoon(h.activity, 1000);
		shadowOf(app).clearNextStartedActivities();
		alarm().operation.send();
		AppHarness.idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		// Delivering the restart intent resets the stack. The two children are one scene plus the
		// child that is not a scene, and the shown scene is the home variant for that intent
		// action.
		h.controller.restart().newIntent(started).resume();
		h.windowVisibility(View.VISIBLE);
		assertEquals("home_intent=" + Config.R.start_main_intent + "|", h.shown());
		assertEquals(2, h.stack().getChildCount());
	}

	@Test
	public void returningWithoutANewIntentShowsTheSameSceneAgain() throws Exception {
		h.startWith("{" + SCENES + "}");
		h.act("[[\"push\",\"b\"]]");
		leave();
		// While the activity is stopped and hidden no scene is on top; without a new intent,
		// resuming brings back b.
		assertNull(h.topScene());
		h.controller.restart().resume();
		h.windowVisibility(View.VISIBLE);
		assertEquals("b|", h.shown());
	}

	@Test
	public void aSecondActivityInTheSameProcessShowsTheFirstScene() throws Exception {
		h.startWith("{" + SCENES + "}");
		h.act("[[\"pop\"]]");
		assertTrue(h.activity.isFinishing());
		// The finished activity is fully destroyed before a new one starts in the same process,
		// and the new one begins again at home.
		h.controller.pause().stop().destroy();
		h.start();
		assertEquals("home|", h.shown());
	}

	@Test
	public void leavingSchedulesTheExploreRestartAndReturningCancelsIt() throws Exception {
		h.start();
		h.controller.pause().stop();
		// Stopping keeps the explore alarm's PendingIntent in a static field; resuming clears that
		// field and cancels the alarm.
		android.app.PendingIntent explore = DemoActivity.myExplorePendingIntent;
		assertNotNull(explore);
		// explore_timeout of the sample package
		assertTrue(Math.abs(scheduled(explore).triggerAtTime - System.currentTimeMillis() - 300000) < 5000);
		h.controller.restart().resume();
		assertNull(DemoActivity.myExplorePendingIntent);
		assertNull(scheduled(explore));

		// mOverrideIdleRestartDelay makes the next stop schedule the alarm at 5000 ms instead of
		// the package timeout, and the alarm's intent targets DemoActivity.
		DemoActivity.mOverrideIdleRestartDelay = 5000;
		h.controller.pause().stop();
		assertTrue(Math.abs(scheduled(DemoActivity.myExplorePendingIntent).triggerAtTime - System.currentTimeMillis() - 5000) < 1000);
		assertEquals(shadowOf(DemoActivity.myExplorePendingIntent).getSavedIntent().getComponent().getClassName(), DemoActivity.class.getName());
	}

	@Test
	public void idleServiceRestartsOnScreenOffUnlessBlocked() throws Exception {
		ServiceController<IdleService> service = Robolectric.buildService(IdleService.class).create();
		IBinder binder = service.get().onBind(new Intent());
		assertTrue(binder instanceof IdleServiceImpl.LocalBinder);

		// While screen-off restarts are blocked, the broadcast schedules nothing. Once unblocked,
		// it sets a restart alarm about 5 seconds out and exits, which surfaces from idle() as
		// ExitTrapped.
		IdleServiceImpl.setBlockScreenOffRestarts(app, true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppHarness.idle();
		assertNull(alarm());

		IdleServiceImpl.setBlockScreenOffRestarts(app, false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		try {
			AppHarness.idle();
			fail("no exit");
		} catch (AppHarness.ExitTrapped expected) {
		}
		assertTrue(Math.abs(alarm().triggerAtTime - System.currentTimeMillis() - 5000) < 1000);
		service.destroy();
	}

	@Test
	public void lowBatteryDimsScenesUnlessCharging() throws Exception {
		h.write(AppHarness.CONFIG_PATH, "{\"default_package\":\"main\",\"packagesUrl\":\"http://cfg-server.example/packages\","
				+ "\"low_battery_level\":20,\"low_battery_brightness\":30}");
		// Both scenes ask for brightness 0.9. With low_battery_level 20 and low_battery_brightness
		// 30, a level of 10 of 100 with status 3 (BatteryManager's discharging) dims the next
		// scene to 0.3.
		h.startWith("{\"home\":{\"brightness\":0.9},\"b\":{\"brightness\":0.9}}");
		assertEquals(0.9f, h.activity.getWindow().getAttributes().screenBrightness, 0.001);
		h.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100).putExtra("status", 3));
		AppHarness.idle();
		h.act("[[\"push\",\"b\"]]");
		assertEquals(0.3f, h.activity.getWindow().getAttributes().screenBrightness, 0.001);
		// Status 2 is BatteryManager's charging, so the same low level no longer dims and home
		// returns to 0.9.
		h.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100).putExtra("status", 2));
		AppHarness.idle();
		h.act("[[\"pop\"]]");
		assertEquals(0.9f, h.activity.getWindow().getAttributes().screenBrightness, 0.001);
	}

	@Test
	public void exitWithoutRestartJustExits() throws Exception {
		h.start();
		// The alarm count is taken before exit to show that exit adds no restart alarm.
		int alarms = shadowOf(am).getScheduledAlarms().size();
		try {
			MiscHelper.exit(h.activity, 0);
			fail("no exit");
		} catch (AppHarness.ExitTrapped expected) {
		}
		assertEquals(alarms, shadowOf(am).getScheduledAlarms().size());
	}
}
