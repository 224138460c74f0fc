/*
 * Info area that inflates the medicine_info_area layout into itself and sets its left label from a
 * string resource, building on RegsArea.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.elrora.mmm.R;
import com.elrora.mmm.widgets.infoarea.RegsArea;

public class MedicineInfoArea extends RegsArea {

	  public MedicineInfoArea(Context context) {
		    super(context);
		    initView();
		  }

		  public MedicineInfoArea(Context context, AttributeSet attrs) {
		    super(context, attrs);
		    initView();
		  }
		  
		  protected void initInflance(Context context)
		  {
			    LayoutInflater inflater = LayoutInflater.from(context);
			    inflater.inflate(R.layout.medicine_info_area, this);
			    
		  }
		  
		  private void initView()
		  {
		    setLeftRegsText(getResources().getText(R.string.medicine_reg_left));
		   }
}
