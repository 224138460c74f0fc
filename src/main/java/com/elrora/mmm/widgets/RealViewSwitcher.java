/*
 * Pages horizontally between the non-GONE children, which are laid side by side at one page width
 * each. onInterceptTouchEvent and onTouchEvent share the dragging flag: a mostly horizontal move
 * past the touch slop starts a drag, which scrolls the view directly, clamped to the pages. On
 * release, the fling velocity or the nearest page picks a target. snapToScreen then runs a
 * Scroller that snapStep advances once per animation frame. When the scroll ends, settle copies
 * nextScreen into currentScreen and tells the listener, so currentScreen changes only once a snap
 * has finished or been stopped.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages between its child screens, which stand side by side at full width. A swipe or fling snaps
 * to the neighbouring screen. Only children that are not GONE count as screens, both for
 * setCurrentScreen and for the index sent to the listener.
 */
public class RealViewSwitcher extends ViewGroup {

	public interface OnScreenSwitchListener {
		/**
		 * Called when a swipe has settled on a screen.
		 */
		void onScreenSwitched(int screen);
	}

	/**
	 * Pixels per second, because the tracker computes velocity over 1000 ms; the value is not
	 * scaled to screen density.
	 */
	private static final int SNAP_VELOCITY = 600;
	/**
	 * Duration in milliseconds of the Scroller run that snaps to a screen.
	 */
	private static final int SNAP_DURATION = 400;
	private static final int INVALID_SCREEN = -1;

	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int maximumVelocity;

	private int currentScreen = 0;
	/**
	 * Target of a snap still in progress; INVALID_SCREEN when none is pending. onLayout leaves the
	 * scroll position alone while this is set.
	 */
	private int nextScreen = INVALID_SCREEN;
	private boolean dragging = false;
	/**
	 * Advances only by the whole pixels actually scrolled, so any fractional remainder of a move
	 * carries into the next one.
	 */
	private float lastMotionX;
	private float downX;
	private float downY;

	private OnScreenSwitchListener onScreenSwitchListener;

	/**
	 * Moves one animation frame and reposts itself until the Scroller finishes, then commits the
	 * target screen.
	 */
	private final Runnable snapStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postOnAnimation(this);
			} else {
				settle();
			}
		}
	};

	public RealViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		this.onScreenSwitchListener = onScreenSwitchListener;
	}

	/**
	 * Each visible child is cast to ViewGroup, so every non-GONE child must be a ViewGroup.
	 */
	public List<ViewGroup> getVisibleChild() {
		List<ViewGroup> visible = new ArrayList<ViewGroup>();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				visible.add((ViewGroup) child);
			}
		}
		return visible;
	}

	public int getVisibleChildCount() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getVisibility() != GONE) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Index counts only non-GONE children; the list is rebuilt on each call, and List.get throws
	 * for an index out of range.
	 */
	public ViewGroup getVisibleChildAt(int index) {
		return getVisibleChild().get(index);
	}

	/**
	 * Jumps to a screen without animation and without telling the listener.
	 */
	public void setCurrentScreen(int screen) {
		// Any running snap is settled first, so its listener call still happens and snapStep
		// cannot keep scrolling away from the new screen.
		stopSnapping();
		// Clamped to the visible screens, e.g. 3 screens and screen 5 gives 2; with no screens,
		// min gives -1 and max lifts it to 0.
		currentScreen = Math.max(0, Math.min(screen, getVisibleChildCount() - 1));
		// Before the first layout the width is 0; onLayout then scrolls to the stored screen.
		scrollTo(currentScreen * getWidth(), 0);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getVisibility() != GONE) {
					measureChild(child, widthMeasureSpec, heightMeasureSpec);
					width = Math.max(width, child.getMeasuredWidth());
				}
			}
		}
		// Every screen is measured at exactly the switcher's width, so each one fills a page.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(),
						child.getLayoutParams().height);
				child.measure(childWidthSpec, childHeightSpec);
				height = Math.max(height, child.getMeasuredHeight());
			}
		}
		height += getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Screen i starts at x = i * width; the horizontal padding is not applied.
		int width = r - l;
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.layout(childLeft, getPaddingTop(), childLeft + width, getPaddingTop() + child.getMeasuredHeight());
				childLeft += width;
			}
		}
		int count = getVisibleChildCount();
		// Pulls currentScreen back when children have been removed or made GONE since it was set.
		if (currentScreen >= count) {
			currentScreen = Math.max(count - 1, 0);
		}
		// Keeps the current screen in view, also when it was set before the first layout.
		if (!dragging && nextScreen == INVALID_SCREEN) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			lastMotionX = downX;
			// A press during a running snap is taken at once, so the user catches the moving page.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			float dy = Math.abs(ev.getY() - downY);
			if (dx > touchSlop && dx > dy) {
				dragging = true;
				lastMotionX = ev.getX();
				if (getParent() != null) {
					// Keeps ancestors from taking the horizontal gesture once this view has
					// claimed it.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			stopSnapping();
			downX = ev.getX();
			downY = ev.getY();
			lastMotionX = downX;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				float dx = Math.abs(ev.getX() - downX);
				if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
					dragging = true;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
			}
			if (dragging) {
				// Positive when the finger moves left, which scrolls toward the next screen; e.g.
				// lastMotionX 100 and x 90.6 give 9, and lastMotionX becomes 91.
				int deltaX = (int) (lastMotionX - ev.getX());
				lastMotionX -= deltaX;
				// The last page's left edge, e.g. 3 screens at width 480 give 960; the clamp below
				// stops any overscroll.
				int maxScroll = Math.max(getVisibleChildCount() - 1, 0) * getWidth();
				int x = Math.max(0, Math.min(getScrollX() + deltaX, maxScroll));
				scrollTo(x, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
				float velocityX = velocityTracker.getXVelocity();
				// A fling is measured from currentScreen, not from the scroll position, e.g. on
				// screen 1 of 3 a leftward fling faster than 600 px/s goes to screen 2 even after
				// a short drag.
				if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
					snapToScreen(currentScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY && currentScreen < getVisibleChildCount() - 1) {
					snapToScreen(currentScreen + 1);
				} else {
					snapToDestination();
				}
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				snapToDestination();
			}
			endDrag();
			break;
		}
		return true;
	}

	private void endDrag() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void snapToDestination() {
		int width = getWidth();
		if (width > 0) {
			// Rounds to the nearest page, e.g. width 480: scrollX 700 gives (700+240)/480 = 1,
			// scrollX 730 gives 2.
			snapToScreen((getScrollX() + width / 2) / width);
		}
	}

	private void snapToScreen(int screen) {
		screen = Math.max(0, Math.min(screen, getVisibleChildCount() - 1));
		nextScreen = screen;
		int delta = screen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, SNAP_DURATION);
		// Keeps a single snapStep chain, so the Scroller is not advanced twice per frame.
		removeCallbacks(snapStep);
		postOnAnimation(snapStep);
	}

	private void stopSnapping() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
			// Jumps to the snap's final position, so an interrupted snap lands on its page rather
			// than between pages.
			scrollTo(scroller.getFinalX(), 0);
		}
		removeCallbacks(snapStep);
		settle();
	}

	private void settle() {
		// Acts only while a snap is pending, so the listener fires once per snap.
		if (nextScreen != INVALID_SCREEN) {
			currentScreen = nextScreen;
			nextScreen = INVALID_SCREEN;
			if (onScreenSwitchListener != null) {
				onScreenSwitchListener.onScreenSwitched(currentScreen);
			}
		}
	}
}
