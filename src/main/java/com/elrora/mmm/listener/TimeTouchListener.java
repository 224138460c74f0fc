package com.elrora.mmm.listener;

import android.view.View;

/**
 * Listener button on page
 */
public interface TimeTouchListener {
   /**
    * Implement if onClick on time button on page element is needed
    */
   void onTimeTouch(View timePicker);
}
