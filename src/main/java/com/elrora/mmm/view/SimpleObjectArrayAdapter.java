/*
 * Shows each SimpleObjectRepresentation as a row with its title and a colored circle, and always
 * hides the arrow. Rows are recycled, but their child views are looked up again on every bind.
 */
package com.elrora.mmm.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.widgets.ArrowButton;
import com.elrora.mmm.widgets.RoundBarWidget;

import java.util.List;

public class SimpleObjectArrayAdapter<T extends SimpleObjectRepresentation<?>> extends ArrayAdapter<T>{

	public SimpleObjectArrayAdapter(Context context, int colId, List<T>  ml) {
		super(context, colId, ml);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View row = convertView;

        SimpleObjectRepresentation<?> mId = getItem(position);

        if(row == null)
        {
        	LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row =  vi.inflate(R.layout.simpleselector_item, parent, false);
        }

        TextView name = (TextView)row.findViewById(R.id.ss_title);
        RoundBarWidget widget = (RoundBarWidget)row.findViewById(R.id.ss_circle);
        ArrowButton arrow = (ArrowButton) row.findViewById(R.id.ss_arrow);
        arrow.setVisibility(View.INVISIBLE);

        // The circle takes its fill and stroke from the representation and is hidden when the fill
        // equals NO_COLOR. The base representation always returns NO_COLOR, so its circle is never
        // visible.
        name.setText(mId.representTitle());
        widget.setFillColor(mId.representColor());
        widget.setContourColor(mId.representStrokeColor());
        widget.setVisibility(mId.representColor() != SimpleObjectRepresentation.NO_COLOR ? View.VISIBLE : View.INVISIBLE);
    	widget.updateAttributes();
    	
        return row;
    }

}
