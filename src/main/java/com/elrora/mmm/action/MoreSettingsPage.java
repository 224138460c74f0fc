/*
 * Settings page that only sets its layout; it loads and reloads no data.
 */
package com.elrora.mmm.action;

import com.elrora.mmm.R;

public class MoreSettingsPage extends ApplicationPage {

	@Override
	protected void loadViews() {
		setContentView(R.layout.setting_page_more_settings);
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void reloadData() {}

}
