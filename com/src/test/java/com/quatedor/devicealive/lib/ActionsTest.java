/*
 * Robolectric tests that run action lists through a content object or the scene stack and check
 * what each action changes: object and stack variables, window settings, preferences, files,
 * alarms, system services, media players, started activities and requests to the stub server.
 * setUp starts the app with a "home" scene of props, text and buttons and a second scene "b". Most
 * tests go through run, which idles the main looper so posted work is done before the asserts.
 * Timed work is moved on with advance, and work off the main thread is waited for with
 * AppHarness.waitFor.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest
{
	/**
	 * A new harness for each test, with a fresh copy of the sample files served and the app's
	 * statics reset.
	 */
	AppHarness h;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		// The props "x", "n" and "st" only hold variables. "x" is the object that run sends
		// actions through. "t" has a background colour so the fade test can read its alpha back
		// from a ColorDrawable. The buttons cover each string action: push, swap and intent from
		// home, and pop, replace and finish from "b".
		h.startWith("{\"home\":{\"objects\":["
				+ "{\"type\":\"props\",\"id\":\"x\"},{\"type\":\"props\",\"id\":\"n\"},{\"type\":\"props\",\"id\":\"st\"},"
				+ "{\"type\":\"text\",\"id\":\"t\",\"label\":\"t\",\"bg_color\":-16777216,\"visible\":true},"
				+ "{\"type\":\"button\",\"id\":\"go\",\"label\":\"go\",\"action\":\"push\",\"target\":\"b\"},"
				+ "{\"type\":\"button\",\"id\":\"sw\",\"label\":\"sw\",\"action\":\"swap\",\"target\":\"b\"},"
				+ "{\"type\":\"button\",\"id\":\"in\",\"label\":\"in\",\"action\":\"intent\",\"intent\":{\"name\":\"com.x.OPEN\"}}]},"
				+ "\"b\":{\"objects\":[{\"type\":\"button\",\"id\":\"back\",\"label\":\"back\",\"action\":\"pop\"},"
				+ "{\"type\":\"button\",\"id\":\"re\",\"label\":\"re\",\"action\":\"replace\",\"target\":\"home\"},"
				+ "{\"type\":\"button\",\"id\":\"fin\",\"label\":\"fin\",\"action\":\"finish\"}]}}");
	}

	@After
	public void tearDown() { h.stop(); }

	/** Runs actions as a content object does: its own, then the scene's, the stack's, the config's. */
	void run(String actions) throws Exception {
		h.topScene().getObject("x").doAction(new JSONArray(actions));
		// Idling runs only what is already due. Delayed actions such as runAfter need advance to
		// move the looper clock.
		AppHarness.idle();
	}

	Object var(String name) {
		// The tests use names that begin with "+" for these stack variables, as opposed to object
		// variables.
		return h.stack()._stackVars.get(name);
	}

	Object objVar(String id) {
		// The empty name reads the object's own value, which actions set by naming the object's
		// id.
		return h.topScene().getObject(id).getVar("");
	}

	static void advance(long ms) {
		// idleFor moves the main looper's clock forward by ms and runs each message that becomes
		// due, including runAfter callbacks and animation steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	long nextAlarmIn() {
		AlarmManager am = (AlarmManager) h.activity.getSystemService(Context.ALARM_SERVICE);
		// This is a difference from the real clock, which keeps moving, so callers compare it with
		// a tolerance.
		return shadowOf(am).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
	}

	@Test
	public void varActionsOnObjectsAndStackVars() throws Exception {
		// The value of "n" runs 6, +4 to 10, *3 to 30, %7 to 2, |5 to 7, &6 to 6, ^3 to 5.
		run("[[\"setvar\",\"n\",6],[\"addvar\",\"n\",4],[\"mulvar\",\"n\",3],[\"modvar\",\"n\",7],"
				+ "[\"orvar\",\"n\",5],[\"andvar\",\"n\",6],[\"xorvar\",\"n\",3]]");
		assertEquals(5, h.topScene().getObject("n").getIntVar());
		// The value of "+s" runs 2, then 5, and stays 5 through modvar by 0. The addvar on the
		// unknown "nobody" does not stop the list, and mulvar makes it 10.
		run("[[\"setvar\",\"+s\",2],[\"addvar\",\"+s\",3],[\"modvar\",\"+s\",0],[\"addvar\",\"nobody\",1],[\"mulvar\",\"+s\",2]]");
		assertEquals(10, var("+s"));
	}

	@Test
	public void sceneDisplayAndTimingActions() throws Exception {
		// Brightness is given as a percentage: 50 becomes a window brightness of 0.5.
		run("[[\"setBrightness\",50]]");
		assertEquals(0.5f, h.activity.getWindow().getAttributes().screenBrightness, 0.001);
		run("[[\"set_orientation\",\"l\"]]");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, h.activity.getRequestedOrientation());
		// With no argument the orientation goes back to portrait.
		run("[[\"set_orientation\"]]");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, h.activity.getRequestedOrientation());

		run("[[\"runAfter\",100,[[\"setprefs\",\"+later\",1]]]]");
		// Nothing has run yet, because the 100 ms delay is still pending on the looper clock.
		assertNull(var("+later"));
		advance(150);
		assertEquals(1, var("+later"));

		// With a 10 ms delay per step, the 1000 ms advance gives the fade time to reach alpha 0.
		// The callback list then sets "+faded".
		run("[[\"animateProps\",\"t\",{\"alpha\":0,\"step\":64,\"delay\":10},[[\"setprefs\",\"+faded\",1]]]]");
		advance(1000);
		assertEquals(1, var("+faded"));
		assertEquals(0, ((ColorDrawable) h.topScene().getObject("t").getView().getBackground()).getAlpha());
	}

	@Test
	public void idleSettingsActions() throws Exception {
		// The test expects the screen-off delay to be stored in three places: the activity's
		// override, the idle service's flag and the system timeout setting.
		run("[[\"set_block_screen_off_restart\",true],[\"set_screen_off_delay\",5000]]");
		assertTrue(IdleServiceImpl.getBlockScreenOffRestarts(h.activity));
		assertEquals(5000, DemoActivity.mOverrideIdleRestartDelay);
		assertEquals(5000, Settings.System.getLong(h.activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
	}

	@Test
	public void networkActionsPingFetchPublicContentAndDemoFlo() throws Exception {
		// The file lands in the stub server's root, where the cfg-server.example URL is served
		// from.
		h.write("ping.txt", "pong");
		// Here "st" receives the HTTP status and "n" the body. The request completes off the main
		// thread, so the test waits for it.
		run("[[\"tmo_http_ping\",{\"url\":\"http://cfg-server.example/ping.txt\"},\"st\",\"n\"]]");
		AppHarness.waitFor(() -> "pong".equals(objVar("n")), 10000);
		assertEquals("200", objVar("st"));
		// A path the server lacks gives "404" in "st". With no body variable named, only the
		// status is set.
		run("[[\"tmo_http_ping\",{\"url\":\"http://cfg-server.example/nothing\"},\"st\"]]");
		AppHarness.waitFor(() -> "404".equals(objVar("st")), 10000);

		// The manifest also lists an entry named "../x.mp3". The test waits only for "Music/a.mp3"
		// to land in public storage.
		h.write("public/manifest.json", "{\"files\":[{\"name\":\"Music/a.mp3\",\"etag\":\"1\"},{\"name\":\"../x.mp3\",\"etag\":\"1\"}]}");
		h.write("public/Music/a.mp3", "tune");
		run("[[\"load_public_content\",\"http://cfg-server.example/public/manifest.json\",60000]]");
		File song = new File(Environment.getExternalStoragePublicDirectory("Music"), "a.mp3");
		AppHarness.waitFor(() -> song.isFile(), 10000);
		// The second load of the same manifest, within the 60000 given, is expected to send no
		// request. The 200 ms sleep leaves time for one to show up if it were sent.
		int requests = h.server.requests().size();
		run("[[\"load_public_content\",\"http://cfg-server.example/public/manifest.json\",60000]]");
		Thread.sleep(200);
		assertEquals(requests, h.server.requests().size());

		// Running htc_demoflo twice is expected to send its broadcast only once.
		run("[[\"htc_demoflo\"],[\"htc_demoflo\"]]");
		Application app = RuntimeEnvironment.getApplication();
		long sent = shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.htc.DemoFLO.DATARESTORESTART".equals(i.getAction())).count();
		assertEquals(1, sent);
	}

	@Test
	public void audioActions() throws Exception {
		File music = Environment.getExternalStoragePublicDirectory("Music");
		music.mkdirs();
		Files.write(new File(music, "a.mp3").toPath(), "x".getBytes());
		// ShadowMediaPlayer needs media info registered for each data source it is given. Both the
		// music file and the package clip get a 100 ms duration here.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
				org.robolectric.shadows.util.DataSource.toDataSource(new File(music, "a.mp3").getAbsolutePath()),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
		// This is the package file that play_audio names only as "logo.png".
		String clip = new File(h.activity.getFilesDir(), "packages/main/logo.png").getPath();
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(clip),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));

		run("[[\"play_music_shuffle\",\"Music\",[[\"setprefs\",\"+shuffled\",1]]]]");
		assertTrue(h.topScene().mp.isPlaying());
		// After 500 ms the shuffle callback has run.
		advance(500);
		assertEquals(1, var("+shuffled"));

		run("[[\"play_audio\",\"logo.png\",[[\"setprefs\",\"+played\",1]]]]");
		advance(1000);
		// The play_audio callback has not run after 1000 ms, but it has run by 3000 ms.
		assertNull(var("+played"));
		advance(2000);
		assertEquals(1, var("+played"));

		// stop_music in the same list clears the song list, and the shuffle callback never runs.
		run("[[\"play_music_shuffle\",\"Music\",[[\"setprefs\",\"+again\",1]]],[\"stop_music\"]]");
		assertNull(h.topScene().songs);
		advance(500);
		assertNull(var("+again"));

		// leaving the scene releases its player
		run("[[\"play_audio\",\"logo.png\"]]");
		// The player is kept before the push, because the scene's own field can no longer be
		// reached once "b" is on top.
		android.media.MediaPlayer player = h.topScene().mp;
		h.act("[[\"push\",\"b\"]]");
		assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void stackActionsPrefsFilesAndRebuild() throws Exception {
		// A name without "+" goes to the activity's preferences; a name with "+" goes to a stack
		// variable.
		run("[[\"setprefs\",\"k\",5],[\"setprefs\",\"+v\",\"s\"],[\"vibrate\",200]]");
		assertEquals(5, h.activity.getPreferences(Context.MODE_PRIVATE).getInt("k", 0));
		assertEquals("s", var("+v"));
		// setprefs with no value removes the key.
		run("[[\"setprefs\",\"k\"]]");
		assertFalse(h.activity.getPreferences(Context.MODE_PRIVATE).contains("k"));
		// Booleans and floats keep their types in the preferences.
		run("[[\"setprefs\",\"on\",true],[\"setprefs\",\"ratio\",1.5]]");
		assertTrue(h.activity.getPreferences(Context.MODE_PRIVATE).getBoolean("on", false));
		assertEquals(1.5f, h.activity.getPreferences(Context.MODE_PRIVATE).getFloat("ratio", 0), 0);
		assertEquals(200, shadowOf((android.os.Vibrator) h.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// The file actions take absolute paths, so they work in a temporary folder.
		File dir = Files.createTempDirectory("acts").toFile();
		String d = dir.getPath();
		Files.write(new File(dir, "f.txt").toPath(), "data".getBytes());
		// mkdir takes several paths. The test expects "f.txt" copied into "a/b", and copying "a"
		// into "c" to leave "c/f.txt".
		run("[[\"mkdir\",\"" + d + "/a/b\",\"" + d + "/c\"],[\"cp\",\"" + d + "/f.txt\",\"" + d + "/a/b\"],[\"cp\",\"" + d + "/a\",\"" + d + "/c\"]]");
		assertEquals("data", new String(Files.readAllBytes(new File(dir, "a/b/f.txt").toPath())));
		assertTrue(new File(dir, "c/f.txt").isFile());
		// rmdir is expected to empty "c" but leave the folder in place.
		run("[[\"rm\",\"" + d + "/f.txt\"],[\"rmdir\",\"" + d + "/c\"]]");
		assertFalse(new File(dir, "f.txt").exists());
		assertEquals(0, new File(dir, "c").list().length);

		run("[[\"rearm_watchdog\"]]");
		// The watchdog alarm should be about 300000 ms ahead, within 5000 ms.
		assertTrue(Math.abs(nextAlarmIn() - 300000) < 5000);

		// Child 0 of the stack is not a scene, since topScene stops before index 0, so childCount
		// minus 1 counts the scenes. After a push and a rebuild, one scene is left and it is home.
		h.act("[[\"push\",\"b\"],[\"rebuild\"]]");
		assertEquals(1, h.stack().getChildCount() - 1);
		assertEquals("t|go|sw|in|", h.shown());
	}

	@Test
	public void configActionsEvaluateAndWifi() throws Exception {
		int before = h.server.requests().size();
		// With these arguments the action is expected to fetch the main package's manifest again
		// and bring the stack back to home alone.
		h.act("[[\"push\",\"b\"],[\"evaluate_config\",false,true]]");
		AppHarness.waitFor(() -> h.stack().getChildCount() == 2, 10000);
		assertTrue(h.server.requests().subList(before, h.server.requests().size()).contains("GET /packages/main/manifest.json"));
		assertEquals("t|go|sw|in|", h.shown());

		WifiManager wm = (WifiManager) h.activity.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration net = new WifiConfiguration();
		net.SSID = "office";
		int id = wm.addNetwork(net);
		// The pattern "off.*" matches the SSID "office", and true also turns wifi on.
		run("[[\"wifi_connect\",\"off.*\",true]]");
		assertEquals(id, (int) shadowOf(wm).getLastEnabledNetwork().first);
		assertTrue(wm.isWifiEnabled());
		run("[[\"wifi_disconnect\"]]");
		assertFalse(wm.isWifiEnabled());
	}

	@Test
	public void contentActionsLogStartActivityAndCharm() throws Exception {
		// The log session is uploaded once it is closed. The vars object is evaluated, so
		// ["+",1,2] is logged as 3.
		run("[[\"log\",\"hello\"],[\"log_with_vars\",\"sum\",{\"a\":[\"+\",1,2]}],[\"closeLogSession\"]]");
		String json = h.posted("/log/json");
		assertTrue(json, json.contains("\"name\":\"hello\"") && json.contains("\"a\":3"));

		// The intent fields map as follows: name to action, data_uri to data, and keys with values
		// paired by index as extras. return_intent is passed on as a string extra, and
		// explore_idle_timeout becomes the idle restart delay.
		run("[[\"startActivity\",{\"name\":\"android.intent.action.VIEW\",\"data_uri\":\"http://x/y\",\"explore_idle_timeout\":7000,"
				+ "\"extras\":{\"keys\":[\"k\"],\"values\":[\"v\"]},\"return_intent\":{}},[[\"setprefs\",\"+started\",1]]]]");
		Intent started = shadowOf(h.activity).getNextStartedActivity();
		assertEquals("android.intent.action.VIEW", started.getAction());
		assertEquals("http://x/y", started.getDataString());
		assertEquals("v", started.getStringExtra("k"));
		assertNotNull(started.getStringExtra("return_intent"));
		assertEquals(7000, DemoActivity.mOverrideIdleRestartDelay);
		assertEquals(1, var("+started"));
		// The second list is null. A package that cannot be started runs the third list instead.
		run("[[\"startActivity\",{\"packageName\":\"no.such.app\"},null,[[\"setprefs\",\"+failed\",1]]]]");
		assertEquals(1, var("+failed"));

		run("[[\"htcCharm\",true]]");
		NotificationManager nm = (NotificationManager) h.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 1 carries charm_mode 6 while the charm is on, and turning it off cancels
		// that notification.
		assertEquals(6, shadowOf(nm).getNotification(1).extras.getInt("charm_mode"));
		run("[[\"htcCharm\",false]]");
		assertNull(shadowOf(nm).getNotification(1));

		run("[[\"debug\",\"note\"]]");
		assertEquals("DEBUG: note", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setvarSpecialReadsDeviceState() throws Exception {
		// These values are seeded so the getprefs and getvar cases below have something to read.
		run("[[\"setprefs\",\"+p\",4],[\"setprefs\",\"pk\",9],[\"setvar\",\"n\",12]]");
		// Each name is spliced into the action string, so the quote-comma-quote adds an argument.
		// For example, "getprefs\",\"+p" gives ["setvar_special","st","getprefs","+p"].
		String[][] cases = {
			{ "time_utc_hours", "" + Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) },
			{ "location_acquired", "0" },
			{ "osver", android.os.Build.VERSION.RELEASE },
			{ "getprefs\",\"+p", "4" },
			{ "getprefs\",\"pk", "9" },
			{ "getvar\",\"n", "12" },
			{ "package_ready\",\"main", "1" },
			{ "package_ready\",\"none", "0" },
			{ "package.installed\",\"com.quatedor.devicealive", "1" },
			{ "package.installed\",\"no.such.app", "0" },
			{ "volume.music", "0" },
		};
		for (String[] c : cases) {
			run("[[\"setvar_special\",\"st\",\"" + c[0] + "\"]]");
			// The case name is the failure message, so a failing case names itself.
			assertEquals(c[0], c[1], objVar("st").toString());
		}
		// with no previous app the var has no value, and the next action still runs
		run("[[\"setvar_special\",\"st\",\"previous_app.package_name\"],[\"setprefs\",\"+after\",1]]");
		assertEquals(1, var("+after"));
		ActivityManager.RecentTaskInfo other = new ActivityManager.RecentTaskInfo();
		other.baseIntent = new Intent().setClassName("com.other", "com.other.Main");
		// Robolectric's recent tasks stand for the previous app. The expected component form is
		// package/class.
		shadowOf((ActivityManager) h.activity.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(java.util.Arrays.asList(other));
		run("[[\"setvar_special\",\"st\",\"previous_app.component_name\"]]");
		assertEquals("com.other/com.other.Main", objVar("st"));
		// In expressions the same special value is written with "/" in place of ".".
		assertEquals("com.other/com.other.Main", h.topScene().eval(new JSONArray("[\"previous_app/component_name\"]")));
		run("[[\"setvar_special\",\"st\",\"display_size\"]]");
		assertTrue(objVar("st").toString().matches("\\d+x\\d+"));
		// Only the last value, location_enabled, is checked, because the local hour can be
		// anything.
		run("[[\"setvar_special\",\"st\",\"time_local_hours\"],[\"setvar_special\",\"st\",\"location_enabled\"]]");
		assertTrue(objVar("st").toString().matches("[01]"));
	}

	@Test
	public void restartExitAndPlatformActions() throws Exception {
		// restartSoon schedules an alarm about 1000 ms ahead.
		run("[[\"restartSoon\",1000]]");
		assertTrue(Math.abs(nextAlarmIn() - 1000) < 500);
		// exit schedules an alarm 20000 ms ahead and ends the list, so the setprefs after it never
		// runs.
		run("[[\"exit\",20000],[\"setprefs\",\"+after\",1]]");
		assertTrue(Math.abs(nextAlarmIn() - 20000) < 500);
		assertNull(var("+after"));

		// host calls that Robolectric only records: each list runs on to its last action
		run("[[\"setVolume\",4],[\"killBackgroundApp\",\"com.other\"],[\"moto_clearHome\"],"
				+ "[\"set_nfc_ndef_message\",\"hi\",null,[[\"setprefs\",\"+nonfc\",1]]],[\"setprefs\",\"+ran\",1]]");
		assertEquals(1, var("+ran"));
		assertEquals(1, var("+nonfc"));
		run("[[\"reboot\",\"why\"]]");
		// Robolectric's PowerManager records the reboot reason instead of rebooting.
		assertTrue(shadowOf((android.os.PowerManager) h.activity.getSystemService(Context.POWER_SERVICE)).getRebootReasons().contains("why"));

		run("[[\"finish\"]]");
		assertTrue(h.activity.isFinishing());
	}

	@Test
	public void stringActionsOfButtons() throws Exception {
		// Clicking each button runs its string action. The shown texts tell which scene is on top.
		h.topScene().getObject("go").getView().performClick();
		assertEquals("back|re|fin|", h.shown());
		h.topScene().getObject("back").getView().performClick();
		assertEquals("t|go|sw|in|", h.shown());
		h.topScene().getObject("sw").getView().performClick();
		// swap is expected to leave a single scene, "b", where push would have stacked it on home.
		assertEquals(1, h.stack().getChildCount() - 1);
		h.topScene().getObject("re").getView().performClick();
		assertEquals("t|go|sw|in|", h.shown());
		h.topScene().getObject("in").getView().performClick();
		assertEquals("com.x.OPEN", shadowOf(h.activity).getNextStartedActivity().getAction());
		h.act("[[\"push\",\"b\"]]");
		h.topScene().getObject("fin").getView().performClick();
		assertTrue(h.activity.isFinishing());
	}
}
