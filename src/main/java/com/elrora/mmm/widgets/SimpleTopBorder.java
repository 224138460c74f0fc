/*
 * Shows a title bar by inflating a layout into this RelativeLayout and putting an optional XML
 * title into its title TextView. In the XML constructor the attribute is read before inflation so
 * loadView can apply it; setTitle later replaces the text directly.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrora.mmm.R;

public class SimpleTopBorder extends RelativeLayout {

    protected TextView titleTextView;
    private String topTitle;

    public SimpleTopBorder(Context context) {
        super(context);
        initInflater(context);
        loadView();
    }

    public SimpleTopBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes come first because loadView reads topTitle.
        initAttributes(context, attrs);
        initInflater(context);
        loadView();

    }

    private void initInflater(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(getLayoutId(), this);
    }

    /**
     * A subclass may return another layout containing a TextView with id topBorderTitle; the
     * override runs during construction, before subclass fields are set.
     */
    protected int getLayoutId() {
        return R.layout.simple_topborder;
    }

    protected void loadView() {
        titleTextView = (TextView) findViewById(R.id.topBorderTitle);
        // Skipped in edit mode, so the editor shows the layout's own text.
        if (topTitle != null && !isInEditMode()) {
            titleTextView.setText(topTitle);
        }
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.simpleTopBorder);
        final int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                // Index 0 is the title string; without the attribute topTitle stays null and the
                // layout text is kept.
                case 0:
                    topTitle = typedArray.getString(attr);
                    break;
                default:
                    break;
            }
        }
        typedArray.recycle();
    }

    /**
     * Relies on loadView having set titleTextView, which both constructors do.
     */
    public void setTitle(String titleVal) {
        topTitle = titleVal;
        titleTextView.setText(topTitle);
    }
}
