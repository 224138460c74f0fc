/*
 * Shows a given view group in a full-screen popup anchored to the bottom, over a tinted backdrop.
 * showWheel does nothing while a popup exists, and hideWheel dismisses the popup and detaches the
 * view so it can be shown again.
 */
package com.elrora.mmm.manager;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

public class WheelManager {

	private PopupWindow pw;
	private RelativeLayout content;

	public void showWheel(ViewGroup timeWheelUpdater) {
		if (pw == null) {
			content = createLayout(timeWheelUpdater);
			pw = new PopupWindow(content, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			pw.showAtLocation(timeWheelUpdater, Gravity.BOTTOM, 0, 0);
		}
	}

	public void hideWheel() {
		if (pw != null) {
			pw.dismiss();
			// A view can have only one parent, so detaching it lets the next showWheel add the
			// same view group to a new layout.
			content.removeAllViews();
			pw = null;
		}
	}

	public boolean isActive() {
		return pw != null && pw.isShowing();
	}

	private RelativeLayout createLayout(ViewGroup timeWheelUpdater) {
		RelativeLayout content = new RelativeLayout(timeWheelUpdater.getContext());
		content.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		content.setBackgroundColor(0x80000000);
		content.setVerticalGravity(Gravity.BOTTOM);
		content.addView(timeWheelUpdater);
		return content;
	}

}
