/*
 * Shows a list of simple objects, one row each, with a title, an optional colored circle, an arrow
 * and a bottom divider, and records which enabled row was clicked. A click stores the element in
 * selected and forwards the view to onRowSelectedListener, which must be set before an enabled row
 * is clicked. The divider is hidden on the row added most recently and shown again on the row
 * before it, so among rows added in sequence only the last has no divider.
 */
package com.elrora.mmm.widgets.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.view.SimpleObjectRepresentation;
import com.elrora.mmm.widgets.ArrowButton;
import com.elrora.mmm.widgets.RoundBarWidget;

public class SimpleObjectSelector<T extends SimpleObjectRepresentation<?>> extends AbstractSelector<T> {
	
	/**
	 * Holds the previous row so its divider can be shown again when the next row arrives.
	 */
	private View lastAdded;
	private T selected;
	private View.OnClickListener onRowSelectedListener;

	public SimpleObjectSelector(Context context) {
		super(context);
        itemLayoutId = R.layout.simpleselector_item;
	}
	
	public SimpleObjectSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
        itemLayoutId = R.layout.simpleselector_item;
	}
	
	@Override
	public void onRowAdded(final T element, View view) {
		items.put(view, element);
		
		RoundBarWidget rdw = (RoundBarWidget)view.findViewById(R.id.ss_circle);
		// When the circle is hidden the enabled check is skipped, so a disabled row without a
		// circle keeps its normal title and arrow colors.
		if( !element.circleVisible ) {
			rdw.setVisibility(INVISIBLE);
		}
		else {
			// Disabled rows are greyed out and lose their circle.
			if( !element.enabled ) {
				((TextView)view.findViewById(R.id.ss_title)).setTextColor(getResources().getColor(R.color.items_disable_text));
				((ArrowButton)view.findViewById(R.id.ss_arrow)).setColor(getResources().getColor(R.color.items_disable_text));
				rdw.setVisibility(INVISIBLE);
			} else {
				rdw.setFillColor(element.representColor());
                rdw.setContourColor(element.representStrokeColor());
			}
		}
		((TextView) view.findViewById(R.id.ss_title)).setText(element.representTitle());
		
		view.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Clicks on disabled rows are ignored, and selected keeps its earlier value.
				if( element.enabled ) {
					selected = element;
					SimpleObjectSelector.this.onRowSelectedListener.onClick(view);
				}
			}
			
		});
		
		// The previous last row gets its divider back now that another row follows it.
		if( lastAdded != null ) {
			View divider = lastAdded.findViewById(R.id.si_divider);
			divider.setVisibility(View.VISIBLE);
		}
		
		lastAdded = view;
		View divider = lastAdded.findViewById(R.id.si_divider);
		divider.setVisibility(View.GONE);
	}

	@Override
	public void onRowRemoved( View view) {
		items.remove(view);
	}
	
	@Override
	public void onRowChanged( T element, View view) {
		
	}
	
	public T getSelected() {
		return selected;
	}

	public View.OnClickListener getOnRowSelectedListener() {
		return onRowSelectedListener;
	}

	public void setOnRowSelectedListener(View.OnClickListener onRowSelectedListener) {
		this.onRowSelectedListener = onRowSelectedListener;
	}

	@Override
	public void onAllRowRemoved() {
		items.clear();
		
	}
}
