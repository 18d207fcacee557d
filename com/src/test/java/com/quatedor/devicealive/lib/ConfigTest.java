/*
 * Robolectric tests of Config covering the first fetch over HTTPS, saving the config with its
 * etag, reload throttling, a 304 on a later start, clearing the etag, an override file, the cached
 * copy when the server is down, the retry dialog and the getters' fallbacks. Each test uses a
 * plain Activity with SystemConfig and Persistence set up against it, and counts listener calls in
 * updates.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quatedor.util.Persistence;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest
{
	AppHarness h;
	Activity a;
	AtomicInteger updates = new AtomicInteger();
	String configGet = "GET /" + AppHarness.CONFIG_PATH;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		a = Robolectric.buildActivity(Activity.class).setup().get();
		com.quatedor.util.SystemConfig.init(a);
		Persistence.init(a);
	}

	@After
	public void tearDown() {
		try {
			// exit is expected to throw IllegalStateException when the config thread has already
			// gone, as after the restart click.
			Config.exit();
		} catch (IllegalStateException threadGone) {
		}
		h.stop();
	}

	void init() {
		Config.init(a, () -> updates.incrementAndGet());
	}

	void waitForRequests(int n) {
		AppHarness.waitFor(() -> h.server.requests().size() >= n, 10000);
	}

	@Test
	public void fetchSavesConfigWithEtagThenThrottlesAndAnswers304() throws Exception {
		init();
		AppHarness.waitFor(() -> updates.get() == 1, 10000);
		assertEquals("main", Config.getString("default_package"));
		assertTrue(Config.isReady());
		File saved = new File(a.getFilesDir(), "config.json");
		assertEquals("main", new JSONObject(new String(Files.readAllBytes(saved.toPath()))).getString("default_package"));
		assertNotNull(Persistence.getETag(Config.getUrl()));
		// fetched over HTTPS, from the stub server's TLS port
		assertTrue(Config.getUrl().startsWith("https://cfg-server.example/"));

		// reloaded too recently: no request
		Config.reloadConfig();
		// The sleep gives a stray request time to reach the server before the count is checked.
		Thread.sleep(300);
		assertEquals(1, h.server.requests().size());

		// a new start reads the cache and is answered 304: the listener runs once, for the cache
		Config.exit();
		// Resetting the statics makes Config start as in a new process. The statics include
		// Persistence's database, so Persistence is set up again.
		AppHarness.resetStatics();
		Persistence.init(a);
		updates.set(0);
		init();
		waitForRequests(2);
		Thread.sleep(300);
		AppHarness.idle();
		// The second request is answered 304, so the only listener call is the one for the cached
		// file.
		assertEquals(1, updates.get());
		assertEquals("main", Config.getString("default_package"));
	}

	@Test
	public void clearETagForcesAFullFetch() throws Exception {
		init();
		AppHarness.waitFor(() -> updates.get() == 1, 10000);
		Config.clearETag();
		// The etag is cleared by storing "_" in its place.
		assertEquals("_", Persistence.getETag(Config.getUrl()));
		Config.exit();
		set("_configLastRefresh", -1L);
		set("_configReady", false);
		// Clearing the refresh time and the ready flag lets init fetch again. Because updates is
		// not reset, reaching 3 means two more listener calls after the first.
		init();
		AppHarness.waitFor(() -> updates.get() == 3, 10000);
	}

	@Test
	public void otherStatusLeavesNoConfigAndNoDialog() throws Exception {
		// With no config file to serve, the server answers with a status other than 200.
		new File(h.root, AppHarness.CONFIG_PATH).delete();
		init();
		waitForRequests(1);
		Thread.sleep(300);
		AppHarness.idle();
		assertEquals(0, updates.get());
		assertFalse(Config.isReady());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void overrideFileIsUsedWithoutPolling() throws Exception {
		File override = new File("/mnt/sdcard/cm/config.json");
		override.getParentFile().mkdirs();
		try {
			Files.write(override.toPath(), "{\"default_package\":\"local\"}".getBytes());
			init();
			AppHarness.waitFor(() -> updates.get() == 1, 10000);
			assertEquals("local", Config.getString("default_package"));
			Thread.sleep(300);
			assertTrue(h.server.requests().isEmpty());
		} finally {
			// Deleting the file in finally keeps the override out of later tests, which share the
			// path.
			override.delete();
		}
	}

	@Test
	public void cachedConfigIsUsedWhenTheServerIsDown() throws Exception {
		// A cached copy is written before init, so Config has something to load when the server is
		// stopped.
		Files.write(new File(a.getFilesDir(), "config.json").toPath(), "{\"default_package\":\"cached\"}".getBytes());
		h.server.stop();
		init();
		AppHarness.waitFor(() -> updates.get() == 1, 10000);
		assertEquals("cached", Config.getString("default_package"));
		Thread.sleep(500);
		AppHarness.idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void noConfigAndNoAnswerShowsTryAgainWhichRestarts() throws Exception {
		h.server.stop();
		init();
		// The test waits until the dialog exists and its positive button is in place.
		AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null, 15000);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Config.R.network_error_message, shadowOf(dlg).getMessage().toString());
		// the dialog lives on the config thread, which takes the click, schedules the restart and
		// exits
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		AppHarness.waitFor(() -> shadowOf(am).peekNextScheduledAlarm() != null, 5000);
	}

	@Test
	public void gettersFallBackToDefaults() throws Exception {
		set("_config", new JSONObject("{\"n\":7,\"b\":true,\"o\":{},\"a\":[1],\"debug\":true}"));
		set("_campaign", new JSONObject("{\"n\":8}"));
		// Here "n" reads 8 from _campaign, not 7 from _config. The other keys exist only in
		// _config, and the asserts still find them.
		assertEquals(8, Config.getInt("n"));
		assertEquals(8L, Config.getLong("n"));
		assertEquals(5, Config.getInt("missing", 5));
		assertTrue(Config.getBoolean("b"));
		assertNotNull(Config.getObject("o"));
		assertEquals(1, Config.getArray("a").length());
		assertNull(Config.getString("missing"));
		assertTrue(Config.isDebugMode());
	}

	/**
	 * Writes Config's private statics through reflection.
	 */
	static void set(String field, Object value) {
		AppHarness.set(Config.class, field, value);
	}
}
