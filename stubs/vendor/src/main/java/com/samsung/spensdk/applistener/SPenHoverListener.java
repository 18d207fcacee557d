package com.samsung.spensdk.applistener;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for Samsung's S Pen hover listener (vendor SDK, not served by any registry).
 */
public interface SPenHoverListener
{
	public boolean onHover(View v, MotionEvent event);
	public void onHoverButtonDown(View v, MotionEvent event);
	public void onHoverButtonUp(View v, MotionEvent event);
}
