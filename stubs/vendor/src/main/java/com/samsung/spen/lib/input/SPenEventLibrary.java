package com.samsung.spen.lib.input;

import android.view.MotionEvent;
import android.view.View;

import com.samsung.spensdk.applistener.SPenHoverListener;

/**
 * Stand-in for Samsung's S Pen event library (vendor SDK, not served by any registry): hands a
 * view's hover events to the listener's onHover, and the stylus button's press and release, seen
 * in the hover events' button state, to onHoverButtonDown and onHoverButtonUp.
 */
public class SPenEventLibrary
{
	public void setSPenHoverListener(View view, final SPenHoverListener listener) {
		view.setOnHoverListener(new View.OnHoverListener() {
			private boolean mButtonDown = false;

			@Override
			public boolean onHover(View v, MotionEvent event) {
				boolean down = (event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0;
				if (down && !mButtonDown) {
					listener.onHoverButtonDown(v, event);
				} else if (!down && mButtonDown) {
					listener.onHoverButtonUp(v, event);
				}
				mButtonDown = down;
				return listener.onHover(v, event);
			}
		});
	}
}
