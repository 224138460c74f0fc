/*
 * Draws a rounded-rectangle contour with eight configurable corner radii and, for a given angle,
 * builds a closed region from two pieces of that contour joined by a curve. Radii are read from
 * XML into the eight float fields, copied into the radii array by initRadius, and used by
 * createContour to outline the view's bounds. onPreDraw measures the finished contour to set
 * lengthPerDegree, which intersectContour needs to turn angles into distances along the path.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

public class Rectangle extends ContourWidget{

    /**
     * Unconverted radii that initRadius copies, in this order, into the x/y slots of radii; each
     * starts at 10.
     */
    protected float ltx = 10f;
    protected float lty = 10f;
    protected float rtx = 10f;
    protected float rty = 10f;
    protected float rbx = 10f;
    protected float rby = 10f;
    protected float lbx = 10f;
    protected float lby = 10f;

    /**
     * The measure and the paths below are reused by every call, and intersectContour returns
     * rightPartPath itself, so its result is overwritten by the next call.
     */
    private final PathMeasure pathMeasure = new PathMeasure();

    private final Path rightPartPath = new Path();

    private final PointF startPoint = new PointF();

    private final Path leftPartPath = new Path();

    private final PointF stopPoint = new PointF();

    protected float radius;

    /**
     * Eight values in the order Path.addRoundRect expects, x then y radius per corner; null until
     * initRadius first runs.
     */
    protected float[] radii;

    /**
     * Contour length per radian, set in onPreDraw; a contour of length 628 gives 100.
     */
    protected float lengthPerDegree;

    public Rectangle(Context context) {
        super(context);
    }

    public Rectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Rectangle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void createContour() {
        // Reset first so repeated builds don't stack rectangles; the CCW direction sets which way
        // distances run in intersectContour.
        contour.reset();
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        contour.addRoundRect(bounds, radii, Path.Direction.CCW);
    }

    @Override
    protected void initAttributes(Context context, AttributeSet attrs) {
        super.initAttributes(context, attrs);
        // getIndexCount and getIndex visit only attributes present in XML, so any corner not set
        // keeps its default of 10.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Rectangle);
        final int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = typedArray.getIndex(i);
            // Styleable indexes: corner radii in order ltx, lty, rtx, rty, rbx, rby, lbx, lby
            switch (attr) {
                case 0:
                    ltx =
                        typedArray.getFloat(attr, 0f);
                    break;
                case 1:
                    lty =
                        typedArray.getFloat(attr, 0f);
                    break;
                case 2:
                    rtx =
                        typedArray.getFloat(attr, 0f);
                    break;
                case 3:
                    rty =
                        typedArray.getFloat(attr, 0f);
                    break;
                case 4:
                    rbx =
                        typedArray.getFloat(attr, 0f);
                    break;
                case 5:
                    rby =
                        typedArray.getFloat(attr, 0f);
                    break;
                case 6:
                    lbx =
                        typedArray.getFloat(attr, 0f);
                    break;
                case 7:
                    lby =
                        typedArray.getFloat(attr, 0f);
                    break;
                default:
                    break;
            }
        }
        typedArray.recycle();
    }

    @Override
    protected void init() {
        super.init();
        // Fills radii here so createContour has the array before the first contour is built.
        initRadius();
    }

    @Override
    public void updateAttributes() {
        super.updateAttributes();
        // Recomputes radii from the float fields, so changes such as clearRoundedCorners take
        // effect only here or in init.
        initRadius();
        invalidate();
    }

    protected void initRadius() {
        if (radii == null) {
            radii = new float[8];
        }
        radii[0] = Utils.toPixels(ltx, getResources());
        radii[1] = Utils.toPixels(lty, getResources());
        radii[2] = Utils.toPixels(rtx, getResources());
        radii[3] = Utils.toPixels(rty, getResources());
        radii[4] = Utils.toPixels(rbx, getResources());
        radii[5] = Utils.toPixels(rby, getResources());
        radii[6] = Utils.toPixels(lbx, getResources());
        radii[7] = Utils.toPixels(lby, getResources());
    }

    @Override
    protected Path intersectContour(float phi) {

        // The right piece spans (phi − offsetAngle) radians of length and the left piece
        // (offsetAngle + π − phi); they always sum to π, half the contour. Example:
        // lengthPerDegree 100, contour 628, offsetAngle 0, phi π/2: right covers 0–157, left
        // 471–628.
        float leftPartAngle = (float) Math.PI - phi;
        float angleDelta = phi - offsetAngle;

        float[] position = new float[2];

        pathMeasure.setPath(contour, false);

        rightPartPath.reset();
        // getSegment below starts its own contour with a moveTo, so the right piece begins at the
        // contour start.
        rightPartPath.moveTo(0,0);
        pathMeasure.getSegment(0, angleDelta * lengthPerDegree, rightPartPath, true);
        pathMeasure.getPosTan(angleDelta * lengthPerDegree, position, null);
        startPoint.set(position[0], position[1]);

        leftPartPath.reset();
        pathMeasure.getSegment(pathMeasure.getLength() - lengthPerDegree * (offsetAngle + leftPartAngle), pathMeasure.getLength(), leftPartPath, true);
        pathMeasure.getPosTan(pathMeasure.getLength() - lengthPerDegree * (offsetAngle + leftPartAngle), position, null);
        stopPoint.set(position[0], position[1]);

        Path curve = drawGlanceCurve(startPoint, stopPoint);

        // A straight chord from startPoint to stopPoint, the glance curve and the left piece,
        // closed, form the returned region.
        rightPartPath.lineTo(stopPoint.x, stopPoint.y);
        rightPartPath.addPath(curve);
        rightPartPath.addPath(leftPartPath);
        rightPartPath.close();

        return rightPartPath;
    }

    @Override
    public boolean onPreDraw() {
        radius = Utils.toPixels(10f, getResources());
        super.onPreDraw();

        pathMeasure.setPath(contour, false);
        // Dividing by 2π maps a full turn of angle onto the whole contour length.
        lengthPerDegree = (float) (pathMeasure.getLength() / (2 * Math.PI));
        return true;
    }

    protected Path getIntersectionContour() {
        return contour;
    }

    /**
     * Only zeroes the float fields; radii and the contour keep the old corners until
     * updateAttributes or init runs initRadius again.
     */
    public void clearRoundedCorners(){
        ltx = 0f;
        lty = 0f;
        rtx = 0f;
        rty = 0f;
        rbx = 0f;
        rby = 0f;
        lbx = 0f;
        lby = 0f;
    }
}
