/*
 * Robolectric tests of scene navigation on the activity's scene stack. SCENES defines three scenes
 * whose onevent handlers set stack variables. Each test runs action lists through the harness,
 * then checks the shown labels, the number of scenes and which variables were set. var reads those
 * variables; scenes counts stack children minus one, because one child is not a scene. Covered are
 * push and pop with their suspend and return events, the dot-prefixed forms, swap and replace with
 * and without seamless transitions, the back key, the options menu and orientation events.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.Menu;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
	AppHarness h;

	/**
	 * home reacts to return, suspend and orientation_changed_2
	 * (Configuration.ORIENTATION_LANDSCAPE is 2), and offers a menu item that pushes b. b handles
	 * back itself, and c logs "in" on entering and "out" on leaving.
	 */
	static final String SCENES = "{"
			+ "\"home\":{\"objects\":[{\"type\":\"text\",\"label\":\"home\"}],"
			+ "  \"onevent\":{\"return\":[[\"setprefs\",\"+returned\",1]],\"suspend\":[[\"setprefs\",\"+suspended\",1]],"
			+ "    \"orientation_changed_2\":[[\"setprefs\",\"+land\",1]]},"
			+ "  \"options_menu\":[{\"title\":\"Go\",\"action\":[[\"push\",\"b\"]]}]},"
			+ "\"b\":{\"objects\":[{\"type\":\"text\",\"label\":\"b\"}],\"onevent\":{\"back\":[[\"setprefs\",\"+back\",1]]}},"
			+ "\"c\":{\"logname\":[\"in\",\"out\"],\"objects\":[{\"type\":\"text\",\"label\":\"c\"}]}}";

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		h.startWith(SCENES);
	}

	@After
	public void tearDown() { h.stop(); }

	Object var(String name) {
		return h.stack()._stackVars.get(name);
	}

	int scenes() {
		// One stack child is not a scene, so a stack holding only home gives 1.
		return h.stack().getChildCount() - 1;
	}

	@Test
	public void pushSuspendsAndPopReturns() throws Exception {
		h.act("[[\"push\",\"c\"]]");
		assertEquals("c|", h.shown());
		assertEquals(1, var("+suspended"));
		assertEquals(2, scenes());
		h.act("[[\"pop\"]]");
		assertEquals("home|", h.shown());
		assertEquals(1, var("+returned"));
		assertEquals(1, scenes());
		// c's enter and leave events, once each, after the start's downloads
		Logger.inst.close();
		JSONArray events = h.loggedEvents();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < events.length(); i++) names.append(events.getJSONObject(i).getString("name")).append("|");
		assertTrue(names.toString(), names.toString().endsWith("download_complete|in|out|"));
		// popping the last scene ends the activity
		h.act("[[\"pop\"]]");
		assertTrue(h.activity.isFinishing());
	}

	@Test
	public void dotPushAndDotPopLeaveTheTopAlone() throws Exception {
		Scene home = h.topScene();
		h.act("[[\".push\",\"c\"]]");
		assertEquals(2, scenes());
		// The scene below stays active after .push.
		assertTrue(home.isActive());
		h.act("[[\".pop\"]]");
		assertEquals(1, scenes());
	}

	@Test
	public void swapAndReplaceRemoveScenesAtOnceOrSeamlessly() throws Exception {
		// swap puts c in b's place, so the count stays at two; replace then leaves b as the only
		// scene.
		h.act("[[\"push\",\"b\"],[\"swap\",\"c\"]]");
		assertEquals("c|", h.shown());
		assertEquals(2, scenes());
		h.act("[[\"replace\",\"b\"]]");
		assertEquals("b|", h.shown());
		assertEquals(1, scenes());

		// With seamless_transition the old scene stays beside the new one until the transition
		// ends, so the count is first 2 and then falls to 1 within two seconds.
		h.act("[[\"swap\",\"c\",{\"seamless_transition\":true}]]");
		assertEquals(2, scenes());
		AppHarness.waitFor(() -> scenes() == 1, 2000);
		h.act("[[\"push\",\"b\"],[\"replace\",\"home\",{\"seamless_transition\":true}]]");
		AppHarness.waitFor(() -> scenes() == 1, 2000);
		assertEquals("home|", h.shown());

		// drain removes every scene, leaving only the child that is not a scene.
		h.stack().drain();
		assertEquals(0, scenes());
	}

	@Test
	public void backKeyRunsTheSceneBackActionsElsePops() throws Exception {
		h.act("[[\"push\",\"b\"]]");
		// b defines a back handler, so back runs it and b stays shown; c has none, so back pops c
		// and b is shown again.
		h.activity.onBackPressed();
		assertEquals(1, var("+back"));
		assertEquals("b|", h.shown());
		h.act("[[\"push\",\"c\"]]");
		h.activity.onBackPressed();
		assertEquals("b|", h.shown());
	}

	@Test
	public void optionsMenuAndOrientationEvents() throws Exception {
		Menu menu = new RoboMenu(h.activity);
		h.activity.onPrepareOptionsMenu(menu);
		assertEquals("Go", menu.getItem(0).getTitle().toString());
		Configuration land = new Configuration(h.activity.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Turning to landscape fires home's orientation_changed_2 handler.
		h.activity.onConfigurationChanged(land);
		assertEquals(1, var("+land"));
		h.activity.onOptionsItemSelected(menu.getItem(0));
		AppHarness.idle();
		assertEquals("b|", h.shown());
		// Selecting the menu item pushes b, so home is not brought back: +returned stays unset and
		// the activity keeps running.
		assertNull(var("+returned"));
		assertFalse(h.activity.isFinishing());
	}
}
