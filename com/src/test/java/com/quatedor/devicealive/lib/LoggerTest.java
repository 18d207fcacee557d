/*
 * Robolectric tests of the logging pipeline. Each test starts the app through AppHarness and feeds
 * events, debug entries and battery broadcasts to the Logger singleton. It then calls close() so
 * the queued data is posted to the harness's stub server, and inspects the request bodies that
 * server received. A second test shows that actions in a server reply are run, and that bodies the
 * server never answers remain in Logger.pendingWriteLogs. The last test works on Persistence2's
 * usage and debug queues directly, without the network.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.quatedor.stubs.StubServer;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest
{
	AppHarness h;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		h.start();
	}

	@After
	public void tearDown() { h.stop(); }

	@Test
	public void closeUploadsKeyValueJsonWithBatteryAndDebug() throws Exception {
		// The battery level is broadcast and the looper idled before close(), because the JSON
		// upload is expected to carry level 55 from this intent.
		h.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 55).putExtra(BatteryManager.EXTRA_SCALE, 100));
		AppHarness.idle();
		// Sets the stack variable +page to 3, so the placeholder {+page} in the next event name
		// expands to "page_3" in the kv body.
		h.act("[[\"setprefs\",\"+page\",3]]");
		Logger.inst.addEvent("page_{+page}");
		HashMap<String, Object> vars = new HashMap<String, Object>();
		vars.put("score", 9);
		Logger.inst.addEventWithVars("done", vars);
		Logger.inst.addDebug("a", "b");
		Logger.inst.close();

		// The kv body is form-encoded, so the vars map appears as the URL-encoded text of
		// HashMap.toString(): {score=9} becomes %7Bscore%3D9%7D.
		String kv = h.posted("/log/kv");
		assertTrue(kv, kv.contains("_data=page_3&") && kv.contains("lib_version=1011") && kv.contains("cpkg=main")
				&& kv.contains("appid=com.quatedor.devicealive") && kv.contains("_vars=%7Bscore%3D9%7D"));
		JSONObject json = new JSONArray(h.posted("/log/json")).getJSONObject(0);
		assertEquals(55, json.getJSONObject("battery").getInt("level"));
		JSONArray events = json.getJSONArray("events");
		// The vars given to addEventWithVars show up as fields of the last event object in the
		// JSON upload.
		assertEquals(9, events.getJSONObject(events.length() - 1).getInt("score"));
		assertEquals("[\"a\",\"b\"]", new JSONArray(h.posted("/log/debug")).getJSONObject(0).getJSONArray("d").toString());
		// answered with 200: nothing stays pending
		AppHarness.waitFor(() -> Logger.pendingWriteLogs.isEmpty(), 5000);
	}

	@Test
	public void replyActionsRunAndFailedBodiesStayPending() throws Exception {
		// The stub answers the kv post with an action list. The reply is handled asynchronously,
		// so the test polls up to 10 seconds for its setprefs to set +fromServer.
		h.write("log/kv", "{\"action\":[[\"setprefs\",\"+fromServer\",1]]}");
		Logger.inst.close();
		AppHarness.waitFor(() -> Integer.valueOf(1).equals(h.stack()._stackVars.get("+fromServer")), 10000);

		// With the server stopped every post fails; the sleep and idle let the failed writes
		// settle before the pending list is checked.
		h.server.stop();
		Logger.inst.addEvent("offline");
		Logger.inst.close();
		Thread.sleep(500);
		AppHarness.idle();
		assertTrue(Logger.pendingWriteLogs.size() >= 2);
		assertTrue(Logger.pendingWriteLogs.stream().anyMatch(b -> b.contains("offline")));
	}

	@Test
	public void persistence2KeepsUsageAndDebugLogs() throws Exception {
		// The usage and debug queues are separate, so the single debug entry never appears in
		// usage reads.
		for (int i = 0; i < 3; i++) Persistence2.addUsageLog(new JSONObject().put("n", i));
		Persistence2.addDebugLog(new JSONObject().put("d", "x"));
		JSONArray two = Persistence2.getNextUsageLog(2);
		assertEquals(2, two.length());
		assertEquals(0, two.getJSONObject(0).getInt("n"));
		// Each stored entry gains an increasing _id, and a read returns the oldest entries first.
		assertTrue(two.getJSONObject(1).getInt("_id") > two.getJSONObject(0).getInt("_id"));
		// Reading does not remove entries: a limit of 10 still returns all three, and a limit of 0
		// returns one entry rather than none.
		assertEquals(3, Persistence2.getNextUsageLog(10).length());
		assertEquals(1, Persistence2.getNextUsageLog(0).length());
		assertEquals("x", Persistence2.getNextDebugLog(5).getJSONObject(0).getString("d"));
	}
}
