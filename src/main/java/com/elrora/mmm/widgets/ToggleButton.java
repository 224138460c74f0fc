/*
 * A switch built on MMMButton whose knob can be tapped or dragged. toggleSwitch animates the knob
 * centre mXCenter to 0 or to mWidth over 500 ms, redrawing each frame, and sets the inherited
 * blocked flag so touches are ignored until the end or interruptAnimation. Listeners get
 * onStateStartChanging when an animation starts and onStateChanged when it ends, unless reset is
 * set, in which case the end only flips direction and clears reset.
 */
package com.elrora.mmm.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.mmm.listener.ToggleStateListener;

import java.util.ArrayList;
import java.util.List;

public class ToggleButton extends MMMButton {

	private final List<ToggleStateListener> listeners;

	private ValueAnimator animator;

	/**
	 * When true, the next animation end skips the done event; set by toOppositeState and by a drag
	 * released short of the middle.
	 */
	private boolean reset;



	public ToggleButton(final Context context,
						final AttributeSet attrs) {

		super(context, attrs);
		reset = false;
		listeners = new ArrayList<>();
	}

	public ToggleButton(final Context context,
						final AttributeSet attrs,
						final int defStyle) {

		super(context, attrs, defStyle);
		reset = false;
		listeners = new ArrayList<>();
	}

	public ToggleButton(final Context context, final boolean isOn) {

		super(context);
		reset = false;
		listeners = new ArrayList<>();
		setIsOn(isOn);
	}

	@Override
	public void init() {

		super.init();
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		setFocusableInTouchMode(true);
	}

	@Override
	public void onKnobPressed() {

		if (!blocked) {
			mKnobDown = true;
			invalidate();
		}
	}

	@Override
	public void onSurfacePressed() {

		if (!mKnobDown && !blocked) {
			toggleSwitch();
		}
	}

	@Override
	public void offSurfacePressed() {

		if (!mKnobDown && !blocked) {
			toggleSwitch();
		}
	}

	@Override
	public void onButtonPressed() {

	}

	@Override
	public void onKnobReleased() {

		if (mKnobDown) {
			// Example: width 200, mDirection 1, knob released at 80: 200 / 2 * 1 = 100 > 80, so
			// the drag did not pass the middle; direction flips and reset is set, and the toggle
			// ends without onStateChanged.
			if (getWidth() / 2 * mDirection > mXCenter * mDirection) {
				mDirection *= -1;
				reset = true;
			}
			mKnobDown = false;
			toggleSwitch();
		}
	}

	@Override
	public void onMove(final float x) {

		if (mKnobDown && !blocked) {
			// The knob centre follows the finger, shifted by the stored offset.
			mXCenter = mXOffset + x;
			invalidate();
		}
	}

	public void addListener(final ToggleStateListener listener) {

		this.listeners.add(listener);
	}

	public void interruptAnimation() {

		if (this.animator != null) {
			this.animator.cancel();
		}
		// Clears blocked even when no animation exists, so touches are accepted again.
		this.blocked = false;
	}

	public void toggleSwitch() {

		this.blocked = true;
		if (isOn()) {
			this.animator = ValueAnimator.ofFloat(this.mXCenter, 0);
		} else {
			this.animator = ValueAnimator.ofFloat(this.mXCenter, this.mWidth);
		}
		this.animator.setDuration(500);
		// The update and end listeners are added after start(); later frames still reach them.
		this.animator.start();
		fireUpStartEvent();
		this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(final ValueAnimator animation) {

				mXCenter = (Float)animation.getAnimatedValue();
				invalidate(0, 0, getWidth(), getHeight());
			}
		});
		this.animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(final Animator animation) {

			}

			@Override
			public void onAnimationEnd(final Animator animation) {

				// Every finished animation flips direction, which the next release test in
				// onKnobReleased relies on.
				mDirection *= -1;
				blocked = false;
				if (!reset) {
					fireUpDoneEvent();
				} else {
					reset = false;
				}
			}

			@Override
			public void onAnimationCancel(final Animator animation) {

			}

			@Override
			public void onAnimationRepeat(final Animator animation) {

			}
		});
	}

	private void fireUpDoneEvent() {

		for (final ToggleStateListener listener : this.listeners) {
			listener.onStateChanged(this);
		}
	}

	private void fireUpStartEvent() {

		for (final ToggleStateListener listener : this.listeners) {
			listener.onStateStartChanging(this);
		}
	}

	/**
	 * Listeners still get onStateStartChanging, but reset suppresses onStateChanged at the end.
	 */
	public void toOppositeState() {

		reset = true;
		toggleSwitch();
	}

	public List<ToggleStateListener> getListeners() {

		return listeners;
	}
}
