/*
 * Builds a dimmed, translucent yes/no dialog whose layout a subclass can replace by overriding
 * initInflance, which runs during construction before the buttons and text views are looked up.
 * Both buttons call the public listener fields and then dismiss. The fields are read at click
 * time, so listeners can be assigned after construction. Cancelling routes to noListener, passing
 * the no button as its view.
 */
package com.elrora.mmm.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrora.mmm.R;

public class MMMDialog extends Dialog{
	
	private String title;
	private String message;
	
	protected Button yes;
	private Button no;
	
	public View.OnClickListener yesListener;
	public View.OnClickListener noListener;

	
	public MMMDialog(Context context) {
		this(context, "", "");
	}
	
	public MMMDialog(Context context, String title, String message) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.title = title;
		this.message = message;
		init();
	}
	
	private void init() {
		// The 0.3 dim amount only takes effect because FLAG_DIM_BEHIND is set next.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.3f;
		getWindow().setAttributes(lp);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// Any layout supplied here must contain dialogYes, dialogNo, dialogTitle and
		// dialogMessage, because the lookups below are used without null checks; since this runs
		// from the base constructor, subclass field initializers have not run yet.
		initInflance();
		yes = (Button) findViewById(R.id.dialogYes);
		no = (Button) findViewById(R.id.dialogNo);
		
		if(title == null || title.equals("")) {
			TextView t = (TextView)findViewById(R.id.dialogTitle);
			TextView m = (TextView)findViewById(R.id.dialogMessage);
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)m.getLayoutParams();
			// With no title, the message takes the title's top margin, so it starts where the
			// hidden title would have.
			lParams.topMargin = ((LinearLayout.LayoutParams)t.getLayoutParams()).topMargin;
			m.setLayoutParams(lParams);
			t.setVisibility(View.GONE);
			m.setText(message);
		} else {
			((TextView)findViewById(R.id.dialogTitle)).setText(title);
			((TextView)findViewById(R.id.dialogMessage)).setText(message);
		}
		
		no.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						if(noListener != null) {
							noListener.onClick(v);
						}
						dismiss();
					}
				});
		
		yes.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(yesListener != null) {
					yesListener.onClick(v);
				}
				dismiss();
			}
		});
		
		setOnCancelListener(new OnCancelListener() {
			
			// Cancelling already closes the dialog, so only the listener is called here; one
			// noListener serves both the no button and cancel.
			public void onCancel(DialogInterface dialog) {
				if(noListener != null) {
					noListener.onClick(no);
				}
			}
		});
	}
	
	protected void initInflance() {
		setContentView(R.layout.dialog);
	}

}
