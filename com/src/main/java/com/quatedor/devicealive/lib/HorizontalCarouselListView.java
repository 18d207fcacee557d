/*
 * Lays an adapter's views out in one LinearLayout row inside a HorizontalScrollView and
 * autoscrolls it. mStep moves one pixel and reposts itself every period, while restartAutoscroll
 * cancels it and schedules it again after the delay. Attaching, each touch and a new delay call
 * restartAutoscroll, and detaching cancels it.
 */
package com.quatedor.devicealive.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal scrolling row of an adapter's views. After the autoscroll delay without a touch it
 * scrolls one pixel every autoscroll period, going back to the start after the end.
 */
public class HorizontalCarouselListView extends HorizontalScrollView
{
	private LinearLayout mRow;
	private int mSpacing = 0;
	private int mAutoscrollPeriod = 25;
	private int mAutoscrollDelay = 3000;

	private final Runnable mStep = new Runnable() {
		public void run() {
			View row = getChildAt(0);
			// max is how far the row reaches past the visible width: a row of 1200 and a view of
			// 800 give 400, and at 400 the next step jumps to 0. A row that fits gives 0 or less
			// and no scroll, but the reposting goes on.
			int max = (row != null) ? row.getWidth() - getWidth() : 0;
			if (max > 0) {
				scrollTo((getScrollX() >= max) ? 0 : getScrollX() + 1, 0);
			}
			postDelayed(this, mAutoscrollPeriod);
		}
	};

	public HorizontalCarouselListView(Context context) {
		super(context);
		setHorizontalScrollBarEnabled(false);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(mRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The space between items, in pixels.
	 */
	public void setPadding(int spacing) {
		// Only views added by a later setAdapter get the gap.
		mSpacing = spacing;
	}

	public void setAutoscrollPeriod(int ms) {
		mAutoscrollPeriod = ms;
	}

	public void setAutoscrollDelay(int ms) {
		mAutoscrollDelay = ms;
		restartAutoscroll();
	}

	public void setAdapter(BaseAdapter adapter) {
		mRow.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, mRow);
			if (v == null) continue;
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			LinearLayout.LayoutParams llp = (lp != null)
				? new LinearLayout.LayoutParams(lp.width, lp.height)
				: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The gap goes before every view but the first one added, counted from the row so
			// skipped null views leave none. Spacing 10 and three views give margins 0, 10, 10.
			if (mRow.getChildCount() > 0) llp.leftMargin = mSpacing;
			mRow.addView(v, llp);
		}
	}

	private void restartAutoscroll() {
		removeCallbacks(mStep);
		postDelayed(mStep, mAutoscrollDelay);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		restartAutoscroll();
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		restartAutoscroll();
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		restartAutoscroll();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mStep);
		super.onDetachedFromWindow();
	}
}
