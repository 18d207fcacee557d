/*
 * Checks that scene objects declared in JSON become the matching Android views and that their
 * actions, states, timers, layout and links behave. Each test builds a home scene through the
 * harness, finds objects by id (a slash path such as "g/r0" for objects inside a group), then
 * drives the views directly or runs scene actions. Results are read back from the stack variables
 * that "+"-named setprefs actions write. The main looper stays paused, so the tests idle it or
 * move its clock forward before checking anything that is posted or delayed.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContentTest
{
	/**
	 * A new harness is made for each test and stopped after it, so no scene or variable carries
	 * over between tests.
	 */
	AppHarness h;

	@Before
	public void setUp() throws Exception { h = new AppHarness(); }

	@After
	public void tearDown() { h.stop(); }

	/**
	 * Wraps a JSON array of object definitions as the objects of the "home" scene and starts the
	 * app with that config.
	 */
	void home(String objects) throws Exception {
		h.startWith("{\"home\":{\"objects\":" + objects + "}}");
	}

	/**
	 * Ids resolve against the top scene, so nested objects need their group path, for example
	 * "g/r1".
	 */
	DAContent obj(String id) {
		return h.topScene().getObject(id);
	}

	View view(String id) {
		return obj(id).getView();
	}

	/**
	 * Returns null when the variable was never set, which the tests use to show that an action has
	 * not run yet.
	 */
	Object var(String name) {
		return h.stack()._stackVars.get(name);
	}

	/**
	 * Runs the actions on the top scene, then idles the looper so any work those actions post has
	 * finished before the next assertion.
	 */
	void scene(String actions) throws Exception {
		h.topScene().doAction(new JSONArray(actions));
		AppHarness.idle();
	}

	/**
	 * Moves the paused main looper clock forward by the given milliseconds, running delayed work
	 * that falls due, such as timers, transitions, animations and autoscroll.
	 */
	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void buttonsImagesAndRadioGroups() throws Exception {
		// One plain button with a click action, one image button with a pressed image, one image,
		// and a group whose two radio buttons share group "r" with default index 1.
		home("[{\"type\":\"button\",\"id\":\"b\",\"label\":\"Hi\",\"action\":[[\"setprefs\",\"+clicked\",1]]},"
				+ "{\"type\":\"button\",\"id\":\"ib\",\"img\":\"logo.png\",\"img_pressed\":\"logo.png\"},"
				+ "{\"type\":\"image\",\"id\":\"img\",\"file\":\"logo.png\"},"
				+ "{\"type\":\"group\",\"id\":\"g\",\"radio_groups\":{\"r\":{\"default\":1}},\"objects\":["
				+ "  {\"type\":\"button\",\"id\":\"r0\",\"radio_group\":\"r\",\"img\":\"logo.png\"},"
				+ "  {\"type\":\"button\",\"id\":\"r1\",\"radio_group\":\"r\",\"img\":\"logo.png\"}]}]");
		assertEquals("Hi", ((Button) view("b")).getText().toString());
		view("b").performClick();
		assertEquals(1, var("+clicked"));
		// Giving both "img" and "img_pressed" produces a state list drawable rather than a single
		// bitmap.
		assertTrue(((ImageButton) view("ib")).getDrawable() instanceof StateListDrawable);
		// The image is decoded at its own size, 64 pixels wide.
		assertEquals(64, ((BitmapDrawable) ((ImageView) view("img")).getDrawable()).getBitmap().getWidth());

		RadioButton r0 = (RadioButton) view("g/r0"), r1 = (RadioButton) view("g/r1");
		// Default 1 of radio group "r" checks the second button, r1, and leaves r0 unchecked.
		assertTrue(r1.isChecked() && !r0.isChecked());
		r0.performClick();
		assertTrue(r0.isChecked() && !r1.isChecked());
	}

	@Test
	public void entrySeekbarPropsTimerAndDialog() throws Exception {
		home("[{\"type\":\"text\",\"id\":\"t\",\"label\":\"x\"},"
				+ "{\"type\":\"entry\",\"id\":\"e\",\"hint\":\"name\"},"
				+ "{\"type\":\"seekbar\",\"id\":\"sb\",\"onchanged\":[[\"setprefs\",\"+moved\",1]]},"
				+ "{\"type\":\"props\",\"id\":\"p\",\"states\":[{\"t\":{\"invisible\":true}},{\"t\":{\"visible\":true}}]},"
				+ "{\"type\":\"props\",\"id\":\"ps\",\"states\":{\"on\":{\"t\":{\"alpha\":0.5}}}},"
				+ "{\"type\":\"timer\",\"id\":\"tm\",\"action\":[[\"setprefs\",\"+tick\",1]]},"
				+ "{\"type\":\"dialog\",\"id\":\"d\",\"title\":\"T\",\"message\":\"M\",\"buttons\":[{\"label\":\"OK\",\"action\":[[\"setprefs\",\"+ok\",1]]}]}]");
		EditText e = (EditText) view("e");
		assertEquals("name", e.getHint().toString());
		e.setText("bob");
		// For an entry object, obj_value returns the text typed into it, here "bob".
		assertEquals("bob", h.topScene().eval(new JSONArray("[\"obj_value\",\"e\",\"\"]")));

		SeekBar sb = (SeekBar) view("sb");
		// A change with fromUser false, as from code, does not run "onchanged"; only the user
		// change on the next call sets "+moved".
		shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 5, false);
		assertEquals(null, var("+moved"));
		shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 5, true);
		assertEquals(1, var("+moved"));

		// Setting a props object with a states array to an index applies that state, so 0 hides
		// "t" and 1 shows it again.
		scene("[[\"setvar\",\"p\",0]]");
		assertEquals(View.INVISIBLE, view("t").getVisibility());
		scene("[[\"setvar\",\"p\",1]]");
		assertEquals(View.VISIBLE, view("t").getVisibility());
		// With states given as an object, setVar picks a state by key, and "on" sets the alpha of
		// "t" to 0.5.
		obj("ps").setVar("on");
		assertEquals(0.5f, view("t").getAlpha(), 0.001);

		// A 100 ms delay fires only once that time has passed: nothing has happened at 50 ms, and
		// the tick has run by 150 ms.
		scene("[[\"setProps\",\"tm\",{\"delay\":100}]]");
		advance(50);
		assertEquals(null, var("+tick"));
		advance(100);
		assertEquals(1, var("+tick"));

		// Setting "visible" on the dialog object shows it, and its first button becomes the
		// positive button, whose action runs after idle.
		scene("[[\"setProps\",\"d\",{\"visible\":true}]]");
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertEquals(1, var("+ok"));
	}

	@Test
	public void groupsLayoutTransitionsAndProps() throws Exception {
		// Groups are built as a horizontal linear layout, an absolute layout by default, and a
		// fixed 100 by 100 scroll view with nine lines of text. Three texts test placement, and
		// one text carries a transition.
		home("[{\"type\":\"group\",\"id\":\"lin\",\"layout\":\"linear_horiz\",\"objects\":[{\"type\":\"text\",\"label\":\"a\"}]},"
				+ "{\"type\":\"group\",\"id\":\"abs\",\"objects\":[{\"type\":\"text\",\"label\":\"b\"}]},"
				+ "{\"type\":\"group\",\"id\":\"sc\",\"layout\":\"scroll\",\"w\":100,\"h\":100,\"onscrolldown\":[[\"setprefs\",\"+down\",1]],"
				+ "  \"onscrolltop\":[[\"setprefs\",\"+top\",1]],\"objects\":[{\"type\":\"text\",\"label\":\"1\\n2\\n3\\n4\\n5\\n6\\n7\\n8\\n9\"}]},"
				+ "{\"type\":\"text\",\"id\":\"lay\",\"label\":\"L\",\"x\":0.5,\"y\":100,\"w\":100,\"h\":50,\"align\":\"center\"},"
				+ "{\"type\":\"text\",\"id\":\"br\",\"label\":\"R\",\"x\":300,\"y\":400,\"w\":100,\"h\":50,\"align\":\"right bottom\"},"
				+ "{\"type\":\"text\",\"id\":\"tr\",\"label\":\"T\",\"transitions\":[{\"time\":100,\"visible\":false}]}]");
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) view("lin")).getOrientation());
		assertTrue(view("abs") instanceof AbsoluteLayout);
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view("lay").getLayoutParams();
		// An x below 1 (here 0.5) is taken as a fraction of the scene width, and "center"
		// alignment subtracts half the width, so x is width/2 - 100/2. Likewise y is 100 - 50/2 =
		// 75.
		assertEquals(h.topScene().getWidth() / 2 - 50, lp.x);
		assertEquals(75, lp.y);
		lp = (AbsoluteLayout.LayoutParams) view("br").getLayoutParams();
		// "right bottom" makes x and y the far corner: x is 300 - 100 = 200 and y is 400 - 50 =
		// 350.
		assertEquals(200, lp.x);
		assertEquals(350, lp.y);

		DAContent.MyScrollView sc = (DAContent.MyScrollView) view("sc");
		// The arguments are new x, new y, old x and old y. Moving y from 0 to 40 runs
		// "onscrolldown", and moving from 40 back to 0 runs "onscrolltop".
		sc.onScrollChanged(0, 40, 0, 0);
		assertEquals(1, var("+down"));
		sc.onScrollChanged(0, 0, 0, 40);
		assertEquals(1, var("+top"));
		// The transition at time 100 sets visible false, so by 150 ms the text is GONE. Visible
		// false gives GONE, while invisible true gives INVISIBLE.
		advance(150);
		assertEquals(View.GONE, view("tr").getVisibility());
		// A scroller position sets the scroll view's vertical offset directly.
		scene("[[\"setProps\",\"sc\",{\"scroller\":{\"position\":40}}]]");
		assertEquals(40, sc.getScrollY());

		scene("[[\"setProps\",\"lay\",{\"invisible\":true,\"scale\":2,\"alpha\":0.5,\"z-order\":\"front\","
				+ "\"relayout\":{\"x\":5,\"y\":6,\"w\":7,\"h\":8}}]]");
		View lay = view("lay");
		assertEquals(View.INVISIBLE, lay.getVisibility());
		assertEquals(2f, lay.getScaleX(), 0.001);
		assertEquals(0.5f, lay.getAlpha(), 0.001);
		// "z-order" "front" moves the view to the last child of the scene, which is drawn on top.
		assertEquals(lay, h.topScene().getChildAt(h.topScene().getChildCount() - 1));
		lp = (AbsoluteLayout.LayoutParams) lay.getLayoutParams();
		assertEquals(5, lp.x);
		assertEquals(8, lp.height);

		// The alpha animation runs from 0 to 1 over 100 ms. The 300 ms advance leaves it time to
		// end at full alpha.
		scene("[[\"setProps\",\"lay\",{\"visible\":true,\"animate\":{\"v1\":{\"type\":\"float\",\"prop\":\"alpha\",\"start\":0,\"end\":1,\"duration\":100}}}]]");
		advance(300);
		assertEquals(View.VISIBLE, lay.getVisibility());
		assertEquals(1f, lay.getAlpha(), 0.001);
		scene("[[\"setProps\",\"lay\",{\"visible\":false,\"pivot\":\"right bottom\"}]]");
		assertEquals(View.GONE, lay.getVisibility());
		// A "right bottom" pivot puts pivotX at the view's full width.
		assertEquals(lay.getWidth(), lay.getPivotX(), 0.001);
	}

	@Test
	public void buttonsInAGroupReachTheirSiblingsAndRunSingleStringActions() throws Exception {
		home("[{\"type\":\"group\",\"id\":\"g\",\"objects\":[{\"type\":\"text\",\"id\":\"m1\",\"label\":\"m\"},"
				+ "{\"type\":\"button\",\"id\":\"hide\",\"label\":\"hide\",\"action\":[[\"setProps\",\"m1\",{\"invisible\":true}]]},"
				+ "{\"type\":\"button\",\"id\":\"buzz\",\"label\":\"buzz\",\"action\":\"vibrate\"}]}]");
		// The action names only "m1", yet it hides "g/m1", because a button's actions resolve ids
		// against its own group.
		view("g/hide").performClick();
		assertEquals(View.INVISIBLE, view("g/m1").getVisibility());
		view("g/buzz").performClick();
		// An action given as a single string works like a one-step list, and "vibrate" vibrates
		// for 500 ms.
		assertEquals(500, shadowOf((Vibrator) h.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void videoLoopsEventsAndLinks() throws Exception {
		// Only the file's path matters to the video view, so any content will do.
		h.write("packages/main/clip.mp4", "not really a video");
		home("[{\"type\":\"video\",\"id\":\"v\",\"file\":\"clip.mp4\",\"loops\":[{\"start\":1000,\"end\":3000},{\"start\":5000,\"end\":6000}],"
				+ "  \"oncomplete\":[[\"setprefs\",\"+done\",1]],\"onprepared\":[[\"setprefs\",\"+ready\",1]]},"
				+ "{\"type\":\"text\",\"id\":\"pos\",\"label\":\"-\"},"
				+ "{\"type\":\"seekbar\",\"id\":\"sb\"},"
				+ "{\"type\":\"video_controls\",\"id\":\"vc\",\"target\":\"v\"}]");
		VideoView v = (VideoView) view("v");
		assertTrue(shadowOf(v).getVideoURIString().endsWith("packages/main/clip.mp4"));
		// A video with loops starts at the start of its first loop, 1000 ms.
		assertEquals(1000, v.getCurrentPosition());

		scene("[[\"setvar\",\"v\",1]]");
		// Setting the video's variable to 1 seeks to the start of the second loop, 5000 ms.
		assertEquals(5000, v.getCurrentPosition());
		scene("[[\"setProps\",\"v\",{\"position\":65000}],[\"setProps\",\"pos\",{\"link\":{\"position\":\"v\"}}]]");
		// A text linked to the video's position shows it as minutes and seconds, so 65000 ms
		// becomes "01:05".
		assertEquals("01:05", ((TextView) view("pos")).getText().toString());
		((SeekBar) view("sb")).setProgress(70);
		scene("[[\"setProps\",\"v\",{\"link\":\"sb\"}]]");
		// Linking the video to a seekbar seeks it to the seekbar's progress, 70.
		assertEquals(70, v.getCurrentPosition());

		shadowOf(v).getOnPreparedListener().onPrepared(null);
		assertEquals(1, var("+ready"));
		shadowOf(v).getOnCompletionListener().onCompletion(null);
		assertEquals(1, var("+done"));
		scene("[[\"setProps\",\"vc\",{\"show\":true}]]");
		assertTrue(obj("vc")._mediaController.isShowing());
		// no "onerror": the activity ends rather than sit on an error
		shadowOf(v).getOnErrorListener().onError(null, 1, 2);
		assertTrue(h.activity.isFinishing());
	}

	@Test
	public void webviewLoadsUrlsAndFilesAndTakesBridgeActions() throws Exception {
		home("[{\"type\":\"webview\",\"id\":\"w\",\"url\":\"http://cfg-server.example/page.html\"}]");
		WebView w = (WebView) view("w");
		assertEquals("http://cfg-server.example/page.html", shadowOf(w).getLastLoadedUrl());
		// its links lead only to its own server's pages
		assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://cfg-server.example/next.html"));
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://other.example/page.html"));
		scene("[[\"setProps\",\"w\",{\"file\":\"index.html\",\"fileparams\":\"?a=1\"}]]");
		// A "file" prop loads the resolved asset path as a file URL, with "fileparams" added to
		// the end unchanged.
		assertEquals("file://" + PackageContainer.resolveAssetPath("index.html") + "?a=1", shadowOf(w).getLastLoadedUrl());

		// The page reaches the app through the interface registered as "_bridge_". Its action()
		// takes the same JSON action list as a scene.
		DAContent.JavaScriptBridge bridge = (DAContent.JavaScriptBridge) shadowOf(w).getJavascriptInterface("_bridge_");
		bridge.action("[[\"setprefs\",\"+js\",1]]");
		// Bridge actions are posted to the main looper, so they run only once the clock moves on.
		advance(10);
		assertEquals(1, var("+js"));
	}

	@Test
	public void carouselShowsItsItemsAndScrollsByItself() throws Exception {
		home("[{\"type\":\"carousel\",\"id\":\"c\",\"w\":100,\"h\":50,\"padding\":10,\"autoscroll_delay\":1000,\"autoscroll_period\":20,\"objects\":["
				+ "{\"type\":\"text\",\"label\":\"one\",\"w\":80,\"h\":50},{\"type\":\"text\",\"label\":\"two\",\"w\":80,\"h\":50},"
				+ "{\"type\":\"text\",\"label\":\"three\",\"w\":80,\"h\":50}]}]");
		HorizontalCarouselListView c = (HorizontalCarouselListView) view("c");
		// Each item's label appears in order, one entry per item with a trailing separator.
		assertEquals("one|two|three|", AppHarness.texts(c));
		ViewGroup row = (ViewGroup) c.getChildAt(0);
		// The second item in the row gets the 10-pixel padding as its left margin.
		assertEquals(10, ((LinearLayout.LayoutParams) row.getChildAt(1).getLayoutParams()).leftMargin);
		assertEquals(0, c.getScrollX());
		// Nothing moves before the 1000 ms autoscroll delay. After that, ten steps of the 20 ms
		// period have scrolled the list forward.
		advance(1000 + 20 * 10);
		assertTrue(c.getScrollX() > 0);
		// it goes back to the start after the end
		advance(20 * 400);
		// After 400 more periods a scroll below 160 shows that the list has wrapped back toward
		// the start rather than staying at its end.
		assertTrue(c.getScrollX() < 160);
	}
}
