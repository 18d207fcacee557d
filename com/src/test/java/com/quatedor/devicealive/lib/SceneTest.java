/*
 * Robolectric tests of how a scene is picked and applied. label builds a JSON scene entry holding
 * one text object labelled with the scene's name, so h.shown() reveals which candidate was chosen.
 * The tests check that the most specific name variant wins for orientation, dock state, intent
 * action and NFC tag data, and that pkg#name loads a scene from another package. They also check
 * that scene settings reach the window, the view and the device, and that an NFC tag of the app's
 * MIME type reaches the running single-top activity.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneTest
{
	AppHarness h;

	@Before
	public void setUp() throws Exception { h = new AppHarness(); }

	@After
	public void tearDown() { h.stop(); }

	static String label(String name) {
		return "\"" + name + "\":{\"objects\":[{\"type\":\"text\",\"label\":\"" + name + "\"}]}";
	}

	@Test
	public void candidateNamesPickTheMostSpecificScene() throws Exception {
		h.startWith("{" + label("home") + "," + label("home_or=p") + "," + label("home_dock=desk") + ","
				+ label("home_intent=com.x.GO") + "," + label("home_nfc_mime=text/x_data=abc") + "}");
		// The current orientation is portrait, so home_or=p is chosen over plain home.
		assertEquals("home_or=p|", h.shown());

		// Docking on a desk makes home_dock=desk the best match on the next push of home.
		h.activity.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
		AppHarness.idle();
		h.act("[[\"push\",\"home\"]]");
		assertEquals("home_dock=desk|", h.shown());

		// A new intent with action com.x.GO makes the intent variant the match on the next push.
		h.controller.newIntent(new Intent("com.x.GO"));
		h.act("[[\"push\",\"home\"]]");
		assertEquals("home_intent=com.x.GO|", h.shown());

		NdefMessage msg = new NdefMessage(new NdefRecord[] { NdefRecord.createMime("text/x", "abc".getBytes()) });
		// The NDEF record's MIME type and payload form the name part nfc_mime=text/x_data=abc.
		h.controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { msg }));
		h.act("[[\"push\",\"home\"]]");
		assertEquals("home_nfc_mime=text/x_data=abc|", h.shown());

		// another package's scene by "pkg#name"
		java.io.File dir = new java.io.File(h.activity.getFilesDir(), "packages/extra");
		dir.mkdirs();
		java.nio.file.Files.write(new java.io.File(dir, "scenes.json").toPath(), ("{" + label("start") + "}").getBytes());
		// "extra#start" looks up start in the scenes.json of package extra, written under filesDir
		// just above.
		h.act("[[\"push\",\"extra#start\"]]");
		assertEquals("start|", h.shown());
	}

	@Test
	public void sceneSettingsReachTheWindowAndDevice() throws Exception {
		h.startWith("{\"home\":{\"bg_color\":255,\"w\":300,\"h\":200,\"fullscreen\":false,\"hide_navigation\":true,"
				+ "\"brightness\":0.4,\"volume\":3,\"orientation\":\"l\",\"logname\":[\"in\",\"out\"]},"
				+ "\"second\":{\"bg_img\":\"logo.png\",\"brightness\":2}}");
		Scene s = h.topScene();
		// bg_color 255 becomes the ColorDrawable's color; w and h set the layout size, fullscreen
		// false clears FLAG_FULLSCREEN, and orientation "l" requests landscape.
		assertEquals(255, ((ColorDrawable) s.getBackground()).getColor());
		assertEquals(300, s.getLayoutParams().width);
		assertEquals(200, s.getLayoutParams().height);
		WindowManager.LayoutParams w = h.activity.getWindow().getAttributes();
		assertEquals(0, w.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(0.4f, w.screenBrightness, 0.001);
		assertTrue((s.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
		assertEquals(3, s.getVolume());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, h.activity.getRequestedOrientation());

		// second sets neither fullscreen nor orientation, so the window is fullscreen and portrait
		// again. Its brightness of 2 ends up as 1.0, and bg_img gives a bitmap background.
		h.act("[[\"push\",\"second\"]]");
		s = h.topScene();
		assertTrue(s.getBackground() instanceof BitmapDrawable);
		w = h.activity.getWindow().getAttributes();
		assertTrue((w.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(1.0f, w.screenBrightness, 0.001);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, h.activity.getRequestedOrientation());

		Logger.inst.close();
		String kv = h.posted("/log/kv");
		// The first logname entry, in, is logged on entering home, so it appears in the kv upload.
		assertTrue(kv, kv.contains("_data=in&"));
	}

	@Test
	public void nfcTagOfTheAppsTypeReachesTheRunningActivity() throws Exception {
		String type = "application/com.welvatro.nfcdemo";
		h.startWith("{" + label("home") + "," + label("home_nfc_mime=" + type + "_data=tag1") + "}");
		// The app must route this MIME type to DemoActivity with single-top launch mode, so the
		// tag arrives through newIntent on the running activity instead of starting a new one.
		Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(type);
		ActivityInfo info = h.activity.getPackageManager().resolveActivity(tag, 0).activityInfo;
		assertEquals(DemoActivity.class.getName(), info.name);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);

		NdefMessage msg = new NdefMessage(new NdefRecord[] { NdefRecord.createMime(type, "tag1".getBytes()) });
		h.controller.newIntent(tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { msg }));
		AppHarness.idle();
		assertEquals("home_nfc_mime=" + type + "_data=tag1|", h.shown());
	}
}
