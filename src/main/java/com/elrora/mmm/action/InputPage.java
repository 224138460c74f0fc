/*
 * Abstract activity base for input pages that list items in a DetailedListSelector under an arrow
 * top border. Subclasses supply the layout id, the top border title and the itemSelector;
 * loadViews sets the layout and finds the shared views, and loadData then creates the database
 * helper and wheel manager and sets the title. Adding a row collapses the previous one, expands
 * the new one and posts a message whose handler scrolls the page down in portrait mode. The add
 * buttons start the group page for a result, and back returns RESULT_OK to the parent activity
 * when there is one, otherwise to this activity.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.business.Module;
import com.elrora.mmm.listener.ItemSelectorListener;
import com.elrora.mmm.manager.IntentManager;
import com.elrora.mmm.manager.WheelManager;
import com.elrora.mmm.widgets.selector.DetailedListSelector;
import com.elrora.mmm.widgets.topborder.ArrowsTopBorder;

/**
 * Base activity for the main input pages in the application.
 * Child classes should override the following methods
 * {@link #loadViews()} load the user interface part of the activity
 * {@link #loadData()} load the data part of the activity
 * 
 */
public abstract class InputPage<T extends PrimaryKeyDataHolder> extends ApplicationPage
implements ItemSelectorListener<T> {
	protected PatientDBHelper patientDB;
	protected ArrowsTopBorder topBorder;
	/**
	 * Assigned by the subclass; addToSelector, the add buttons and the scroll handler all read it.
	 */
	protected DetailedListSelector<T> itemSelector;
	protected Handler scrollHandler;
	protected Button addButton;

	public static final int DEFAULT_STEPWHEEL_INTERVAL = 100;

	protected WheelManager wheelManager;

	/**
	 * Fallback height used in the scroll distance when the layout has no top border view.
	 */
	int topBorderHeight = 50;

	/**
	 * Set once in initCommonComponents; a square screen counts as portrait.
	 */
	protected boolean isLandscape = false;

	protected abstract int getContentViewId();

	protected void initDBHelpers() {
		patientDB = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
		wheelManager = new WheelManager();
	}

	protected void loadViews() {
		setContentView(getContentViewId());
		initCommonComponents();
	}

	protected void loadData() {
		initDBHelpers();
		initTopBorderTitle();
	}

	/**
	 * Display mode is read before the scroll handler is created, because the handler checks
	 * isLandscape when it runs.
	 */
	protected void initCommonComponents() {
		initDisplayMode();
		initTopBorder();
		initScrollHandler();
		this.addButton = (Button) findViewById(R.id.add_button);
	}

	protected void initTopBorder() {
		View tb = findViewById(R.id.inputPageTopBorder);
		if (tb != null) {
			this.topBorder = (ArrowsTopBorder) tb;
			// Replaces the default of 50 with the measured height, so the scroll distance uses the
			// real border height.
			this.topBorderHeight = topBorder.getHeight();
		}
	}

	private void initDisplayMode() {
		//current resolution of device
		Point point = new Point();
		getWindowManager().getDefaultDisplay().getSize(point);
		// Landscape only when the width is strictly greater than the height, for example 1280x800.
		isLandscape = point.x > point.y;
	}

	protected abstract void initTopBorderTitle();

	/**
	 * Only one row stays expanded: the previously current row is collapsed before the new row
	 * becomes current and expanded.
	 */
	protected View addToSelector(T abstractItem) {
		View added = this.itemSelector.addRow(abstractItem);
		if(this.itemSelector.getCurrentView() != null) this.itemSelector.collapseRow(this.itemSelector.getCurrentView());
		this.itemSelector.setCurrentView(added);
		this.itemSelector.expandRow(added);
		// the scroll is done through the handler
		Message m = new Message();
		// The handler runs later on the thread that created it, after this method has returned and
		// the new row is in the selector.
		this.scrollHandler.sendMessage(m);
		return added;
	}

	public void onAddBtnClick(View view) {
		Module module = getModule();
		Intent intent = new Intent();
		intent.setClass(this, getGroupPageClass());
		intent.putExtra("SHOW_ADDITIONAL", showAdditional());
		intent.putExtra("MODULE", module);   
		// Tag names are taken from the items already in the selector.
		IntentManager.setTagNames(intent, itemSelector.getItems());
		startActivityForResult(intent, 0);
	}
	
	public void onCustomAddBtnClick(View view) {
		Module module = getModule();
		Intent intent = new Intent();
		intent.setClass(this, getGroupPageClass());
		// Same request as onAddBtnClick plus the fromcustomdish flag, so the group page can tell
		// the two buttons apart.
		intent.putExtra("fromcustomdish", true);
		intent.putExtra("SHOW_ADDITIONAL", showAdditional());
		intent.putExtra("MODULE", module);
		IntentManager.setTagNames(intent, itemSelector.getItems());
		startActivityForResult(intent, 0);
	}

	protected boolean showAdditional() {
		return true;
	}

	protected void initScrollHandler() {
		this.scrollHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Scrolls well past the content, for example an 800 px selector plus a 50 px
				// border plus 500 gives 1350 px.
				int height = InputPage.this.itemSelector.getHeight() + InputPage.this.topBorderHeight + 500;
				// scrollBy method of the scroller is called, only when 
				// application is visualized in portrait mode.
				if (!isLandscape) {
					((ScrollView)findViewById(R.id.scroller)).scrollBy(0, height);
				}
			}
		};
	}

	public void onItemClick() {
		this.wheelManager.hideWheel();
	}

	@Override
	public void onBackPressed() {
		this.onBackPressed(null);
	}

	protected void onBackPressed(Intent intent) {
		if (intent == null) {
			intent = new Intent();
		}
		// A page hosted inside another activity reports its result to that parent, otherwise to
		// itself; both use RESULT_OK.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, intent);
		} else {
			getParent().setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}
}
