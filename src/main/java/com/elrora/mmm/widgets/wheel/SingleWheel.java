/*
 * Wraps one WheelView inflated from a layout and turns its callbacks into an index-based API.
 * Format, gravity, cyclic and suffix are only stored until setValues builds the adapter, so they
 * must be set before it. The wheel's change callback keeps curIndex current and forwards it to the
 * single-wheel listener. The scroll callbacks report start and stop to the stop listener.
 */
package com.elrora.mmm.widgets.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.elrora.mmm.R;
import com.elrora.mmm.listener.OnWheelStopListener;
import com.elrora.mmm.widgets.wheel.adapters.ArrayWheelAdapter;

public class SingleWheel extends LinearLayout {

	public interface OnSingleWheelChangedListener {

		public void onSingleWheelChanged(int index);
	}

	private final WheelView wheel;
	/**
	 * Last index reported by the wheel or set through setCurIndex; starts at 0 and is the value
	 * the stop listener receives.
	 */
	private int curIndex = 0;
	private String format;
	private boolean cyclic = false;
	private String suffix;
	private OnWheelStopListener wheelStopListener;
	private ArrayWheelAdapter wheelAdapter;
	private OnSingleWheelChangedListener singleWheelChangedListener = null;
	private int gravity;

	public SingleWheel(Context context) {
		this(context, null);
	}

	public SingleWheel(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true makes the layout's views children of this layout, which
		// the findViewById call below depends on.
		inflater.inflate(R.layout.wheel_single, this, true);

		wheel = (WheelView) this.findViewById(R.id.left_wheel);
		// The suffix field is still null here, since no setter can run before the constructor;
		// setValues applies the stored suffix again.
		wheel.setSuffix(suffix);
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				curIndex = newValue;
				fireDoubleChanged(curIndex);
			}
		});
		wheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
				if (wheelStopListener != null) {
					wheelStopListener.onWheelStart();
				}
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				if (wheelStopListener != null) {
					// Reports the index last recorded by the change callback, not a value read
					// from the wheel.
					wheelStopListener.onWheelStop(curIndex);
				}
			}
		});
	}

	public int getCurLeftIndex() {
		return this.curIndex;
	}

	public void setCurIndex(int curLeftIndex) {
		// Stored before the wheel moves, so getCurLeftIndex returns the new index at once.
		this.curIndex = curLeftIndex;
		wheel.setCurrentItem(curLeftIndex);
	}

	/**
	 * Builds a new adapter on every call from the current format and gravity, then applies cyclic
	 * and suffix; later changes to those fields need another call to take effect.
	 */
	public void setValues(Object[] leftValues) {
		wheelAdapter = new ArrayWheelAdapter(this.getContext(), leftValues, format,
				this.gravity);
		wheelAdapter.itemResourceId = R.layout.wheel_text_item;
		wheelAdapter.itemTextResourceId = R.id.text;
		wheel.setViewAdapter(wheelAdapter);
		wheel.setCyclic(cyclic);
		wheel.setSuffix(suffix);
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}
	
	private void fireDoubleChanged(int index) {
		if (singleWheelChangedListener != null) {
			singleWheelChangedListener.onSingleWheelChanged(index);
		}
	}

	public void setOnWheelChangedListener(OnSingleWheelChangedListener singleWheelChangedListener) {
		this.singleWheelChangedListener = singleWheelChangedListener;
	}
	
	/**
	 * Only read by setValues, which hands it to the adapter rather than to this layout.
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}
	
	public void setWheelStopListener(OnWheelStopListener wheelStopListener) {
		this.wheelStopListener = wheelStopListener;
	}

	public void setMaxWidthItemIndex(int index) {
		wheel.setMaxWidthItemIndex(index);
	}
}
