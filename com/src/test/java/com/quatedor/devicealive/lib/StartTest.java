/*
 * Starts the demo app through AppHarness under Robolectric and checks three things: the first
 * scene of the synced package shows, its logo is stored under the files folder, and the log holds
 * a download_complete event for each file written.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	AppHarness h;

	@Before
	public void setUp() throws Exception { h = new AppHarness(); }

	@After
	public void tearDown() { h.stop(); }

	@Test
	public void startShowsFirstSceneOfSyncedPackage() throws Exception {
		DemoActivity a = h.start();
		assertEquals("com.quatedor.devicealive", a.getPackageName());
		assertEquals("Welcome|Next|", AppHarness.texts(h.topScene()));
		assertTrue(new java.io.File(a.getFilesDir(), "packages/main/logo.png").isFile());

		// each file written is logged as download_complete, naming the file
		Logger.inst.close();
		// A TreeSet sorts the names and drops repeats, so the expected list holds whatever the
		// download order or the number of events per file.
		java.util.Set<String> files = new java.util.TreeSet<String>();
		org.json.JSONArray events = h.loggedEvents();
		for (int i = 0; i < events.length(); i++) {
			if (events.getJSONObject(i).getString("name").equals("download_complete")) files.add(events.getJSONObject(i).getString("file"));
		}
		assertEquals("[config.json, logo.png, scenes.json]", files.toString());
	}
}
