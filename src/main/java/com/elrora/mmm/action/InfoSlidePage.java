/*
 * Shows ten info slides in a swipeable pager, with a page indicator that follows the swipes and a
 * close handler that ends the screen. loadViews builds both views, sizes the indicator and
 * registers it as the pager's page-change listener so it moves with each swipe. The inner adapter
 * builds each slide fragment when asked for its position.
 */
package com.elrora.mmm.action;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elrora.mmm.R;
import com.elrora.mmm.widgets.PageIndicator;

public class InfoSlidePage extends ApplicationPage {

	/**
	 * Used for both the adapter's count and the indicator's page count, so changing it keeps the
	 * two in step.
	 */
	public static final int	NUM_PAGES = 10;

	private ViewPager		viewPager;
	private PagerAdapter	pagerAdapter;
	private PageIndicator   pageIndicator;
	
	public void onCloseClick(View v){
		finish();
	}
	
	@Override
	protected void loadViews() {
		this.setContentView(R.layout.info_slide_page);
		pageIndicator = (PageIndicator)findViewById(R.id.isp_page_indicator);
		pageIndicator.setPageCount(NUM_PAGES);
		pageIndicator.setCurrentpage(0);
		viewPager = (ViewPager) findViewById(R.id.info_slide_pager);
		// getFragmentManager returns the framework manager, matching the v13
		// FragmentStatePagerAdapter, which works with android.app fragments.
		pagerAdapter = new InfoSlidePagerAdapter(getFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageIndicator);
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void reloadData() {
	}

	private class InfoSlidePagerAdapter extends FragmentStatePagerAdapter {

		public InfoSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return InfoSlidePageFragment.create(position);
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}

}
