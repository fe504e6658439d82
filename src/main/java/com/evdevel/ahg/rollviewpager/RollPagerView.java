/*
 * Keeps one view per adapter position in pages, built on first show, and puts only the current one
 * inside pageBox, so a page turn swaps that box's single child instead of scrolling. Auto play is
 * one Runnable on a main-thread handler that reposts itself. startPlay cancels it before anything
 * else, so at most one turn is ever pending, and it only posts while attached with a delay above 0
 * and more than one page. onInterceptTouchEvent claims a move once it is mostly horizontal and
 * past the touch slop, and onTouchEvent turns the page on release. Set the hint view after the
 * adapter, because setAdapter never passes the page count to it.
 */
package com.evdevel.ahg.rollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.evdevel.ahg.rollviewpager.adapter.StaticPagerAdapter;
import com.evdevel.ahg.rollviewpager.hintview.ColorPointHintView;

/**
 * A pager made of plain views: it shows one page of its adapter at a time, with an optional
 * hint view of page dots along its bottom. A horizontal swipe moves to the next or previous page
 * (wrapping round), and with a play delay above 0 the pages also turn on a timer.
 */
public class RollPagerView extends FrameLayout {

	/**
	 * Bound to the main looper, so turnPage runs on the UI thread where showPage changes views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Added as the first child in the constructor, so a hint view added later draws on top of the
	 * pages.
	 */
	private final FrameLayout pageBox;
	private final int touchSlop;
	private StaticPagerAdapter adapter;
	/**
	 * Indexed by adapter position, with null meaning not built yet; setAdapter replaces it with an
	 * array sized to the count at that moment.
	 */
	private View[] pages;
	private ColorPointHintView hintView;
	/**
	 * Whenever pages is non-empty, showPage keeps this in the range 0 to pages.length - 1.
	 */
	private int current;
	private int playDelay;
	private int animationDuration;
	private float downX, downY;
	private boolean swiping;

	public RollPagerView(Context context) {
		this(context, null);
	}

	public RollPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pageBox = new FrameLayout(context);
		addView(pageBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(StaticPagerAdapter adapter) {
		this.adapter = adapter;
		// A null adapter gives an empty array, so showPage only clears the box and startPlay posts
		// nothing.
		pages = new View[adapter == null ? 0 : adapter.getCount()];
		showPage(0);
		startPlay();
	}

	public void setPlayDelay(int delay) {
		playDelay = delay;
		startPlay();
	}

	public void setAnimationDurtion(int duration) {
		animationDuration = duration;
	}

	public void setHintView(ColorPointHintView hint) {
		if (hintView != null) {
			removeView(hintView);
		}
		hintView = hint;
		if (hint != null) {
			addView(hint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			// The dot count comes from pages as it is now: 0 if no adapter has been set yet.
			hint.initView(pages == null ? 0 : pages.length, current);
		}
	}

	private void showPage(int position) {
		pageBox.removeAllViews();
		if (pages == null || pages.length == 0) {
			return;
		}
		// Wraps in both directions, including negative positions: with 3 pages, -1 gives (-1 % 3 +
		// 3) % 3 = 2, and 3 gives 0.
		current = (position % pages.length + pages.length) % pages.length;
		if (pages[current] == null) {
			// Built once with pageBox as the container, then reused on every later visit to this
			// position.
			pages[current] = adapter.getView(pageBox, current);
		}
		View page = pages[current];
		pageBox.addView(page);
		// Only the incoming page fades in from transparent; the old page was already removed
		// above, so there is no cross-fade.
		if (animationDuration > 0) {
			page.setAlpha(0f);
			page.animate().alpha(1f).setDuration(animationDuration).start();
		}
		if (hintView != null) {
			hintView.setCurrent(current);
		}
	}

	private final Runnable turnPage = new Runnable() {
		public void run() {
			showPage(current + 1);
			// Reposts itself and reads playDelay again on each run, so a new delay applies from
			// the next turn.
			handler.postDelayed(this, playDelay);
		}
	};

	private void startPlay() {
		// Cancelling first keeps the callback from being posted twice, because setAdapter,
		// setPlayDelay, attach and swipes all call this method.
		handler.removeCallbacks(turnPage);
		if (playDelay > 0 && pages != null && pages.length > 1 && isAttachedToWindow()) {
			handler.postDelayed(turnPage, playDelay);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startPlay();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancelled before detaching, so no page turn runs while the view is off the window.
		handler.removeCallbacks(turnPage);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			// A move counts as a swipe when its horizontal distance passes the slop and is larger
			// than the vertical one; with slop 16, dx 30 and dy 10 is a swipe, while dx 30 and dy
			// 40 is not.
			swiping = Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY);
			if (swiping) {
				// Stops ancestors, such as a scrolling list, from taking the rest of the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// Returning true hands the rest of the gesture to onTouchEvent.
			return swiping;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// Claims the down event so later move and up events reach this view when no child took
			// it.
			return true;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > touchSlop && pages != null && pages.length > 1) {
				// A leftward swipe goes forward: a down at x 200 and an up at x 120 give dx -80,
				// so the pager shows current + 1.
				showPage(dx < 0 ? current + 1 : current - 1);
				// Restarts the timer, so the next automatic turn waits a full delay after a manual
				// swipe.
				startPlay();
			}
			return true;
		}
		return true;
	}
}
