/*
 * Header with a date title and two arrows that move the application-wide current date one day back
 * or forward. The date lives in the application object, so a move changes it for every reader;
 * each move refreshes this view through refreshInfo and then notifies every listener. The right
 * arrow works only while the current date is before today. The left arrow is limited by
 * maximumDays, either through an upgrade dialog or, when hideArrowWhenMaxNumDaysReached is set, by
 * hiding the arrow.
 */
package com.elrora.mmm.widgets.topborder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.TopBorderArrowsListener;
import com.elrora.mmm.widgets.Orientation;
import com.elrora.mmm.widgets.TriangleButton;
import com.elrora.mmm.widgets.dialog.UpgradeDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class ArrowsTopBorder extends LinearLayout {

    /**
     * Listeners are notified in the order they were added; one added twice is notified twice.
     */
    private final ArrayList<TopBorderArrowsListener> listeners = new ArrayList<TopBorderArrowsListener>();
    private TriangleButton rightBtn;
    private TriangleButton leftBtn;
    protected TextView bottomTitle;
    protected TextView topTitle;
    /**
     * When true, the left arrow is hidden at the limit; when false, it stays visible and a click
     * at the limit opens the upgrade dialog.
     */
    public boolean hideArrowWhenMaxNumDaysReached = false;
    private boolean hideArrows = false;
    /**
     * Integer.MAX_VALUE means no limit, and every limit check tests for it first.
     */
    private int maximumDays = Integer.MAX_VALUE;

    public ArrowsTopBorder( Context context ) {
        super(context);
        initInflater(context);
        loadviews();
    }

    public ArrowsTopBorder( Context context, AttributeSet attrs ) {
        super(context, attrs);
        initInflater(context);
        loadviews();
    }

    public void addListener(TopBorderArrowsListener listener) {
        listeners.add(listener);
    }

    protected void initInflater(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.topborder, this);
    }

    private void loadviews() {
        leftBtn = (TriangleButton) findViewById(R.id.tb_btn_left);
        leftBtn.setOrientation(Orientation.LEFT);
        leftBtn.setBackgroundColor(getResources().getColor(R.color.date_selection_triangle_button_color));

        rightBtn = (TriangleButton) findViewById(R.id.tb_btn_right);
        rightBtn.setOrientation(Orientation.RIGHT);
        rightBtn.setBackgroundColor(getResources().getColor(R.color.date_selection_triangle_button_color));

        bottomTitle = (TextView) findViewById(R.id.tb_bottom_title);
        topTitle = (TextView) findViewById(R.id.tb_top_title);

        final MMMApplication app = (MMMApplication) getContext().getApplicationContext();

        refreshInfo(app);

        leftBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With maximumDays 7, the move is refused once daysBetween reports 6, so at most 7
                // days counting today can be reached.
                if (maximumDays != Integer.MAX_VALUE && !hideArrowWhenMaxNumDaysReached &&
                    Utils.daysBetween(app.getCurrentDate(), app.getTodayDate()) >= (maximumDays - 1)) {

                    UpgradeDialog messageBox = new UpgradeDialog(getContext());
                    messageBox.show();

                    return;
                }

                // Mutates the shared Calendar in place before refreshing and notifying.
                app.getCurrentDate().add(Calendar.DAY_OF_YEAR, -1);
                refreshInfo(app);
                for (TopBorderArrowsListener list : listeners) {
                    list.onLeftBtnClick();
                }
            }
        });

        rightBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At today or later the click does nothing; refreshInfo has also made the arrow
                // invisible.
                if (app.getCurrentDate().before(app.getTodayDate())) {
                    app.getCurrentDate().add(Calendar.DAY_OF_YEAR, 1);
                    refreshInfo(app);
                    for (TopBorderArrowsListener list : listeners) {
                        list.onRightBtnClick();
                    }
                }
            }
        });
    }

    public void setMaximumDays(int maximumDaysIn) {
        maximumDays = maximumDaysIn;
        MMMApplication app = (MMMApplication) getContext().getApplicationContext();
        // If the current date is past the limit, it is moved forward to the earliest allowed day.
        // For example, with maximumDays 7 and daysBetween 10, it adds 10 - 7 + 1 = 4 days, leaving
        // 6. Listeners are not notified of this shift.
        if (maximumDays != Integer.MAX_VALUE &&
            Utils.daysBetween(app.getCurrentDate(), app.getTodayDate()) >= maximumDays) {
            app.getCurrentDate().add(Calendar.DAY_OF_YEAR, Utils.daysBetween(app.getCurrentDate(), app.getTodayDate()) - maximumDays + 1);
            refreshInfo(app);
        } else {
            // Otherwise a refresh is needed only in hide mode, the only mode where arrow
            // visibility depends on the limit.
            if (hideArrowWhenMaxNumDaysReached) {
                refreshInfo(app);
            }
        }
    }

    public int getMaxNumDays() {
        return maximumDays;
    }

    public void refreshInfo( MMMApplication app ) {

        bottomTitle.setText(Utils.formatDate("dd MMMM", app.getCurrentDate().getTime()));

        // Once hideArrows is set nothing in this class clears it, so both arrows stay GONE.
        if (hideArrows) {
            rightBtn.setVisibility(GONE);
            leftBtn.setVisibility(GONE);
            invalidate();
            return;
        }

        // INVISIBLE rather than GONE keeps the title centered when the right arrow is hidden.
        if (app.getCurrentDate().before(app.getTodayDate()))
            rightBtn.setVisibility(VISIBLE);
        else
            rightBtn.setVisibility(INVISIBLE);

        // Outside hide mode this method never changes the left arrow's visibility, so it stays as
        // laid out.
        if (hideArrowWhenMaxNumDaysReached) {
            if (maximumDays == Integer.MAX_VALUE ||
                Utils.daysBetween(app.getCurrentDate(), app.getTodayDate()) < (maximumDays - 1))
                leftBtn.setVisibility(VISIBLE);
            else {
                leftBtn.setVisibility(INVISIBLE);
            }
        }

        invalidate();
    }

    public void setTitle( String title ) {
        topTitle.setText(title);
    }

    public void hideArrows() {
        MMMApplication app = (MMMApplication) getContext().getApplicationContext();
        hideArrows = true;
        refreshInfo(app);
    }
}
