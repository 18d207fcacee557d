package com.quatedor.devicealive.lib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs DemoActivity under Robolectric against the stub server
 * serving stubs/sample, and prints what its first scene shows. Not part of the test run (its
 * name matches no test pattern); run it with -Dtest=DemoMain.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoMain
{
	@Test
	public void run() throws Exception {
		AppHarness h = new AppHarness();
		try {
			h.start();
			System.out.println("== first scene:");
			print(h.topScene(), "  ");
		} finally {
			h.stop();
		}
	}

	static void print(View v, String indent) {
		String what = v.getClass().getSimpleName();
		if (v instanceof TextView) what += " \"" + ((TextView) v).getText() + "\"";
		if (v instanceof ImageView) what += (((ImageView) v).getDrawable() != null) ? " (image)" : " (no image)";
		System.out.println(indent + what + " at " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
		}
	}
}
