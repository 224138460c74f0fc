/*
 * Shows a row of three stars as lit or unlit by toggling paired on/off images taken from a given
 * layout.
 */
package com.elrora.mmm.business;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elrora.mmm.R;

public class Stars {

	private static final int STARS_COUNT = 3;

	private final ImageView[] stars_on = new ImageView[STARS_COUNT];
	private final ImageView[] stars_off = new ImageView[STARS_COUNT];

	public Stars(final LinearLayout container) {
		loadViews(container);
	}

	/**
	 * Exactly one image of each pair is visible, and star i is lit when starsCount exceeds i. With
	 * 2, stars 0 and 1 are lit and star 2 is unlit; 0 or less unlights all, and 3 or more lights
	 * all.
	 */
	public void setLightStarsCount(final int starsCount) {
		for (int i = 0; i < STARS_COUNT; i++) {
			stars_on[i].setVisibility(starsCount > i ? View.VISIBLE : View.GONE);
			stars_off[i].setVisibility(starsCount < i + 1 ? View.VISIBLE : View.GONE);
			stars_on[i].invalidate();
			stars_off[i].invalidate();
		}
	}

	private void loadViews(final LinearLayout container) { 
		
		stars_on[0] = (ImageView)container.findViewById(R.id.star_1_on);
		stars_on[1] = (ImageView)container.findViewById(R.id.star_2_on);
		stars_on[2] = (ImageView)container.findViewById(R.id.star_3_on);

		stars_off[0] = (ImageView)container.findViewById(R.id.star_1_off);
		stars_off[1] = (ImageView)container.findViewById(R.id.star_2_off);
		stars_off[2] = (ImageView)container.findViewById(R.id.star_3_off);

	}

}
