/*
 * A row of seven day cells inflated from a layout, with exactly one day's GlancedIcon shown as
 * selected by its fill colour. A user click on a day cell goes through onWeekDayClick and moves
 * the highlight. Code can do the same through setCurrentWeekDay. Both repaint the old and new
 * icons only when the selection actually changes. Only the click path notifies the listener.
 * setMarked works separately and shows or hides the bitmap of any one day's icon. Monday is taken
 * as current from inflation on.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.elrora.data.WeekDay;
import com.elrora.mmm.R;
import com.elrora.mmm.listener.ExercisesWeekPlanListener;

public class ExercisesWeekPlanWidget extends LinearLayout {

	private ExercisesWeekPlanListener weekPlanListener;

	/**
	 * The icon currently drawn with the selection fill, compared by view id to detect a real
	 * change of day.
	 */
	private GlancedIcon currentBackgroundView;

	private WeekDay currentWeekDay;

	public ExercisesWeekPlanWidget(Context context) {
		super(context);
		inflateViews();
	}

	public ExercisesWeekPlanWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateViews();
	}
	
	private void inflateViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.exercises_week_plan_widget, this);
		// Monday is recorded as selected without repainting it, so a first click on Monday changes
		// nothing and fires no callback.
		currentBackgroundView = (GlancedIcon) findViewById(R.id.wp_mon_icon);
		currentWeekDay = WeekDay.Monday;
	}

	public void setWeekPlanListener(ExercisesWeekPlanListener weekPlanListener) {
		this.weekPlanListener = weekPlanListener;
	}

	/**
	 * Expects v to be a day cell whose icon is its descendant. Any id other than the first six
	 * falls through to Sunday.
	 */
	public void onWeekDayClick(View v) {
		GlancedIcon tmpView = null;
		int id = v.getId();
		if (id == R.id.wp_mon) {
			currentWeekDay = WeekDay.Monday;
			tmpView = (GlancedIcon) v.findViewById(R.id.wp_mon_icon);
		} else if (id == R.id.wp_tu) {
			currentWeekDay = WeekDay.Tuesday;
			tmpView = (GlancedIcon) v.findViewById(R.id.wp_tu_icon);
		} else if (id == R.id.wp_we) {
			currentWeekDay = WeekDay.Wednesday;
			tmpView = (GlancedIcon) v.findViewById(R.id.wp_we_icon);
		} else if (id == R.id.wp_th) {
			currentWeekDay = WeekDay.Thursday;
			tmpView = (GlancedIcon) v.findViewById(R.id.wp_th_icon);
		} else if (id == R.id.wp_fr) {
			currentWeekDay = WeekDay.Friday;
			tmpView = (GlancedIcon) v.findViewById(R.id.wp_fr_icon);
		} else if (id == R.id.wp_sa) {
			currentWeekDay = WeekDay.Saturday;
			tmpView = (GlancedIcon) v.findViewById(R.id.wp_sa_icon);
		} else {
			currentWeekDay = WeekDay.Sunday;
			tmpView = (GlancedIcon) v.findViewById(R.id.wp_su_icon);
		}
		// Repaints and notifies only when a different day's icon is hit. When a change happens,
		// setWeekPlanListener must already have been called, since the listener is invoked
		// unconditionally.
		if (currentBackgroundView != null
				&& currentBackgroundView.getId() != tmpView.getId()) {
			tmpView.updateFillColor(getResources().getColor(
					R.color.exercise_plan_selected_backgroun_color));
			// A colour int of 0 is fully transparent, which clears the previous day's highlight.
			currentBackgroundView.updateFillColor(0);
			currentBackgroundView.invalidate();
			currentBackgroundView = tmpView;
			currentBackgroundView.invalidate();
			invalidate();
			weekPlanListener.onWeekDayClick(currentWeekDay);
		}
	}
	
	/**
	 * Same repaint logic as a click, but currentWeekDay changes only when the day differs, and no
	 * listener is notified.
	 */
	public void setCurrentWeekDay(WeekDay weekDay){
		GlancedIcon tmpView = null;
		View v = null;
		switch (weekDay) {
		case Monday:
			v = findViewById(R.id.wp_mon);
			tmpView = (GlancedIcon) v.findViewById(R.id.wp_mon_icon);
			break;
		case Tuesday:
			v = findViewById(R.id.wp_tu);
			tmpView = (GlancedIcon) v.findViewById(R.id.wp_tu_icon);
			break;
		case Wednesday:
			v = findViewById(R.id.wp_we);
			tmpView = (GlancedIcon) v.findViewById(R.id.wp_we_icon);
			break;
		case Thursday:
			v = findViewById(R.id.wp_th);
			tmpView = (GlancedIcon) v.findViewById(R.id.wp_th_icon);
			break;
		case Friday:
			v = findViewById(R.id.wp_fr);
			tmpView = (GlancedIcon) v.findViewById(R.id.wp_fr_icon);
			break;
		case Saturday:
			v = findViewById(R.id.wp_sa);
			tmpView = (GlancedIcon) v.findViewById(R.id.wp_sa_icon);
			break;
		case Sunday:
			v = findViewById(R.id.wp_su);
			tmpView = (GlancedIcon) v.findViewById(R.id.wp_su_icon);
			break;

		default:
			break;
		}
		if (currentBackgroundView != null
				&& currentBackgroundView.getId() != tmpView.getId()) {
			tmpView.updateFillColor(getResources().getColor(
					R.color.exercise_plan_selected_backgroun_color));
			currentBackgroundView.updateFillColor(0);
			currentBackgroundView.invalidate();
			currentBackgroundView = tmpView;
			currentBackgroundView.invalidate();
			currentWeekDay = weekDay;
			invalidate();
		}
	}
	
	public WeekDay getCurrentWeekDay(){
		return currentWeekDay;
	}
	
	/**
	 * Only the image flag changes here; the selection fill and currentWeekDay are left as they
	 * are.
	 */
	public void setMarked(WeekDay weekDay, boolean isMarked){
		GlancedIcon tmpView = null;
		// Defaults to Monday's icon if the switch matches no case.
		int id = R.id.wp_mon_icon;
		switch (weekDay) {
		case Monday:
			id = R.id.wp_mon_icon;
			break;
		case Tuesday:
			id = R.id.wp_tu_icon;
			break;
		case Wednesday:
			id = R.id.wp_we_icon;
			break;
		case Thursday:
			id = R.id.wp_th_icon;
			break;
		case Friday:
			id = R.id.wp_fr_icon;
			break;
		case Saturday:
			id = R.id.wp_sa_icon;
			break;
		case Sunday:
			id = R.id.wp_su_icon;
			break;

		default:
			break;
		}
		tmpView = (GlancedIcon) findViewById(id);
		tmpView.setShowImage(isMarked);
		tmpView.invalidate();
	}
}
