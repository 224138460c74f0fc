package com.elrora.mmm.widgets.wheel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.widgets.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel showing the items of an adapter around a selected band. It is dragged and flung by
 * touch and always settles on an item. A suffix (such as a unit) is drawn after the items.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;
	private static final int JUSTIFY_DURATION = 300;
	private static final float DEFAULT_TEXT_SIZE_SP = 20f;
	private static final float SUFFIX_GAP_DP = 4f;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private String suffix;
	private int maxWidthItemIndex = -1;
	private int maxWidthAllowed = 0;
	private int gravity = Gravity.CENTER;

	/**
	 * Paint of the item text: measureText and the suffix use it. It takes the text size of the
	 * adapter's item view.
	 */
	private final TextPaint itemPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Drawable centerDrawable;
	private final float suffixGap;
	/**
	 * One item view, filled and drawn for each visible item in turn.
	 */
	private View itemView;
	/**
	 * Widest item when no index is given; -1 until worked out.
	 */
	private int widestItemWidth = -1;

	/**
	 * Pixels the items are moved down from their rest position (negative: up).
	 */
	private int scrollingOffset = 0;
	private boolean isScrollingPerformed = false;
	private boolean moved;
	private float downY;
	private float lastTouchY;
	private VelocityTracker velocityTracker;
	private final Scroller scroller;
	private int lastScrollerY;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final Runnable animationStep = new Runnable() {
		@Override
		public void run() {
			boolean running = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollerY;
			lastScrollerY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			if (running && !scroller.isFinished()) {
				postOnAnimation(this);
			} else if (scrollingOffset != 0) {
				justify();
			} else {
				finishScrolling();
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.wheelView);
		suffix = a.getString(R.styleable.wheelView_suffix);
		a.recycle();

		itemPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP,
				getResources().getDisplayMetrics()));
		suffixGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SUFFIX_GAP_DP, getResources().getDisplayMetrics());
		setBackgroundResource(R.drawable.wheel_bg);
		centerDrawable = getResources().getDrawable(R.drawable.wheel_val);

		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		itemView = null;
		widestItemWidth = -1;
		scrollingOffset = 0;
		int count = viewAdapter != null ? viewAdapter.getItemsCount() : 0;
		if (currentItem >= count) {
			currentItem = Math.max(count - 1, 0);
		}
		if (count > 0) {
			// measureText and the suffix follow the look of the item text.
			TextView text = findTextView(getItemView(0));
			if (text != null) {
				itemPaint.setTextSize(text.getTextSize());
				itemPaint.setTypeface(text.getTypeface());
				itemPaint.setColor(text.getCurrentTextColor());
			}
		}
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Selects an item and tells the changing listeners if it differs from the current one. A cyclic
	 * wheel wraps an index out of range (-1 is the last item); other wheels ignore it.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index = wrap(index, count);
		}
		if (index != currentItem) {
			// A running scroll ends where the new item is set.
			stopAnimation();
			int old = currentItem;
			currentItem = index;
			scrollingOffset = 0;
			notifyChangingListeners(old, index);
			finishScrolling();
		}
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/**
	 * Text drawn after the value; null or empty shows none.
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
		requestLayout();
		invalidate();
	}

	/**
	 * Index of the widest item, which gives the wheel its width; -1 means none.
	 */
	public void setMaxWidthItemIndex(int index) {
		this.maxWidthItemIndex = index;
		requestLayout();
	}

	/**
	 * Largest width the wheel may take; 0 means no limit.
	 */
	public void setMaxWidthAllowed(int maxWidthAllowed) {
		this.maxWidthAllowed = maxWidthAllowed;
		requestLayout();
	}

	/**
	 * Places the items and suffix within the wheel when it is wider than they need.
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
		invalidate();
	}

	public float measureText(String text) {
		return itemPaint.measureText(text);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private int getItemsCount() {
		return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
	}

	private static int wrap(int index, int count) {
		index %= count;
		return index < 0 ? index + count : index;
	}

	private View getItemView(int index) {
		View view = viewAdapter.getItem(index, itemView, null);
		// The item view has no parent; setting its text later asks for its layout params.
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		itemView = view;
		return view;
	}

	private static TextView findTextView(View view) {
		if (view instanceof TextView) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findTextView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private float getSuffixWidth() {
		if (suffix == null || suffix.length() == 0) {
			return 0f;
		}
		return itemPaint.measureText(suffix) + suffixGap;
	}

	/**
	 * Height of one item: the item view's own height, or the text height with some room.
	 */
	private int getNaturalItemHeight() {
		if (getItemsCount() > 0) {
			View v = getItemView(0);
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			if (v.getMeasuredHeight() > 0) {
				return v.getMeasuredHeight();
			}
		}
		Paint.FontMetricsInt fm = itemPaint.getFontMetricsInt();
		return (fm.descent - fm.ascent) * 3 / 2;
	}

	private int getItemHeight() {
		int available = getHeight() - getPaddingTop() - getPaddingBottom();
		if (available > 0) {
			return Math.max(available / VISIBLE_ITEMS, 1);
		}
		return getNaturalItemHeight();
	}

	/**
	 * Width of the widest item view: the one at maxWidthItemIndex, or else the widest of all
	 * (worked out once per adapter).
	 */
	private int getWidestItemWidth() {
		int count = getItemsCount();
		if (maxWidthItemIndex >= 0 && maxWidthItemIndex < count) {
			return measureItemWidth(maxWidthItemIndex);
		}
		if (widestItemWidth < 0) {
			widestItemWidth = 0;
			for (int i = 0; i < count; i++) {
				widestItemWidth = Math.max(widestItemWidth, measureItemWidth(i));
			}
		}
		return widestItemWidth;
	}

	private int measureItemWidth(int index) {
		View v = getItemView(index);
		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return v.getMeasuredWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getWidestItemWidth() + (int) Math.ceil(getSuffixWidth()) + getPaddingLeft() + getPaddingRight();
		width = Math.max(width, getSuggestedMinimumWidth());
		if (maxWidthAllowed > 0) {
			width = Math.min(width, maxWidthAllowed);
		}
		int height = getNaturalItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		height = Math.max(height, getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int itemHeight = getItemHeight();
		int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int centerTop = getPaddingTop() + (availableHeight - itemHeight) / 2;

		centerDrawable.setBounds(getPaddingLeft(), centerTop, getWidth() - getPaddingRight(), centerTop + itemHeight);
		centerDrawable.draw(canvas);

		int count = getItemsCount();
		if (count == 0 || availableWidth <= 0) {
			return;
		}

		// The items and the suffix form one block, placed by the gravity when there is room left.
		// The items keep their width when the suffix does not fit beside them.
		int suffixWidth = (int) Math.ceil(getSuffixWidth());
		int widest = getWidestItemWidth();
		int itemsWidth = widest > 0 ? Math.min(widest, availableWidth) : availableWidth;
		int blockWidth = Math.min(availableWidth, itemsWidth + suffixWidth);
		int blockLeft = getPaddingLeft();
		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
		case Gravity.RIGHT:
			blockLeft += availableWidth - blockWidth;
			break;
		case Gravity.LEFT:
			break;
		default:
			blockLeft += (availableWidth - blockWidth) / 2;
			break;
		}

		int range = VISIBLE_ITEMS / 2 + 1;
		canvas.save();
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		for (int i = -range; i <= range; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				if (!cyclic) {
					continue;
				}
				index = wrap(index, count);
			}
			View v = getItemView(index);
			v.measure(MeasureSpec.makeMeasureSpec(itemsWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			v.layout(0, 0, itemsWidth, itemHeight);
			canvas.save();
			canvas.translate(blockLeft, centerTop + i * itemHeight + scrollingOffset);
			v.draw(canvas);
			canvas.restore();
		}
		canvas.restore();

		if (suffixWidth > 0) {
			Paint.FontMetrics fm = itemPaint.getFontMetrics();
			float baseline = centerTop + (itemHeight - fm.descent - fm.ascent) / 2f;
			canvas.drawText(suffix, blockLeft + itemsWidth + suffixGap, baseline, itemPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			stopAnimation();
			downY = event.getY();
			lastTouchY = downY;
			moved = false;
			break;

		case MotionEvent.ACTION_MOVE:
			if (!moved && Math.abs(event.getY() - downY) < touchSlop) {
				break;
			}
			moved = true;
			startScrolling();
			int delta = (int) (event.getY() - lastTouchY);
			if (delta != 0) {
				lastTouchY += delta;
				doScroll(delta);
			}
			break;

		case MotionEvent.ACTION_UP:
			if (!moved) {
				if (isScrollingPerformed) {
					justify();
				}
			} else {
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				float velocity = velocityTracker.getYVelocity();
				if (Math.abs(velocity) > minFlingVelocity) {
					fling((int) velocity);
				} else {
					justify();
				}
			}
			velocityTracker.recycle();
			velocityTracker = null;
			break;

		case MotionEvent.ACTION_CANCEL:
			if (isScrollingPerformed) {
				justify();
			}
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}

	/**
	 * Moves the items by delta pixels. The item nearest the band becomes the current one; a wheel
	 * that is not cyclic stops at its first and last items.
	 */
	private void doScroll(int delta) {
		int count = getItemsCount();
		int itemHeight = getItemHeight();
		if (count == 0) {
			return;
		}
		scrollingOffset += delta;

		int shift = Math.round((float) scrollingOffset / itemHeight);
		int pos = currentItem - shift;
		if (cyclic) {
			pos = wrap(pos, count);
		} else if (pos <= 0) {
			shift = currentItem;
			pos = 0;
		} else if (pos >= count - 1) {
			shift = currentItem - count + 1;
			pos = count - 1;
		}
		int offset = scrollingOffset - shift * itemHeight;
		if (!cyclic) {
			// No room beyond the ends: a fling that gets there stops.
			if ((pos == 0 && offset > 0) || (pos == count - 1 && offset < 0)) {
				offset = 0;
				scroller.forceFinished(true);
			}
		}
		scrollingOffset = offset;
		if (pos != currentItem) {
			int old = currentItem;
			currentItem = pos;
			notifyChangingListeners(old, pos);
		}
		invalidate();
	}

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		scrollingOffset = 0;
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	private void fling(int velocity) {
		lastScrollerY = 0;
		scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
		postOnAnimation(animationStep);
	}

	/**
	 * Brings the current item back into the band.
	 */
	private void justify() {
		if (scrollingOffset == 0) {
			finishScrolling();
			return;
		}
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, -scrollingOffset, JUSTIFY_DURATION);
		postOnAnimation(animationStep);
	}

	private void stopAnimation() {
		removeCallbacks(animationStep);
		scroller.forceFinished(true);
	}
}
