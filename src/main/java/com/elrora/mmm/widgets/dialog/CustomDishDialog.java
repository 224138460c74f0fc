package com.elrora.mmm.widgets.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

import com.elrora.mmm.R;

/**
 * Dialog asking for a dish name. Its layout must still hold the dialogYes, dialogNo, dialogTitle
 * and dialogMessage views, because the base class looks them up during construction.
 */
public class CustomDishDialog extends MMMDialog {
	
	private EditText dishNameField;
	
	public CustomDishDialog(Context context) {
		super(context);
		// Runs after the base constructor has already set custom_dish_dialog through initInflance,
		// so dishName can be found here.
		init();
	}
	
	public CustomDishDialog(Context context, String title, String message) {
		super(context, title, message);
		init();
	}
	
	private void init() {
			
		dishNameField = (EditText)findViewById(R.id.dishName);

		// Create a InputFilter for the EditText.
		// 
		// @param source  the new content string that the user wants to insert
		// @param start   the start offset in the source for the range we
		//                 we want to insert
		// @param end     the end offset (exclusive) of the range in
		//                 in the source we want to insert
		// @param dest    the content the new source will be inserted into
		// @param dstart  the start offset in the dest of the new content
		// @param dend    the end offset (exclusive) in the dest of the new
		//                 content
		// @return  Return the replacement string.  This may be the same as
		//                 source if no changes are to be made.  It may
		//                 also be the empty string if the
		//                 original must be deleted with no replacement
		//                 If null is returned it means no changes to be
		//                 made from source.
		//
		InputFilter filter = new InputFilter() {
		   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		      // Null keeps the typed text. An empty string drops the whole inserted chunk, so
		      // pasting "Pie!" inserts nothing rather than "Pie".
		      String s = null;
		      // Reject the whole input if it contains anything other than letters, digits or whitespace
		      char c;
		      for (int i = start; i < end; i++) {
		         c = source.charAt(i);
		         if (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c)) { 
		            s = "";
		            break;
		         } 
		      }
		      return s;
		   }
		};
		// This replaces any filters already on the field, including a length limit from the
		// layout.
		dishNameField.setFilters(new InputFilter[] {filter});
		
		// This replaces the base listener. With no yesListener or an empty name, the click is
		// ignored and the dialog stays open.
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(yesListener != null && getDishName() != null && getDishName().length() > 0) {
					yesListener.onClick(v);
					dismiss();
				}
			}
		});
	}
	
	@Override
	protected void initInflance() {
		setContentView(R.layout.custom_dish_dialog);
	}

	public String getDishName() {
		return dishNameField.getText() == null ? null : dishNameField.getText().toString();
	}

	public void setDishName(String dishName) {
		dishNameField.setText(dishName);
	}
	

}
