/*
 * Checks the JSON expression evaluator: operators, comparisons, logic, arithmetic and string
 * joining, then the lookups it answers from the scene, the clock, the location, the device and
 * shared preferences. Each expression is a JSON array whose first element names the operation.
 * When the evaluator does not know a name, it hands the whole request to the scope given at
 * construction: a recording lambda in the first test, the top scene in the second.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.quatedor.util.SystemConfig;
import com.welvatro.lib.Eval;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EvalTest
{
	static Object eval(Eval e, String expr) throws Exception {
		return e.eval(new JSONArray(expr));
	}

	@Test
	public void operatorsComparisonsAndLogic() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		StringBuilder asked = new StringBuilder();
		// The lambda scope records the first element of each request it is asked for and always
		// answers 7. The recording shows which unknown names reached the scope.
		Eval e = new Eval(req -> { asked.append(req.optString(0)); return 7; }, a);
		// Each pair holds an expression and the text form of its result. "==" is true for 1 and
		// "1" but false for 1.0 and "1". Two strings compare as text, so "2" < "10" is false,
		// while a number against a numeric string compares as numbers. "/" on integers truncates
		// (7/2 = 3), "^" is bitwise xor (6^3 = 5), and "&" truncates first (5 & 3 = 1). "join"
		// puts the separator after every item, giving "a-2-".
		String[][] cases = {
			{ "[\"exec\",[\"x\"],[\"y\"]]", "true" }, { "[\"true\"]", "true" }, { "[\"false\"]", "false" },
			{ "[\"==\",1,\"1\"]", "true" }, { "[\"==\",1.0,\"1\"]", "false" }, { "[\"!==\",\"a\",\"b\"]", "true" },
			{ "[\"<\",2,10]", "true" }, { "[\"<\",\"2\",\"10\"]", "false" }, { "[\"<=\",[\"+\",1,1],\"2\"]", "true" },
			{ "[\"<\",\"10\",17]", "true" }, { "[\">\",17,\"10\"]", "true" }, { "[\">\",2.5,\"2\"]", "true" },
			{ "[\">\",2.5,2]", "true" }, { "[\">=\",1,2]", "false" },
			{ "[\"not\",\"\"]", "true" }, { "[\"!\",0.5]", "true" }, { "[\"and\",1,\"a\",[\"true\"]]", "true" },
			{ "[\"&&\",1,0]", "false" }, { "[\"or\",0,\"\",[\"false\"]]", "false" }, { "[\"||\",0,\"a\"]", "true" },
			{ "[\"xor\",1,1,1]", "true" }, { "[\"xor\",1,1]", "false" },
			{ "[\"+\",1,\"2\"]", "3" }, { "[\"-\",1.5,1]", "0.5" }, { "[\"*\",\"3\",\"4\"]", "12" }, { "[\"/\",7,2]", "3" },
			{ "[\"%\",7,3]", "1" }, { "[\"^\",6,3]", "5" }, { "[\"&\",5.7,3.2]", "1" }, { "[\"|\",4,1]", "5" },
			{ "[\"int\",\"42\"]", "42" }, { "[\"int\",2.9]", "2" }, { "[\"int\",[\"true\"]]", "0" },
			{ "[\"join\",\"-\",\"a\",[\"+\",1,1]]", "a-2-" }, { "[\"join\",\"\",\"a\",\"b\"]", "ab" },
			{ "[\"build/product\"]", "robolectric" }, { "[\"scoped\"]", "7" },
		};
		for (String[] c : cases) {
			assertEquals(c[0], c[1], String.valueOf(eval(e, c[0])));
		}
		// "exec" evaluated ["x"] and then ["y"], and ["scoped"] fell through to the scope, so the
		// record reads "xyscoped".
		assertEquals("xyscoped", asked.toString());
		// "and" and "or" stop at the answer, "exec" and "xor" run everything
		asked.setLength(0);
		eval(e, "[\"and\",0,[\"a\"]]");
		eval(e, "[\"or\",1,[\"b\"]]");
		assertEquals("", asked.toString());
		assertNull(eval(e, "[\"build/nothing\"]"));
		// A comparison between a non-numeric string and a number yields null rather than a
		// boolean.
		assertNull(eval(e, "[\"<\",\"abc\",1]"));
		assertTrue((Boolean) eval(e, "[\"toast\",\"hello\"]"));
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scopesOfSceneStackAndDevice() throws Exception {
		AppHarness h = new AppHarness();
		try {
			h.startWith("{\"home\":{\"objects\":[{\"type\":\"props\",\"id\":\"p\",\"default\":5}]}}");
			Eval e = new Eval(h.topScene(), h.activity);
			// The value of a props object is its default, returned as the string "5".
			assertEquals("5", eval(e, "[\"obj_value\",\"p\",\"\"]"));
			assertNull(eval(e, "[\"previous_app/package_name\"]"));
			long now = System.currentTimeMillis() / 1000;
			// Epoch seconds come back as a Long and are compared with a 5-second margin, since the
			// clock moves between the two reads.
			assertTrue(Math.abs((Long) eval(e, "[\"time/epoch/sec\"]") - now) < 5);
			assertEquals(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), eval(e, "[\"time/utc/hours\"]"));
			assertTrue(eval(e, "[\"time/local/minutes\"]") instanceof Integer);
			// "location/acquired" is 0 and "location/lat" null until SystemConfig.location is set.
			// After that they give 1 and the stored latitude.
			assertEquals(0, eval(e, "[\"location/acquired\"]"));
			assertNull(eval(e, "[\"location/lat\"]"));
			Location l = new Location("gps");
			l.setLatitude(40.7);
			l.setLongitude(-74.0);
			SystemConfig.location = l;
			assertEquals(1, eval(e, "[\"location/acquired\"]"));
			assertEquals(40.7, eval(e, "[\"location/lat\"]"));
			// At longitude -74.0 the guess is the fixed offset GMT-05.
			assertEquals(TimeZone.getTimeZone("GMT-05"), MiscHelper.guessLocalTimeZone());
			assertNull(eval(e, "[\"device/id\"]"));

			h.act("[[\"setprefs\",\"k\",\"v\"]]");
			h.activity.getSharedPreferences("grp", Context.MODE_PRIVATE).edit().putInt("n", 3).commit();
			// The setprefs name "k", without "+", ends up where the empty group reads it. A named
			// group reads the shared preferences file of that name, and a missing key there yields
			// the empty string.
			assertEquals("v", eval(e, "[\"prefs\",\"\",\"k\"]"));
			assertEquals(3, eval(e, "[\"prefs\",\"grp\",\"n\"]"));
			assertEquals("", eval(e, "[\"prefs\",\"grp\",\"none\"]"));
			assertNull(eval(e, "[\"unknown\"]"));
		} finally {
			h.stop();
		}
	}
}
