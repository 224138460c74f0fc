/*
 * A Rectangle subclass that draws one bitmap, loaded from its icon attribute, over the base
 * drawing. drawContent centres the bitmap at natural size when it fits. Otherwise it scales the
 * bitmap into the largest centred square. onMeasure sizes the view from the bitmap unless the
 * parent fixes the size. The icon attribute is effectively required, since measuring and drawing
 * both read the bitmap's dimensions.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.elrora.mmm.R;

public class GlancedIcon extends Rectangle{

	private Bitmap icon;
	/**
	 * When false, drawContent draws nothing; callers invalidate after changing it.
	 */
	private boolean showImage = true;
	private final Paint iconPaint = new Paint();
	
	public GlancedIcon(Context context) {
		super(context);
	}
	
	public GlancedIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GlancedIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void initAttributes(Context context, AttributeSet attrs) {
		super.initAttributes(context, attrs);
		// Reads the GlancedIcon styleable on top of what the base class reads; the bitmap stays
		// null when the icon attribute is absent.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlancedIcon);
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++) { 
			int attr = a.getIndex(i);
			switch (attr) 
			{
		        case R.styleable.GlancedIcon_icon:
		        	int iconResId = a.getResourceId(R.styleable.GlancedIcon_icon, 0);
		        	icon = BitmapFactory.decodeResource(getResources(), iconResId);
			}
		}
		// The TypedArray must be recycled after use so the framework can reuse it.
		a.recycle();
	}
	
	@Override
	protected void drawContent(Canvas canvas) {
		if(showImage){
			int left = (getWidth() - icon.getWidth()) / 2;
			int top = (getHeight() - icon.getHeight() ) / 2;
			
			// A negative offset means the bitmap is larger than the view on that axis, so it is
			// scaled instead.
			if(left >= 0 && top >= 0){
				canvas.drawBitmap(icon, left, top, iconPaint);
			}else{
				left = 0;
				top = 0;
				int right = getWidth();
				int bottom = getHeight();
				
				// For a 60x40 view and a 48x48 bitmap, top is -4, so it scales: width exceeds
				// height, left becomes 10 and right 50, giving a centred 40x40 square. Non-square
				// bitmaps are stretched to that square.
				if(right < bottom){
					top = (bottom - right) / 2;
					bottom = top + right;
				}else{
					if(getWidth() > getHeight()){
						left = (right - bottom) / 2;
						right = left + bottom;
					}
				}
				canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), 
						new Rect(left, top, right, bottom), iconPaint);
			}			
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		 int widthMode = MeasureSpec.getMode(widthMeasureSpec);
         int heightMode = MeasureSpec.getMode(heightMeasureSpec);
         
         int widthSize = MeasureSpec.getSize(widthMeasureSpec);
         int heightSize = MeasureSpec.getSize(heightMeasureSpec);

         int width;
         int height;

         width = calculateLayoutWidth(widthSize, widthMode);
         height = calculateLayoutHeight(heightSize, heightMode);
         
         setMeasuredDimension(width, height);
	}
	
    /**
     * EXACTLY takes the parent's size. Otherwise the bitmap width is raised to the suggested
     * minimum and, under AT_MOST, capped by the bound, so a 48-pixel icon under AT_MOST 40
     * measures 40.
     */
    private int calculateLayoutWidth(int widthSize, int mode) {
        int width = icon.getWidth();
        if (mode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            width = Math.max(width, getSuggestedMinimumWidth());
            if (mode == MeasureSpec.AT_MOST) {
                if (widthSize < width) {
                    width = widthSize;
                }
            }
        }
        return width;
    }
    
    /**
     * Same rules as the width: EXACTLY wins, otherwise the bitmap height is raised to the
     * suggested minimum and capped under AT_MOST.
     */
    private int calculateLayoutHeight(int heightSize, int mode) {
        int height = icon.getHeight();
        if (mode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = Math.max(height, getSuggestedMinimumHeight());
            if (mode == MeasureSpec.AT_MOST) {
                if (heightSize < height) {
                    height = heightSize;
                }
            }
        }
        return height;
    }

	public boolean isShowImage() {
		return showImage;
	}

	public void setShowImage(boolean showImage) {
		this.showImage = showImage;
	}
}
