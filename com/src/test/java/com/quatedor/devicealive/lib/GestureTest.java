/*
 * Checks that scene and object gesture settings run their actions: touches and flings on the
 * scene, a near reading from the proximity sensor, stylus hover with button changes, and a system
 * UI visibility change on an object marked to act when navigation is revealed. The helpers build
 * an action list that sets a "+"-named stack variable to 1, and the tests read that variable back
 * to see which handler ran.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class GestureTest
{
	AppHarness h;

	@Before
	public void setUp() throws Exception { h = new AppHarness(); }

	@After
	public void tearDown() { h.stop(); }

	Object var(String name) {
		return h.stack()._stackVars.get(name);
	}

	/**
	 * Builds a one-step setprefs action. A "+"-prefixed name lands in the stack variables that
	 * var() reads.
	 */
	static String set(String name) {
		return "[[\"setprefs\",\"" + name + "\",1]]";
	}

	/**
	 * Builds a one-pointer stylus event from a stylus source with the given button state, so hover
	 * handling can tell a pressed stylus button from none.
	 */
	static MotionEvent event(int action, int buttons) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		props[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, 1, props, coords, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
	}

	@Test
	public void touchesAndSwipesRunTheirActions() throws Exception {
		h.startWith("{\"home\":{\"ongesture\":{\"ontouch\":" + set("+touch") + ",\"swipe_left\":" + set("+left")
				+ ",\"swipe_down\":" + set("+down") + ",\"swipe\":" + set("+swipe") + "},"
				+ "\"objects\":[{\"type\":\"text\",\"id\":\"t\",\"label\":\"t\"}]}}");
		Scene s = h.topScene();
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		// A touch on a child view still reaches the scene's "ontouch" handler.
		s.getObject("t").getView().dispatchTouchEvent(down);
		assertEquals(1, var("+touch"));
		// Velocity -1500 x and 300 y is mostly leftward, so only "swipe_left" runs and "+down"
		// stays unset.
		s.onFling(down, down, -1500, 300);
		assertEquals(1, var("+left"));
		assertNull(var("+down"));
		// Velocity 100 x and 2000 y is mostly downward, so "swipe_down" runs.
		s.onFling(down, down, 100, 2000);
		assertEquals(1, var("+down"));
		// The diagonal fling sets "+swipe", so the generic "swipe" handler takes it.
		s.onFling(down, down, 500, 500);
		assertEquals(1, var("+swipe"));
	}

	@Test
	public void nearProximityReadingRunsTheSceneActions() throws Exception {
		SensorManager sm = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// The sensor's maximum range is 5, which matters for the readings sent below.
		shadowOf(proximity).setMaximumRange(5);
		shadowOf(sm).addSensor(proximity);
		h.startWith("{\"home\":{\"ongesture\":{\"proximity\":" + set("+near") + "}}}");

		// A reading of 5, the full range, counts as far and runs nothing.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5 }).build());
		assertNull(var("+near"));
		// A reading of 0 counts as near. Its actions are posted, so the looper is idled before the
		// check.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0 }).build());
		AppHarness.idle();
		assertEquals(1, var("+near"));
	}

	@Test
	public void penHoverAndRevealedNavigationRunObjectActions() throws Exception {
		h.startWith("{\"home\":{\"objects\":[{\"type\":\"text\",\"id\":\"t\",\"label\":\"t\",\"onhover\":{\"start\":" + set("+start")
				+ ",\"stop\":" + set("+stop") + ",\"button_down\":" + set("+bdown") + ",\"button_up\":" + set("+bup") + "}},"
				+ "{\"type\":\"text\",\"id\":\"nav\",\"label\":\"n\",\"trigger_on_reveal_navigation\":true,\"action\":" + set("+nav") + "}]}}");
		View t = h.topScene().getObject("t").getView();
		// Entering hover runs "start". A move with the stylus primary button held runs
		// "button_down", a move with no button runs "button_up", and leaving runs "stop".
		t.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_ENTER, 0));
		assertEquals(1, var("+start"));
		t.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.BUTTON_STYLUS_PRIMARY));
		assertEquals(1, var("+bdown"));
		t.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, 0));
		assertEquals(1, var("+bup"));
		t.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_EXIT, 0));
		assertEquals(1, var("+stop"));

		View nav = h.topScene().getObject("nav").getView();
		// Visibility flags of 0 mean the system bars are shown, so an object with
		// trigger_on_reveal_navigation runs its own action.
		nav.dispatchSystemUiVisibilityChanged(0);
		assertEquals(1, var("+nav"));
	}
}
