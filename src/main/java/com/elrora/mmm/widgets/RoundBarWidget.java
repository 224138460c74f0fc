/*
 * Draws a circular contour whose radius is half the view width scaled by value, never below
 * minRadius, with optional text centred on it. onPreDraw sets radius before the base class draws,
 * createContour and createClipContour build circles from it, and intersectContour cuts a
 * half-circle region from the clip circle for a given angle, closing it with drawGlanceCurve. Text
 * paint is created in init and refreshed from contentColor and contentTypeFace in
 * updateAttributes, so those setters take effect only after updateAttributes runs.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.elrora.mmm.Utils;

public class RoundBarWidget extends ContourWidget {

    private float radius;

    /**
     * Lower bound for radius: 2 density-independent pixels through TypedValue in edit mode,
     * otherwise Utils.toPixels(2f).
     */
    private final float minRadius;

    /**
     * Only stored and returned in this class.
     */
    private PointF coordinates;

    /**
     * Scale factor for radius in onPreDraw; 1 makes the circle span half the width.
     */
    private float value = 1f;

    private String content;

    private Paint contentPaint;

    private Rect contentBounds;

    private int contentColor = Color.BLACK;

    private final PathMeasure pathMeasure = new PathMeasure();

    /**
     * Scratch paths and points reused by every intersectContour call; the returned path is one of
     * these objects and changes on the next call.
     */
    private final Path retPath = new Path();

    private final PointF stopPoint = new PointF();

    private final PointF startPoint = new PointF();

    private final Path rightPartPath = new Path();

    private final Path leftPartPath = new Path();

    private Typeface contentTypeFace = Typeface.DEFAULT;

    public RoundBarWidget(Context context) {
        super(context);

        // Angle at which intersectContour switches between its two cases.
        offsetAngle = (float) (Math.PI / 2);

        minRadius = isInEditMode() ? (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics())
                : Utils.toPixels(2f, getResources());
    }

    /**
     * updateAttributes uses contentPaint, which init creates, so init must already have run here;
     * the radius given is replaced at the next onPreDraw.
     */
    public RoundBarWidget(Context context, float radius, float stroke, int color, PointF coordinates) {

        super(context);

        offsetAngle = (float) (Math.PI / 2);

        this.radius = radius;
        this.coordinates = coordinates;
        setContourWidth(stroke);
        setContourColor(color);
        updateAttributes();

        minRadius = isInEditMode() ? (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics())
                : Utils.toPixels(2f, getResources());
    }

    public RoundBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        offsetAngle = (float) (Math.PI / 2);

        minRadius = isInEditMode() ? (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics())
                : Utils.toPixels(2f, getResources());

        initAttributes(context, attrs);
    }

    public RoundBarWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        offsetAngle = (float) (Math.PI / 2);

        minRadius = isInEditMode() ? (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics())
                : Utils.toPixels(2f, getResources());

        initAttributes(context, attrs);
    }

    @Override
    protected void init() {
        // Paint and bounds exist before super.init(), so any overridden method reached from there
        // finds them created.
        contentPaint = new Paint();
        contentBounds = new Rect();
        contentPaint.setAntiAlias(true);
        contentPaint.setTypeface(Typeface.DEFAULT);
        contentPaint.setTextAlign(Paint.Align.CENTER);
        super.init();
    }

    @Override
    public void updateAttributes() {
        contentPaint.setColor(contentColor);
        contentPaint.setTypeface(contentTypeFace);
        super.updateAttributes();
    }

    @Override
    protected void createContour() {
        // Inset by half the stroke plus one pixel so the stroked circle stays inside the
        // full-radius clip circle; radius 50 with stroke width 8 gives 45.
        float stroke = contourWidth / 2f;
        int x = getWidth() / 2;
        int y = getHeight() / 2;

        contour.reset();
        contour.addCircle(x, y, radius - stroke - 1, Path.Direction.CW);
    }

    @Override
    protected void createClipContour() {
        int x = getWidth() / 2;
        int y = getHeight() / 2;

        clipContour.reset();
        clipContour.addCircle(x, y, radius, Path.Direction.CW);
    }

    @Override
    protected Path intersectContour(float phi) {

        // This local shadows the field; this.retPath is the reused field object.
        Path retPath;

        // Half and full circumference, and rest as the arc length between phi and offsetAngle.
        // Example: radius 50 gives 157.1 and 314.2; phi 1.0 with offsetAngle π/2 gives rest ≈
        // 28.5.
        float length = (float) (radius * Math.PI);
        float fullLength = (float) (radius * Math.PI * 2);
        float[] position = new float[2];
        float rest = Math.abs(offsetAngle - phi) * radius;

        pathMeasure.setPath(clipContour, false);

        // Below offsetAngle: one half-circle ending rest short of the contour end, with the
        // numbers above from 128.5 to 285.6.
        if (phi < offsetAngle) {
            this.retPath.reset();
            this.retPath.moveTo(0, 0);
            pathMeasure.getSegment(fullLength - rest - length, fullLength - rest, this.retPath, true);

            // Re-measuring the half-arc lets its ends be read at distance 0 and at its length;
            // here stopPoint is its start and startPoint its end.
            pathMeasure.setPath(this.retPath, false);
            pathMeasure.getPosTan(0, position, null);
            stopPoint.set(position[0], position[1]);
            pathMeasure.getPosTan(pathMeasure.getLength(), position, null);
            startPoint.set(position[0], position[1]);

            Path curve = drawGlanceCurve(startPoint, stopPoint);

            this.retPath.moveTo(startPoint.x, startPoint.y);
            this.retPath.addPath(curve);
            this.retPath.close();
            retPath = this.retPath;
        } else {
            // At or above offsetAngle: rest from the contour start plus length − rest up to its
            // end, again half the circle. Example: phi 2.0 gives rest ≈ 21.5, so 0–21.5 and
            // 178.5–314.2.
            rightPartPath.reset();
            rightPartPath.moveTo(0, 0);
            pathMeasure.getSegment(0, rest, rightPartPath, true);
            pathMeasure.getPosTan(rest, position, null);
            startPoint.set(position[0], position[1]);

            leftPartPath.reset();
            pathMeasure.getSegment(fullLength - (length - rest), fullLength, leftPartPath, true);

            pathMeasure.getPosTan(fullLength - (length - rest), position, null);
            stopPoint.set(position[0], position[1]);

            Path curve = drawGlanceCurve(startPoint, stopPoint);

            // Chord from the right piece's end to stopPoint, then the glance curve and the left
            // piece, closed into one region.
            rightPartPath.lineTo(stopPoint.x, stopPoint.y);
            rightPartPath.addPath(curve);
            rightPartPath.addPath(leftPartPath);
            rightPartPath.close();

            retPath = rightPartPath;
        }

        return retPath;
    }

    @Override
    protected void drawContent(Canvas canvas) {

        if (null != content) {
            int x = getWidth() / 2;
            int y = getHeight() / 2;

            // Text size is 70% of the view width, so the text scales with the widget.
            contentPaint.setTextSize(getWidth() * 0.7f);

            contentPaint.getTextBounds(content, 0, content.length(), contentBounds);

            // The baseline moves down by half the glyph height to centre the text vertically;
            // bounds height 40 at centre y 100 puts it at 120.
            int height = contentBounds.bottom - contentBounds.top;

            canvas.drawText(content, x, y + height / 2, contentPaint);
        }
    }

    @Override
    public boolean onPreDraw() {

        // Recomputed on every pre-draw, so setRadius holds only until the next frame. Example:
        // width 100, value 0.5 gives 25; value 0.02 gives 1, raised to minRadius.
        radius = (getWidth() / 2f) * value;

        if (radius < minRadius) {
            radius = minRadius;
        }

        return super.onPreDraw();
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float val) {
        radius = val;
    }

    public PointF getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(PointF val) {
        coordinates = val;
    }

    public float getValue() {
        return value;
    }

    /**
     * Applies at the next onPreDraw; nothing here requests a redraw.
     */
    public void setValue(float val) {
        value = val;
    }

    public int getContentColor() {
        return contentColor;
    }

    /**
     * Stored only; contentPaint picks it up in updateAttributes, as does the typeface setter
     * below.
     */
    public void setContentColor(int val) {
        contentColor = val;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String val) {
        content = val;
    }

    public Typeface getContentTypeFace() {
        return contentTypeFace;
    }

    public void setContentTypeFace(Typeface val) {
        contentTypeFace = val;
    }
}
