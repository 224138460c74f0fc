/*
 * Draws a two-state capsule switch. The knob centre mXCenter splits the capsule into a left area
 * painted in the on colours and a right area in the off colours, with an optional shine, a mark on
 * each side and a round knob. onDraw reads the size, places the knob once from mDirection, clamps
 * it, then builds every path from mXCenter, so moving the knob only needs a new mXCenter and a
 * redraw. onTouchEvent sorts each event into knob, left half or right half and calls empty hook
 * methods for subclasses to fill in. setEnabled chooses between the configurable colours and fixed
 * disabled ones and is where the fill, line and text paints get their colours.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.mmm.R;

public class MMMButton extends View
{

	   // Colors
	   protected int mFillOnOverColor;
	   protected int mFillOffOverColor;
	   protected int mLineOnColor;
	   protected int mLineOffColor;
	   protected int mTextOnColor;
	   protected int mTextOffColor ;
	   
	   /**
	    * Set by setEnabled; when false, onTouchEvent ignores input but still consumes it.
	    */
	   protected boolean enabled = true;

	 
	   // Paint tools
	   private Paint fillOffOver;
	   private Paint lineOff;
	   private Paint fillOnOver;
	   private Paint fillUnderOn;
	   private Paint fillUnderOff;
	   private Paint fillCircle;
	   private Paint fillGrad;
	   private Paint lineOn;
	   private Paint textOn;
	   private Paint textOff;
	 
	   /**
	    * Drawable height and width, refreshed at the start of every onDraw; all paths and knob
	    * geometry are derived from them.
	    */
	   protected float mHeight;
	   protected float mWidth;
	   /**
	    * Knob centre minus touch x, recorded when a touch lands on the knob.
	    */
	   protected float mXOffset;
	   /**
	    * Horizontal knob centre in view pixels; it is the seam between the on and off fills and is
	    * clamped to [mHeight/2, mWidth - mHeight/2] on each draw.
	    */
	   protected float mXCenter;
	   protected boolean mKnobDown;
	   /**
	    * -1 means on and 1 means off; read by isOn and placeKnob.
	    */
	   protected int mDirection;
	 
	   protected boolean blocked;

	   /**
	    * False until the first draw has placed the knob; setIsOn clears it so the next draw places
	    * it again.
	    */
	   private boolean initialzed;
	   private boolean mDrawKnob;
	   private boolean mDrawShine;

		//for disabled buttons
		private static final int mFillOffOverColorDisabled = 0xffb5b5b5;
		private static final int mFillOnOverColorDisabled = 0xff6483a0;
		private static final int mLineOffColorDisabled = 0xff828282;
		private static final int mLineOnColorDisabled = 0xff385d6d;
		private static final int mTextOffColorDisabled =0xff727272;
		private static final int mTextOnColorDisabled = Color.LTGRAY;

	   
	   /**
	    * All three constructors set the same defaults before init, which depends on them because
	    * setEnabled(true) copies the colour fields into the paints.
	    */
	   public MMMButton(Context context) {
	      super(context);
	      mFillOnOverColor = 0xff3a79bc;
	      mFillOffOverColor = 0xffe2e2e2;
	      mLineOnColor = 0xff115072;
	      mLineOffColor = 0xff353535;
	      mTextOnColor = Color.WHITE;
	      mTextOffColor = Color.GRAY;
	      mXOffset = 0;      
	      mXCenter = 0;      
	      initialzed = false;
	      mKnobDown = false;
	      mDirection = 1;
	      blocked = false;
	      mDrawKnob = true;
	      mDrawShine = true;
	      init();
	   }
	 
	   public MMMButton(Context context, AttributeSet attrs) {
	      super(context, attrs);
	      mFillOnOverColor = 0xff3a79bc;
	      mFillOffOverColor = 0xffe2e2e2;
	      mLineOnColor = 0xff115072;
	      mLineOffColor = 0xff353535;
	      mTextOnColor = Color.WHITE;
	      mTextOffColor = Color.GRAY;
	      mXOffset = 0;
	      mXCenter = 0;
	      initialzed = false;
	      mKnobDown = false;
	      mDirection = 1;
	      blocked = false;
	      mDrawKnob = true;
	      mDrawShine = true;
	      init();
	   }
	 
	   public MMMButton(Context context, AttributeSet attrs, int defStyle) {
	      super(context, attrs, defStyle);
	      mFillOnOverColor = 0xff3a79bc;
	      mFillOffOverColor = 0xffe2e2e2;
	      mLineOnColor = 0xff115072;
	      mLineOffColor = 0xff353535;
	      mTextOnColor = Color.WHITE;
	      mTextOffColor = Color.GRAY;
	      mXOffset = 0;
	      mXCenter = 0;
	      initialzed = false;
	      mKnobDown = false;
	      mDirection = 1;
	      blocked = false;
	      mDrawKnob = true;
	      mDrawShine = true;
	      init();
	   }
	 
	   /**
	    * The colour setters only store the value; the paints take it when setEnabled(true) next
	    * runs, and nothing here triggers a redraw.
	    */
	   public void fillOnOverColor(int fillOnOverColor) {
	      mFillOnOverColor = fillOnOverColor;
	   }
	   
	   public void fillOffOverColor(int fillOffOverColor) {
		      mFillOffOverColor = fillOffOverColor;
		   }

	   
	   public void lineOnColor(int lineOnColor) {
	      mLineOnColor = lineOnColor;
	   }

	   public void lineOffColor(int lineOffColor) {
	      mLineOffColor = lineOffColor;
	   }

	   public void textOnColor(int textOnColor) {
	      mTextOnColor = textOnColor;
	   }

	   public void textOffColor(int textOffColor) {
	      mTextOffColor = textOffColor;
	   }
	   
	   /**
	    * Turns the knob circles in onDraw on or off from the next draw.
	    */
	   public void drawKnob(boolean knob){
		   mDrawKnob = knob;
	   }
	   
	   public void drawShine(boolean shine){
		   mDrawShine = shine;
	   }

	   /**
	    * Returns true in every case, so the view keeps getting the gesture even when disabled,
	    * where it does nothing else. A press inside the knob's horizontal span records the grab
	    * offset; otherwise the left half counts as on-surface and the right half as off-surface.
	    * Release dispatches the same way and then always calls onKnobReleased; any other action,
	    * such as cancel, also ends in onKnobReleased.
	    */
	   @Override
	   public boolean onTouchEvent(MotionEvent event) {
	      if (enabled) {
		      super.onTouchEvent(event);
		      int eventAction = event.getAction();
		 
		      switch (eventAction) {
		         case MotionEvent.ACTION_DOWN:
	               if(isInKnobBounds(event)) {
	                  mXOffset = mXCenter - event.getX();
	                  onKnobPressed();
	               } else if (isOnOnSurfaceBounds(event)) {
	                  onSurfacePressed();
	               } else {
	                  offSurfacePressed();
	               }
	               break;
	               
		         case MotionEvent.ACTION_UP:
	               if(isInKnobBounds(event)) {
	                  mXOffset = mXCenter - event.getX();
	                  onKnobPressed();
	               } else if (isOnOnSurfaceBounds(event)) {
	                  onSurfaceReleased();
	               } else {
	                  offSurfaceReleased();
	               }
	               onKnobReleased();
		            break;
		            
		         case MotionEvent.ACTION_MOVE:
	               onMove(event.getX());
	               break;

		         default:
		            onKnobReleased();
		            break;
		      }
	      }
	      return true;
	   }

	   /**
	    * Empty hooks; subclasses override them to react to touches, movement and state changes.
	    */
	   public void onKnobPressed() {

	   }

	   public void onButtonPressed() {

	   }
	  
	   public void onSurfacePressed() {

	   }

	   public void offSurfacePressed() {

	   }

	   public void onKnobReleased() {
	   }

	   public void onSurfaceReleased() {

	   }

	   public void offSurfaceReleased() {

	   }

	   public void onMove(float x) {

	   }
	   
	   public void onRestore() {
	   }

	   public void onBoundReached(int boundReachedDirection) {
	   }
	   
	   /**
	    * Renders through a software layer, so onDraw, including its path clip, runs on the
	    * software canvas; then the paints are created and coloured.
	    */
	   public void init() {
	      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	      initializePaints();
	   }     
	 
	   private void initializePaints() {
	      fillOffOver = new Paint(); 
	      lineOff = new Paint();    
	      fillOnOver = new Paint();  
	      fillUnderOn = new Paint();    
	      fillUnderOff = new Paint();    
	      fillCircle = new Paint();  
	      fillGrad = new Paint();
	      lineOn = new Paint();      
	      textOn = new Paint();
	      textOff = new Paint();

	      // Must come after the paints are created, because setEnabled writes colours into them.
	      setEnabled(true);
	   }    
	 
	   private RectF createRectF(float left, float top, float right, float bottom) {
	      return new RectF(left, top, right, bottom);
	   }
	 

	   @Override
	   public void onDraw(Canvas canvas) {
	      super.onDraw(canvas);
	      // Size is read here, not in a constructor, because the view has no size until laid out.
	      mHeight = getHeight() - 1;
	      mWidth = getWidth() - 1;
	      // On the first draw, or the first after setIsOn, the knob moves to the end that matches
	      // the on state.
	      if (!initialzed) {
	         placeKnob();
	         initialzed = true;
	      }
	      // Clamps the knob into its range before any path is built from mXCenter.
	      fixKnobPosition();
	 
	      fillOffOver.setStyle(Style.FILL);
	      fillCircle.setStyle(Style.FILL);
	      fillOnOver.setStyle(Style.FILL);
	      fillUnderOn.setShader(getGradientForFillUnderOn());
	      fillUnderOff.setShader(getGradientForFillUnderOff());
	      // The knob gradient's start colour depends on whether the knob is held down.
	      if(mKnobDown)
	    	  fillGrad.setShader(createGradientForFillGrad(getResources().getColor(R.color.mmm_button_knob_down_gradient_color_0)));
	      else
	    	  fillGrad.setShader(createGradientForFillGrad(getResources().getColor(R.color.mmm_button_knob_up_gradient_color_0)));
	      lineOff.setStyle(Style.STROKE);    
	      lineOn.setStyle(Style.STROKE);     
	      fillCircle.setColor(Color.WHITE);
	 
	      fillOffOver.setAntiAlias(true);   
	      fillOnOver.setAntiAlias(true);    
	      lineOff.setAntiAlias(true);       
	      lineOn.setAntiAlias(true);
	      fillCircle.setAntiAlias(true);
	      fillGrad.setAntiAlias(true);
	      fillUnderOn.setAntiAlias(true);     
	      fillUnderOff.setAntiAlias(true);    
	      lineOff.setStrokeWidth(1);        
	      lineOn.setStrokeWidth(1);         
	      textOn.setStyle(Style.STROKE);     
	      textOn.setAntiAlias(true);
	      textOn.setTextSize(mHeight / 2);
	      textOn.setStrokeWidth(3);
	      textOn.setTextAlign(Paint.Align.CENTER);
	      textOff.setStyle(Style.STROKE);
	      textOff.setAntiAlias(true);
	      textOff.setTextSize(mHeight / 2);
	      textOff.setTextAlign(Paint.Align.CENTER);
	      textOff.setStrokeWidth(3);
	 
	      // Clipping to the full capsule first keeps the half paths, shine, marks and knob from
	      // spilling past the rounded ends.
	      Path path =  createPathBack();
	      canvas.clipPath(path);
	      Path pathOn =  createPathOn();
	      Path pathOff =  createPathOff();
	      canvas.drawPath(pathOn, fillOnOver);
	      canvas.drawPath(pathOff, fillOffOver);

		   // The shine covers the lower half of each side and is also split at the knob.
		   if(mDrawShine){
			   Path pathOnSmall =  createPathSmallOn();
			   Path pathOffSmall =  createPathSmallOff();
			   canvas.drawPath(pathOnSmall, fillUnderOn);
			   canvas.drawPath(pathOffSmall, fillUnderOff);
		   }
	 	     
	      // The marks are drawn before the outlines so the outlines stay on top.
	      drawText(canvas, textOn, textOff);
	 
	      canvas.drawPath(pathOn, lineOn);
	      canvas.drawPath(pathOff, lineOff);
	      // The knob is three concentric circles at the vertical centre: a white fill, an outline
	      // in the off line colour, then a gradient disc whose radius is 3 px smaller.
	      if(mDrawKnob) {
		      canvas.drawCircle(mXCenter, mHeight / 2, mHeight / 2 - 1, fillCircle );
		      canvas.drawCircle(mXCenter, mHeight / 2, mHeight / 2 - 1, lineOff );
		      canvas.drawCircle(mXCenter, mHeight / 2, mHeight / 2 - 4, fillGrad );
		   }
	   }
	   
	   @Override
	   public void setEnabled(boolean enabled) {
		   this.enabled = enabled;
		   
		   if(enabled){
	 	      fillOffOver.setColor(mFillOffOverColor);
	 	      fillOnOver.setColor(mFillOnOverColor);
	 	      lineOff.setColor(mLineOffColor);
	 	      lineOn.setColor(mLineOnColor);
	 	      textOn.setColor(mTextOnColor);
	 	      textOff.setColor(mTextOffColor);
		   }
		   else{
	 	      fillOffOver.setColor(mFillOffOverColorDisabled);
	 	      fillOnOver.setColor(mFillOnOverColorDisabled);
	 	      lineOff.setColor(mLineOffColorDisabled);
	 	      lineOn.setColor(mLineOnColorDisabled);
	 	      textOn.setColor(mTextOnColorDisabled);
	 	      textOff.setColor(mTextOffColorDisabled);		   
		   }
		   
		   this.invalidate(0, 0, getWidth(), getHeight());
		}
	 
	   /**
	    * Both stops use one colour, so this shader paints a flat fill over the lower half, from
	    * mHeight/2 - 1 to mHeight.
	    */
	   private LinearGradient getGradientForFillUnderOn() {
	      return new LinearGradient(0, mHeight / 2 - 1, 0, mHeight, 0x63ffffff, 0x63ffffff, Shader.TileMode.REPEAT);
	   }
	 
	   private LinearGradient getGradientForFillUnderOff() {
	      return new LinearGradient(0, mHeight / 2 - 1, 0, mHeight, 0x63ffffff, 0x63ffffff, Shader.TileMode.REPEAT);
	   }
	 
	   /**
	    * Vertical knob gradient from the given colour at the top to a resource colour near the
	    * bottom.
	    */
	   private LinearGradient createGradientForFillGrad(int startColor) {
	      return new LinearGradient(0, 0, 0, mHeight - 3, startColor, getResources().getColor(R.color.mmm_button_gradient_color_1), Shader.TileMode.REPEAT);
	   }
	 
	   /**
	    * Lower half of the right side, from an inset right arc back to the knob centre. For
	    * example, with mHeight 40 and mWidth 120 the arc box spans x 90..110 and y 20..39.
	    */
	   private Path createPathSmallOff() {
	      Path path = new Path();
	      path.arcTo(createRectF(mWidth - 3 * mHeight / 4, mHeight / 2,  mWidth - mHeight / 4, mHeight - 1), 270, 180);
	      path.lineTo(mXCenter, mHeight - 1);
	      path.lineTo(mXCenter, mHeight / 2);
	      path.close();
	      return path;
	   }
	 
	   /**
	    * Mirror of the right shine on the left side: with mHeight 40 the arc box spans x 10..30,
	    * then the path runs to the knob centre.
	    */
	   private Path createPathSmallOn() {
	      Path path = new Path();
	      path.arcTo(createRectF(mHeight / 4, mHeight / 2, 3 * mHeight / 4, mHeight - 1), 90, 180);
	      path.lineTo(mXCenter, mHeight / 2);
	      path.lineTo(mXCenter, mHeight -1);
	      path.close();
	      return path;
	   }
	 
	   /**
	    * Right half-capsule: an arc from the top (270°) clockwise through the right end to the
	    * bottom, then along the bottom to the knob centre and back up, so the off fill covers
	    * everything right of the knob.
	    */
	   private Path createPathOff() {
	      Path path = new Path() ;
	      path.arcTo(createRectF(mWidth - mHeight, 1, mWidth - 1, mHeight - 1), 270, 180);
	      path.lineTo(mXCenter, mHeight - 1);
	      path.lineTo(mXCenter, 1);
	      path.close();
	      return path;
	   }
	 
	   /**
	    * Left half-capsule: an arc from the bottom (90°) clockwise through the left end to the
	    * top, then along the top to the knob centre and down, so the on fill covers everything
	    * left of the knob.
	    */
	   private Path createPathOn() {
	      Path path = new Path();
	      path.arcTo(createRectF(1, 1, mHeight - 1, mHeight - 1), 90, 180);
	      path.lineTo(mXCenter, 1);
	      path.lineTo(mXCenter, mHeight -1);
	      path.close();
	      return path;
	   }
	 
	   /**
	    * Full capsule over the whole drawable area, used only as the clip.
	    */
	   private Path createPathBack() {
	      Path path = new Path();
	      path.arcTo(createRectF(0, 0, mHeight, mHeight), 90, 180);
	      path.arcTo(createRectF(mWidth - mHeight, 0, mWidth, mHeight), 270, 180);
	      path.close();
	      return path;
	   }

	   /**
	    * Draws a vertical bar in the on text paint and a ring in the off text paint, each half a
	    * track length from the knob, so both slide with the knob and the one on the hidden side
	    * falls outside the clip. For example, with mHeight 40 and mWidth 120, a knob at 100 puts
	    * the bar at x 45 from y 10 to 30 and the ring at 155, out of view; a knob at 20 puts the
	    * ring at 75 with radius 10.
	    */
	   protected void drawText(Canvas canvas, Paint textOn, Paint textOff) {
	      canvas.drawLine(
	    		  (float) (mXCenter - (mWidth - mHeight / 4) / 2) , 
	    		  (float) (mHeight *0.25), 
	    		  (float) (mXCenter - (mWidth - mHeight / 4) / 2) , 
	    		  (float) (mHeight * 0.75), 
	               textOn);   
	      canvas.drawCircle((float) (mXCenter + (mWidth - mHeight / 4) / 2),	 
	    		  (float) (mHeight / 2), 
	    		  (float) (mHeight * 0.25), 
	    		  textOff);
	   }
	 
	   /**
	    * Clamps mXCenter to [mHeight/2, mWidth - mHeight/2] and returns -1 when it sits on the
	    * left bound, 1 on the right bound and 0 otherwise; landing exactly on a bound counts. For
	    * example, with mHeight 40 and mWidth 120, 10 becomes 20 and returns -1, 105 becomes 100
	    * and returns 1, and 60 returns 0.
	    */
	   protected int fixKnobPosition() {
		   
		   int boundReachedDirection = 0;
	      float leftBound = mHeight / 2;
	      // In the layout editor a fixed tolerance stands in for DataUtils.doubleEquals in the
	      // equality test.
	      if(mXCenter < leftBound || (isInEditMode() ? Math.abs(mXCenter - leftBound) < 0.00000001f : DataUtils.doubleEquals(mXCenter, leftBound))) {
	         mXCenter = leftBound;
	         boundReachedDirection = -1;
	      }
	      // Checked after the left bound, so in a view narrower than it is tall the knob ends on
	      // the right bound and 1 is returned.
	      float rightBound = mWidth - leftBound;
	      if(mXCenter > rightBound ||  (isInEditMode() ? Math.abs(mXCenter - rightBound) < 0.00000001f : DataUtils.doubleEquals(mXCenter, rightBound))) {
	         mXCenter = rightBound;
	         boundReachedDirection = 1;
	      }
	      
	      return boundReachedDirection;
	   }
	 
	   /**
	    * On puts the knob at the right end and off at the left end; mHeight/2 + mWidth - mHeight
	    * equals the right bound, for example 100 when mHeight is 40 and mWidth is 120.
	    */
	   protected void placeKnob() {
	      if(isOn()) {
	         mXCenter = mHeight / 2 + mWidth - mHeight;
	         mDirection = -1;
	      } else {
	         mXCenter = mHeight / 2;
	         mDirection = 1;
	      }
	   }
	 
	   public boolean isOn() {
	      return mDirection < 0;
	   }

	   
	   /**
	    * Only records the state; clearing initialzed makes the next draw call placeKnob, since the
	    * size is known only then.
	    */
	   public void setIsOn(boolean isOn){

		      mDirection = isOn ? -1 : 1;
		      initialzed = false;
		      invalidate();

	   }
	  
	   /**
	    * Horizontal test only, strict on both sides, with y ignored; a knob at 100 with mHeight 40
	    * accepts x in (80, 120).
	    */
	   protected boolean isInKnobBounds(MotionEvent event) {
	      return (event.getX() > mXCenter - mHeight / 2 && event.getX() < mXCenter + mHeight / 2);
	   }
	 
	   /**
	    * The left half of the width counts as the on surface.
	    */
	   protected boolean isOnOnSurfaceBounds(MotionEvent event) {
	      return event.getX() < mWidth / 2;
	   }

	}
