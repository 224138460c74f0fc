/*
 * Draws a row of dots, one per page, and tracks a ViewPager through its page-change callbacks.
 * setPageCount and setCurrentpage set the state directly, while the three listener methods update
 * the current page, the page being scrolled and the scroll offset; each of these redraws. When the
 * pager is idle, onDraw draws every dot plus a highlight on the current page; while scrolling, it
 * crossfades the highlight between scrollPage and the next dot by the offset. onMeasure sizes the
 * view to fit the row unless given an exact size.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.mmm.R;

public class PageIndicator extends View implements ViewPager.OnPageChangeListener{
	
    /**
     * Dot radius in pixels; dot centres sit 3 radii apart, which leaves one radius of gap between
     * dots.
     */
    private static final float CIRCLE_RADIUS = 6;
	private static final float STROKE_WIDTH = 1.5f;

    private int pageCount;
    private int currentPage;
    /**
     * Left page of the pair being scrolled, with the offset below as the fraction moved toward the
     * next page, both taken from onPageScrolled.
     */
    private int scrollPage;
    /**
     * Any state other than idle switches onDraw to the crossfade drawing.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private float scrollPageOffset;
    private final Paint pageFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Alphas of the two fill colours as loaded; kept because onDraw overwrites the paints' alpha
	 * while crossfading.
	 */
	private int defaultFillColorAlpha;
	private int currentPageFillColorAlpha;
	private final Paint currentPageFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


	public PageIndicator(Context context) {
		super(context);
		init(context);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // In the layout editor init is skipped, so the paints keep their defaults and no colour
        // resources are read.
        if (this.isInEditMode()) {
            return;
        }
		init(context);
	}
	

	private void init(Context context) {
		
		Resources res= context.getResources();

		pageFillPaint.setStyle(Style.FILL);
		pageFillPaint.setColor(res.getColor(R.color.page_indicator_fill_color));
		
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setColor(res.getColor(R.color.page_indicator_stroke_color));
		strokePaint.setStrokeWidth(STROKE_WIDTH);
		
		currentPageFillPaint.setStyle(Style.FILL);
		currentPageFillPaint.setColor(res.getColor(R.color.page_indicator_current_fill_color));
		
		defaultFillColorAlpha = pageFillPaint.getAlpha();
		currentPageFillColorAlpha = currentPageFillPaint.getAlpha();

	
	}
	
	/**
	 * Sets both the current and the scroll page, so a later scroll draw starts from the same dot.
	 */
	public void setCurrentpage(int page){
		currentPage = page;
		scrollPage = page;
		invalidate();
	}

	public int getCurrentPage() {
		return currentPage;
	}
	
	public void setPageCount(int count){
		pageCount = count;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		// An out-of-range current page is clamped; setCurrentpage invalidates and this pass draws
		// nothing, so the dots appear on the next pass.
		if (pageCount == 0) {
			return;
		}

		if(currentPage >= pageCount){
			setCurrentpage(pageCount -1);			
			return;	
		}
		if(currentPage < 0){
			setCurrentpage(0);			
			return;
		}
		

        final int paddingLeft = getPaddingLeft();
        final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0f;


        // Centre of the first dot, with a row of pageCount*3r - r centred in the padded width. Width
        // 200, no padding, 4 pages: 6 + 100 - 33 = 73, then 91, 109, 127.
        final float left = paddingLeft + CIRCLE_RADIUS + ((getWidth() - paddingLeft - getPaddingRight()) / 2.0f)
                - (pageCount * (CIRCLE_RADIUS * 3) - CIRCLE_RADIUS) / 2;

        // With a stroke width of 1.5 the fill radius is 5.25, leaving the stroke ring at full
        // radius around it; with no stroke the fill takes the full radius and the ring is skipped.
        float fillRadius = CIRCLE_RADIUS;
        if (strokePaint.getStrokeWidth() > 0) {
        	fillRadius -= strokePaint.getStrokeWidth() / 2.0f;
        }
        

        // Reset on every pass because the scrolling branch leaves reduced alphas on the paints.
        pageFillPaint.setAlpha(defaultFillColorAlpha);
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
        	currentPageFillPaint.setAlpha(currentPageFillColorAlpha);

            for (int iLoop = 0; iLoop < pageCount; iLoop++) {
                if (pageFillPaint.getAlpha() > 0) {
                    canvas.drawCircle(left + (iLoop * (CIRCLE_RADIUS * 3)), cy, fillRadius, pageFillPaint);
                }
                if (fillRadius != CIRCLE_RADIUS) {
                    canvas.drawCircle(left + (iLoop * (CIRCLE_RADIUS * 3)), cy, CIRCLE_RADIUS, strokePaint);
                }
            }
            canvas.drawCircle(left + (currentPage * (CIRCLE_RADIUS * 3)), cy, CIRCLE_RADIUS, currentPageFillPaint);
            return;
        }
       
        // While scrolling, every dot except scrollPage and the one after it is drawn plain; those
        // two crossfade.
        for (int iLoop = 0; iLoop < scrollPage; iLoop++) {
            if (pageFillPaint.getAlpha() > 0) {
                canvas.drawCircle(left + (iLoop * (CIRCLE_RADIUS * 3)), cy, fillRadius, pageFillPaint);
            }
            if (fillRadius != CIRCLE_RADIUS) {
                canvas.drawCircle(left + (iLoop * (CIRCLE_RADIUS * 3)), cy, CIRCLE_RADIUS, strokePaint);
            }
        }
        for (int iLoop = scrollPage + 2; iLoop < pageCount; iLoop++) {
            if (pageFillPaint.getAlpha() > 0) {
                canvas.drawCircle(left + (iLoop * (CIRCLE_RADIUS * 3)), cy, fillRadius, pageFillPaint);
            }
            if (fillRadius != CIRCLE_RADIUS) {
                canvas.drawCircle(left + (iLoop * (CIRCLE_RADIUS * 3)), cy, CIRCLE_RADIUS, strokePaint);
            }
        }
        
        // The highlight fades out of scrollPage as the offset grows. For example, at offset 0.25
        // this dot gets the highlight at 75% of its alpha and the plain fill at 25%, and the next
        // dot gets the reverse.
        pageFillPaint.setAlpha((int) (defaultFillColorAlpha * (scrollPageOffset)));
		currentPageFillPaint.setAlpha((int) (currentPageFillColorAlpha * (1.0f - scrollPageOffset)));

        if (pageFillPaint.getAlpha() > 0) {
            canvas.drawCircle(left + (scrollPage * (CIRCLE_RADIUS * 3)), cy, fillRadius, pageFillPaint);
        }
        
        if (fillRadius != CIRCLE_RADIUS) {
            canvas.drawCircle(left + (scrollPage * (CIRCLE_RADIUS * 3)), cy, CIRCLE_RADIUS, strokePaint);
        }
        canvas.drawCircle(left + (scrollPage * (CIRCLE_RADIUS * 3)), cy, CIRCLE_RADIUS, currentPageFillPaint);
        
        // On the last page there is no next dot to fade into.
        if(scrollPage + 1 >= pageCount)
        	return;
        

        pageFillPaint.setAlpha((int) (defaultFillColorAlpha * (1.0f - scrollPageOffset)));
		currentPageFillPaint.setAlpha((int) (currentPageFillColorAlpha * (scrollPageOffset)));

        if (pageFillPaint.getAlpha() > 0) {
            canvas.drawCircle(left + ((scrollPage + 1) * (CIRCLE_RADIUS * 3)), cy, fillRadius, pageFillPaint);
        }
        
        if (fillRadius != CIRCLE_RADIUS) {
            canvas.drawCircle(left + ((scrollPage + 1) * (CIRCLE_RADIUS * 3)), cy, CIRCLE_RADIUS, strokePaint);
        }
        canvas.drawCircle(left + ((scrollPage + 1) * (CIRCLE_RADIUS * 3)), cy, CIRCLE_RADIUS, currentPageFillPaint);
        
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Each listener callback stores the pager state and redraws.
		scrollState = state;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a drag or settle currentPage is left alone; onPageSelected updates it.
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			currentPage = position;
		}
		
		scrollPage = position;
		scrollPageOffset = positionOffset;
		invalidate();
		
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);

    }
    
    /**
     * An exact spec is used as given; otherwise the width fits the row: 2r per dot plus r between
     * dots, plus padding and 1. For example, 4 pages with no padding give 48 + 18 + 1 = 67;
     * AT_MOST caps the result at the spec size.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
        	result = (int) (getPaddingLeft() + getPaddingRight() + (CIRCLE_RADIUS * 2 * pageCount)
                    + (CIRCLE_RADIUS * (pageCount - 1)) + 1);
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
    
    /**
     * Same rule for height: one dot diameter plus padding and 1, which is 13 with no padding.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = (int)(CIRCLE_RADIUS* 2 + getPaddingTop() + this.getPaddingBottom() + 1);
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

}
