/*
 * Builds one page of a slide show from three parallel resource tables indexed by the slide
 * position. create stores the position in the fragment's arguments, and onCreateView reads it back
 * to pick the picture, header and text. Keeping the position in the arguments rather than in a
 * field lets the platform re-create the fragment with the same slide.
 */
package com.elrora.mmm.action;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.mmm.R;

/**
 * One slide of InfoSlidePage: picture, header and text of the slide at the given position.
 */
public class InfoSlidePageFragment extends Fragment {

	private static final String ARG_POSITION = "position";

	/**
	 * The three arrays are parallel: index i of each belongs to the same slide, so all must keep
	 * ten entries in the same order, and a position outside 0 to 9 throws
	 * ArrayIndexOutOfBoundsException in onCreateView.
	 */
	private static final int[] IMAGES = { R.drawable.info_slide_1, R.drawable.info_slide_2, R.drawable.info_slide_3,
			R.drawable.info_slide_4, R.drawable.info_slide_5, R.drawable.info_slide_6, R.drawable.info_slide_7,
			R.drawable.info_slide_8, R.drawable.info_slide_9, R.drawable.info_slide_10 };

	private static final int[] HEADERS = { R.string.is_header_1, R.string.is_header_2, R.string.is_header_3,
			R.string.is_header_4, R.string.is_header_5, R.string.is_header_6, R.string.is_header_7,
			R.string.is_header_8, R.string.is_header_9, R.string.is_header_10 };

	private static final int[] TEXTS = { R.string.is_text_1, R.string.is_text_2, R.string.is_text_3,
			R.string.is_text_4, R.string.is_text_5, R.string.is_text_6, R.string.is_text_7, R.string.is_text_8,
			R.string.is_text_9, R.string.is_text_10 };

	/**
	 * The platform keeps the arguments bundle when it re-creates the fragment, so the position
	 * survives.
	 */
	public static InfoSlidePageFragment create(int position) {
		InfoSlidePageFragment fragment = new InfoSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int position = getArguments().getInt(ARG_POSITION);
		View view = inflater.inflate(R.layout.fragment_info_slide_page, container, false);
		((ImageView) view.findViewById(R.id.info_slide_image)).setImageResource(IMAGES[position]);
		((TextView) view.findViewById(R.id.info_slide_header)).setText(HEADERS[position]);
		((TextView) view.findViewById(R.id.info_slide_text)).setText(TEXTS[position]);
		return view;
	}
}
