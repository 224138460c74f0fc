/*
 * Shows a single-button message dialog built from the layout returned by getContentViewId, hiding
 * the title when it is null or empty. The plain constructors dim the window at 0.3 and copy the
 * title's top margin onto the message. The Handler constructor skips both steps; on OK it
 * dismisses and then sends an empty message with the given what code. On either path, OK dismisses
 * the dialog.
 */
package com.elrora.mmm.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elrora.mmm.R;

public class MMMMessageBox extends Dialog {

	private final String title;
	private final String message;
	private Button ok;

	public MMMMessageBox(Context context) {
		this(context, "", "");
	}

	public MMMMessageBox(Context context, String title, String message) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.title = title;
		this.message = message;
		init();
	}

	public MMMMessageBox(Context context, String title, String message, final Handler handler, final int what) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.title = title;
		this.message = message;
		init(handler, what);
		
	}

	private TextView titleText;
	private TextView messageText;

	/**
	 * {@code Override} this to return custom layout resource ID.
	 * 
	 * @return {@link R.layout.message_box} if not overridden
	 *         
	 */
	protected int getContentViewId() {
		// Called from the constructor, so an override runs before its own class's fields are
		// initialized.
		return R.layout.message_box;
	}

	private void init() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.3f;
		getWindow().setAttributes(lp);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setContentView(getContentViewId());
		ok = (Button) findViewById(R.id.dialogOk);
		titleText = (TextView) findViewById(R.id.dialogTitle);
		titleText.setText(title);
		if (title == null || title.isEmpty()) {
			titleText.setVisibility(View.GONE);
		}
		messageText = (TextView) findViewById(R.id.dialogMessage); 
		messageText.setText(message);
		ViewGroup.MarginLayoutParams msgParams = (ViewGroup.MarginLayoutParams) messageText.getLayoutParams();
		ViewGroup.MarginLayoutParams ttParams = (ViewGroup.MarginLayoutParams) titleText.getLayoutParams();
		// Only the top margin changes, and it becomes the title's top margin even when the title
		// is hidden; for example, a title top margin of 16 gives the message 16 on top, while its
		// left, right and bottom margins stay as laid out.
		msgParams.setMargins(msgParams.leftMargin, ttParams.topMargin, msgParams.rightMargin, msgParams.bottomMargin);
		messageText.setLayoutParams(msgParams);
		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Simple method that dismiss message dialog on "ok" click and send message via handler any {@code what} param passed in.
	 * @param handler
	 * @param what
	 */
	private void init(final Handler handler, final int what) {
		setContentView(getContentViewId());
		ok = (Button) findViewById(R.id.dialogOk);
		titleText = (TextView) findViewById(R.id.dialogTitle);
		titleText.setText(title);
		if (title == null || title.isEmpty()) {
			titleText.setVisibility(View.GONE);
		}
		// This local shadows the messageText field, which stays null on this path.
		TextView messageText = (TextView) findViewById(R.id.dialogMessage);
		messageText.setText(message);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				// The message is sent after dismiss, on each OK click; the handler must be
				// non-null or the click throws.
				handler.sendEmptyMessage(what);
			}
		});
	}

}
