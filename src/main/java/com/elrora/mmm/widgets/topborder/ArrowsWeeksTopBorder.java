/*
 * Header that steps through whole weeks counted back from the current week, shows the chosen
 * week's date range and exposes its start and end dates. rollWeeks recomputes the range from
 * weeksBackCount, updates both arrows and the title, and every arrow click or range change goes
 * through it. The left arrow is limited by maxWeeksBackCount, either through an upgrade dialog or,
 * in hide mode, by disabling and hiding the arrow. A single optional listener is notified after
 * each move.
 */
package com.elrora.mmm.widgets.topborder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.TopBorderArrowsListener;
import com.elrora.mmm.widgets.Orientation;
import com.elrora.mmm.widgets.TriangleButton;
import com.elrora.mmm.widgets.dialog.UpgradeDialog;

import java.util.Calendar;
import java.util.Date;

public class ArrowsWeeksTopBorder extends LinearLayout {
	
	/**
	 * 1 selects the week before the current one; the right arrow never lowers it below 1.
	 */
	private int weeksBackCount = 1;
	private int maxWeeksBackCount = Integer.MAX_VALUE;
	private Date startWeekDay;
	private Date endWeekDay;
	public boolean hideArrowWhenMaxWeeksBackReached = false;
	private TriangleButton rightBtn;
	private TriangleButton leftBtn;
	protected TextView bottomTitle;
	protected TextView topTitle;
	private TopBorderArrowsListener listener;
	
	public ArrowsWeeksTopBorder( Context context ) {
		super(context);
		initInflater(context);
		loadviews();
	}
	
	public ArrowsWeeksTopBorder( Context context, AttributeSet attrs ) {
		super(context, attrs);
		initInflater(context);
		loadviews();
	}
	
	private void rollWeeks() {
		Calendar currentDate = Calendar.getInstance();
		// Moves to the first day of the current week in the default locale; the time of day is
		// kept, so both range dates carry the current time.
		currentDate.set(Calendar.DAY_OF_WEEK, Calendar.getInstance().getFirstDayOfWeek());
		
		currentDate.add(Calendar.DAY_OF_WEEK, 6);
		// Example with Monday as first day and today a Wednesday on day 15: setting the weekday
		// gives day 15, adding 6 gives day 21, and subtracting 7 for one week back gives day 14,
		// then start is day 8.
		currentDate.add(Calendar.DAY_OF_MONTH, -7 * weeksBackCount);
		
		endWeekDay = currentDate.getTime();
		currentDate.add(Calendar.DAY_OF_MONTH, -6);
		startWeekDay = currentDate.getTime();

		// The right arrow is shown only when there is a newer week to return to.
		rightBtn.setVisibility(weeksBackCount > 1 ? VISIBLE : INVISIBLE);

		if( weeksBackCount >= maxWeeksBackCount && hideArrowWhenMaxWeeksBackReached ) {
			leftBtn.setEnabled(false);
			leftBtn.setVisibility(INVISIBLE);
		} else {
			leftBtn.setEnabled(true);
			leftBtn.setVisibility(VISIBLE);
		}

		refreshBottomTitle();
	}
	
	public void setListener( TopBorderArrowsListener listener ) {
		this.listener = listener;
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
		
		rollWeeks();
		
		leftBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside hide mode, reaching the maximum opens the upgrade dialog instead of
				// going further back.
				if (weeksBackCount >= maxWeeksBackCount && !hideArrowWhenMaxWeeksBackReached) {
					UpgradeDialog messageBox = new UpgradeDialog(getContext());
					messageBox.show();
					return;
				}
				weeksBackCount++;
				rollWeeks();
				if( listener != null )
					listener.onLeftBtnClick();
			}
		});
		
		rightBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (weeksBackCount > 1) {
					weeksBackCount--;
					rollWeeks();
					if( listener != null )
						listener.onRightBtnClick();
				}
			}
		});
	}

    public int getMaxWeeksBackCount() {
        return maxWeeksBackCount;

    }
	
	public void refreshBottomTitle() {
        String bottomTitleText;
        Calendar cal = Calendar.getInstance();
        cal.setTime(startWeekDay);
        int startMonth = cal.get(Calendar.MONTH);
        cal.setTime(endWeekDay);
        int endMonth = cal.get(Calendar.MONTH);
        // Within one month the title reads like "08-14 MMMM"; across months both ends get short
        // month names, like "29 MMM - 04 MMM".
        if( startMonth == endMonth  ) {
            bottomTitleText = Utils.formatDate("dd", startWeekDay) + "-" + Utils.formatDate("dd MMMM", endWeekDay);
        } else {
            bottomTitleText = Utils.formatDate("dd MMM", startWeekDay) + " - " + Utils.formatDate("dd MMM", endWeekDay);
        }

		bottomTitle.setText( bottomTitleText );
	}
	
	public Date getStartWeekDay() {
		return startWeekDay;
	}
	
	public Date getEndWeekDay() {
		return endWeekDay;
	}

	public void setTitle( String title ) {
		topTitle.setText(title);
	}
	
	/**
	 * Neither value is clamped here, so a weeksback above maxWeeksBack is kept as given.
	 */
	public void initRange( int weeksback, int maxWeeksBack ) {
		weeksBackCount = weeksback;
		maxWeeksBackCount = maxWeeksBack;
		rollWeeks();
	}
	
	public void updateMaxWeeksBack( int maxWeeksBack ) {
		maxWeeksBackCount = maxWeeksBack;
		// Only a count at or above the new maximum is clamped and rolled; raising the maximum
		// above the count leaves the arrows as they were until the next roll.
		if( weeksBackCount >= maxWeeksBackCount ) {
			weeksBackCount = maxWeeksBackCount;
			if( hideArrowWhenMaxWeeksBackReached ) {
				leftBtn.setEnabled(false);
				leftBtn.setVisibility(INVISIBLE);
			}
			rollWeeks();
		}
	}
}
