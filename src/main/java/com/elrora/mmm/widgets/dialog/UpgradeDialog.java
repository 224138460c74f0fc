/*
 * Shows the not-authorized title and message in the upgrade layout and makes yes start the
 * UpgradePage activity, after which the base yes handler dismisses the dialog.
 */
package com.elrora.mmm.widgets.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elrora.mmm.R;
import com.elrora.mmm.action.UpgradePage;

public class UpgradeDialog extends MMMDialog{

	public UpgradeDialog(final Context context) {
		super(context, context.getResources().getString(R.string.not_authorized_title),
				context.getResources().getString(R.string.not_authorized_message));
		init(context);
	}
	
	@Override
	protected void initInflance() {
		setContentView(R.layout.upgrade_dialog);
	}
	
	private void init(final Context context) {
		// Assigned after the base constructor has wired the buttons; this works because the base
		// handler reads yesListener on each click.
		yesListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(context, UpgradePage.class);
				context.startActivity(i);
			}
		};
	}

}
