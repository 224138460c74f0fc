/*
 * Shows a header with a title, a cancel button and a done button, and relays their clicks to
 * registered listeners. Its owner updates a stored left and right index as the wheel moves, and a
 * done click passes those stored indices to each listener in registration order. Cancel clicks
 * reach every listener through the SimpleTopBorderListener callback only.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.listener.DoubleWheelTopBorderListener;
import com.elrora.mmm.listener.SimpleTopBorderListener;

import java.util.ArrayList;

public class DoubleWheelUpdaterTopBorder extends RelativeLayout{

   private Button cancelButton;
   private Button doneButton;
   private TextView title;
   /**
    * A plain list: a listener added twice is called twice, and removeListener drops only the first
    * matching entry.
    */
   private final ArrayList<DoubleWheelTopBorderListener> listeners = new ArrayList();
   /**
    * Both start at 0, so pressing done before any wheel change reports (0, 0).
    */
   private int leftIndex =0;
   private int rightIndex=0;
   private boolean backVisibleBtn = true;

    public DoubleWheelUpdaterTopBorder(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.wheelupdater_topborder, this);
        loadView();
    }

    public DoubleWheelUpdaterTopBorder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.wheelupdater_topborder, this);
        loadView();
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public void setLeftIndex(int leftIndex) {
        this.leftIndex = leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public void setRightIndex(int rightIndex) {
        this.rightIndex = rightIndex;
    }

    public void addListener(DoubleWheelTopBorderListener listener){
        listeners.add(listener);
    }

    public void removeListener(DoubleWheelTopBorderListener listener){
        listeners.remove(listener);
    }

    /**
     * Runs after inflating so the ids resolve; the click handlers read leftIndex and rightIndex
     * when clicked, not when registered.
     */
    private void loadView(){
        cancelButton = (Button) findViewById(R.id.wheelUpdaterCancelBtn);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (SimpleTopBorderListener list : listeners)
                    list.onCancelBtnClick();
            }
        });

        doneButton = (Button) findViewById(R.id.wheelUpdaterDoneBtn);
        title = (TextView) findViewById(R.id.wheelUpdaterTitle);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (DoubleWheelTopBorderListener list : listeners)
                    list.onDoneBtnClick(leftIndex, rightIndex);
            }
        });
    }

    public void setCancelButtonText(String text) {
        cancelButton.setText(text);
    }

    public void setDoneButtonText(String text) {
        doneButton.setText(text);
    }
    /**
     * Null becomes an empty title, and the title view is made visible on every call, even for
     * empty text.
     */
    public void setTitle(String text) {
        if (text == null)
            text = "";
        title.setText(text);
        title.setVisibility(VISIBLE);
    }

    public boolean isBackVisibleBtn() {
        return backVisibleBtn;
    }

    /**
     * INVISIBLE rather than GONE, so the hidden cancel button still takes up its space in the
     * layout.
     */
    public void setBackVisibleBtn(boolean backVisibleBtn) {
        this.backVisibleBtn = backVisibleBtn;
        if(backVisibleBtn)
            cancelButton.setVisibility(VISIBLE);
        else
            cancelButton.setVisibility(INVISIBLE);
    }
}
