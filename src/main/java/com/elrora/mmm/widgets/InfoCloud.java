/*
 * Draws a speech-bubble view: a rounded body holding one centered TextView per text, with a
 * triangular tail pointing at (pointToX, pointToY). Measuring builds the text views inside a
 * nested LinearLayout and sizes the view from them plus padding. onInitialized then decides from
 * the parent bounds and the reversed flag whether the tail points up or down. It calls
 * calculateCloud, which clamps the bubble horizontally, fills the outline points A to G and
 * returns the bubble's top-left position. createContour turns the points from the latest
 * calculateCloud call into the outline path, mirrored vertically when the bubble sits above its
 * point.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.InitializedListener;

/**
 * This class draws a cloud with info.
 * 
 * Use algorithm calculateCloud(...) to find the right position
 * of the Cloud (xPosition and yPosition)
 * 
 */
public class InfoCloud extends Rectangle implements InitializedListener {

    /**
     * Outline points before any mirroring. A is the tail tip at y 0, B and G are the tail base on
     * the body's top edge (y = tailLength), and C to F are the body corners, clockwise from top
     * right.
     */
    private final PointF A = new PointF();
    private final PointF B = new PointF();
    private final PointF C = new PointF();
    private final PointF D = new PointF();
    private final PointF E = new PointF();
    private final PointF F = new PointF();
    private final PointF G = new PointF();

    /**
     * Used as raw pixel values in the path and layout math, with no dp conversion.
     */
    private final int cornersRadius = 5;
    private final int tailLength = 8;

    private CharSequence[] texts;
    private LinearLayout layout;
    private int padding;
    /**
     * 1 when the body hangs below the pointed-at point, -1 when it sits above it and the outline
     * is mirrored; set in onInitialized.
     */
    private int vDirection = 1;
    /**
     * 1 when the tail is on top, which pushes the text down in layout(int, int); 0 otherwise.
     */
    private int flipped = 0;
    private float pointToX;
    private float pointToY;
    private int textSize = 10;
    private int textColor = Color.BLACK;
    private Rect parentBounds;
    private Path intersectionPath;
    private boolean isReversed;
    private LinearLayout outerLayout;
    /**
     * Set by setTexts and cleared by measureUnspecified, which rebuilds only while it is true.
     */
    private boolean updated;
    /**
     * Affine matrix mapping (x, y) to (x, -y); followed by a translate by the view height, it
     * turns the outline upside down.
     */
    private final float[] mirrorY = new float[]
            {
                    1, 0, 0,
                    0, -1, 0,
                    0, 0, 1
            };
    /**
     * Left edge of the bubble in parent coordinates, as last computed by calculateCloud.
     */
    private float leftMostXCoord;

    public InfoCloud(Context context) {
        super(context);
    }

    public InfoCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Finds the best position of the bubble to fit inside the
     * bounds given. Also sets the outline points of the bubble.
     *
     * @param minX left bound
     * @param maxX right bound (if set to 0, not used)
     * @param gX x gravity
     * @param gY y gravity
     * @param width bubble width
     * @param totalHeight total bubble height
     * @return returns new x, y coordinates for the bubble
     */
    public Pair<Float, Float> calculateCloud(
            int minX,
            int maxX,
            float gX,
            float gY,
            int width,
            int totalHeight) {
        // Tail half-width at its base for a 30 degree half-angle at the tip: beta is cot 30° ≈
        // 1.732, so dX = 8 / 1.732 ≈ 4.62 px on each side.
        double alpha = Math.PI / 6;
        double beta = 1 / Math.tan(alpha);
        double dX = tailLength / beta;

        // calculate relative coordinates from outer left bound (in px, not dp.)
        float a_x = width / 2;
        // Left overflow puts the tip so the bubble's left edge lands on minX. For example, gX 20,
        // minX 0 and width 100 give a_x 20 and a left edge at 0.
        if (gX - a_x < minX) {
            a_x = gX - minX;
        } else if (gX + a_x > maxX
                && maxX != 0) {
            // Right overflow is added to a_x so the bubble shifts left by it. For example, gX 380,
            // maxX 400 and width 100 give a_x 50 + 30 = 80, so the edges are at 300 and 400.
            a_x += gX + a_x - maxX;
        }

        A.set(a_x, 0);
        // Close to the right bound, the right tail base is pinned just inside the rounded corner
        // instead of at tip + dX; maxX 0 turns this check off.
        if (gX + dX > maxX - cornersRadius
                && maxX != 0) {
            B.set(width - cornersRadius, tailLength);
        } else {
            B.set((float) (a_x + dX), tailLength);
        }

        C.set(width, tailLength);
        D.set(width, totalHeight);
        E.set(0, totalHeight);
        F.set(0, tailLength );

        // Likewise, close to minX the left tail base is pinned just inside the left corner.
        if (gX - dX < minX + cornersRadius) {
            G.set(cornersRadius, tailLength);
        } else {
            G.set((float) (a_x - dX), tailLength);
        }

        // x and y gravity coordinates
        float xGravity = gX - a_x;
        float yGravity = gY;
        // Above the point, the top edge moves up by the whole bubble height, so the mirrored tip
        // ends at gY.
        if (vDirection == -1) {
            yGravity -= totalHeight;
        }

        leftMostXCoord = xGravity;

        return new Pair<Float, Float>(xGravity, yGravity);
    }

    /**
     * A call with no texts passes an empty array, which is non-null and clears texts; only an
     * explicit null keeps them. Unlike setTexts, this does not set updated, so measureUnspecified
     * will not rebuild for texts given here.
     */
    public void update(float x, float y, String... txt) {
        this.pointToX = x;
        this.pointToY = y;
        if (txt != null) {
            this.texts = txt;
        }
    }

    @Override
    protected void createContour() {
        // Rebuilds both paths from the current points: the bubble outline into the inherited
        // contour, and a fresh view-sized rectangle for the intersection contour.
        contour.reset();
        intersectionPath = new Path();
        drawCloudOnPath(contour);
        drawIntersectionOnPath(intersectionPath);
    }

    /**
     * Traces clockwise from the tail tip to the right tail base and along the top edge. Each
     * corner is a 90 degree arc inscribed in a square of side 2 × cornersRadius. The path then
     * returns along the top to the left tail base and closes at the tip.
     */
    private void drawCloudOnPath(Path p) {
        p.moveTo(A.x, A.y);
        p.lineTo(B.x, B.y);
        RectF higherRight = new RectF();
        higherRight.left = C.x - cornersRadius * 2;
        higherRight.right = C.x;
        higherRight.top = C.y;
        higherRight.bottom = C.y + cornersRadius * 2;
        p.lineTo(C.x - cornersRadius, C.y);
        p.arcTo(higherRight, 270, 90);
        RectF lowerRight = new RectF();
        lowerRight.left = D.x - cornersRadius * 2;
        lowerRight.right = D.x;
        lowerRight.top = D.y - cornersRadius * 2;
        lowerRight.bottom = D.y;
        p.lineTo(D.x, D.y - cornersRadius);
        p.arcTo(lowerRight, 0, 90);
        p.lineTo(E.x + cornersRadius, E.y);
        RectF lowerLeft = new RectF();
        lowerLeft.left = E.x;
        lowerLeft.right = E.x + cornersRadius * 2;
        lowerLeft.top = E.y - cornersRadius * 2;
        lowerLeft.bottom = E.y;
        p.arcTo(lowerLeft, 90, 90);
        p.lineTo(F.x, F.y + cornersRadius);
        RectF higherLeft = new RectF();
        higherLeft.left = F.x;
        higherLeft.right = F.x + cornersRadius * 2;
        higherLeft.top = F.y;
        higherLeft.bottom = F.y + cornersRadius * 2;
        p.arcTo(higherLeft, 180, 90);
        p.lineTo(G.x, G.y);
        p.close();
        // For a bubble above its point, y is negated and then shifted by the view height, so the
        // tip moves from y 0 to the bottom edge and the body sits above it.
        if (vDirection < 0) {
            Matrix translate = new Matrix();
            Matrix matrixMirrorY = new Matrix();
            matrixMirrorY.setValues(mirrorY);
            Matrix mirror = new Matrix();
            mirror.postConcat(matrixMirrorY);
            p.transform(translate);
            p.transform(mirror);
            translate.setTranslate(0, getHeight());
            p.transform(translate);
        }
    }

    private void drawIntersectionOnPath(Path p) {
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        p.addRoundRect(bounds, 0, 0, Path.Direction.CW);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the content width plus padding on both sides. Height is the content height,
        // which already includes one padding unless EXACTLY, plus cornersRadius + 3.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Runs first so the layouts exist and hold the current texts before outerLayout is
        // measured.
        buildViewForMeasuring();

        int width = calculateLayoutWidth(widthSize, widthMode);
        int height = calculateLayoutHeight(heightSize, heightMode);

        setMeasuredDimension(padding * 2 + width, height + cornersRadius + 3);
    }

    /**
     * The vertical layout holding the TextViews is wrapped in outerLayout, which is what gets
     * measured and drawn; this runs only while layout is null, so the wrap happens once.
     */
    private void createItemsLayout() {
        if (outerLayout == null) {
            outerLayout = new LinearLayout(getContext());
        }
        if (layout == null) {
            layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        outerLayout.addView(layout);
    }

    /**
     * Reuses the layout by removing its old TextViews, or creates it. It then adds one TextView
     * per text with the current color and a dp-based size. With null texts the layout stays empty.
     */
    private void buildViewForMeasuring() {
        if (layout != null) {
            layout.removeAllViews();
        } else {
            createItemsLayout();
        }

        // Add texts
        if (texts != null) {
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            for (CharSequence txt : texts) {
                TextView tv = new TextView(getContext());
                tv.setLayoutParams(lp);
                tv.setTextColor(textColor);
                tv.setIncludeFontPadding(false);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                tv.setText(txt);
                layout.addView(tv);
            }
            setMeasuredDimension(0, 0);
        }
    }

    private int calculateLayoutWidth(int widthSize, int widthMode) {
        int layoutWidth;

        // The first pass measures the content unconstrained to get its natural width.
        outerLayout.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // A nonzero constantWidth from Rectangle overrides the measured content width.
        layoutWidth = constantWidth;
        if (layoutWidth == 0) {
            layoutWidth = outerLayout.getMeasuredWidth();
        }
        if (widthMode == MeasureSpec.EXACTLY) {
            layoutWidth = widthSize;
        } else {
            layoutWidth = Math.max(layoutWidth, getSuggestedMinimumWidth());
            if (widthMode == MeasureSpec.AT_MOST && widthSize < layoutWidth) {
                layoutWidth = widthSize;
            }
        }
        // The second pass fixes outerLayout at the chosen width, so its children lay out at that
        // width.
        outerLayout.measure(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        return layoutWidth;
    }

    private int calculateLayoutHeight(int heightSize, int heightMode) {
        int layoutHeight;
        outerLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
        layoutHeight = outerLayout.getMeasuredHeight();
        if (heightMode == MeasureSpec.EXACTLY) {
            layoutHeight = heightSize;
        } else {
            layoutHeight = Math.max(layoutHeight, getSuggestedMinimumHeight());
            if (heightMode == MeasureSpec.AT_MOST && heightSize < layoutHeight) {
                layoutHeight = heightSize;
            }
            // Padding is added only when the height was not imposed exactly.
            layoutHeight += padding;
        }
        outerLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY));

        return layoutHeight;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        outerLayout.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Calls the private two-argument layout below, not View.layout, to place the text within
        // the new size.
        layout(r - l, b - t);
    }

    /**
     * Text starts 4 px from the top when the tail is at the bottom. When the tail is on top it
     * starts at 12 px (cornersRadius + 7) to clear it. Padding insets both sides.
     */
    private void layout(int width, int height) {
        int top = 4;
        if (flipped == 1) {
            top = cornersRadius + 7;
        }
        layout.layout(padding, top, width - padding, height);
    }

    public void setParentBounds(int left, int top, int right, int bottom) {
        if (parentBounds == null) {
            parentBounds = new Rect();
        }
        parentBounds.set(left, top, right, bottom);
    }

    public float getPointToX() {
        return pointToX;
    }

    public void setPointToX(float pointToX) {
        this.pointToX = pointToX;
    }

    public float getPointToY() {
        return pointToY;
    }

    public void setPointToY(float pointToY) {
        this.pointToY = pointToY;
    }

    public CharSequence[] getTexts() {
        return texts;
    }

    public void setTexts(CharSequence... texts) {
        this.updated = true;
        this.texts = texts;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    protected void init() {
        super.init();
        // Horizontal text inset from Utils.toPixels(5.0f); calculateLayoutHeight also adds it to
        // the measured height.
        padding = Utils.toPixels(5.0f, getResources());
    }

    @Override
    public void onInitialized() {

        int rightBound = 0;
        int leftBound = 0;

        // Uses the measured size, so measuring must already have run.
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        // Without parentBounds both bounds stay 0, so calculateCloud clamps only at x 0, and
        // vDirection keeps its previous value.
        if (parentBounds != null) {
            rightBound = parentBounds.right;
            leftBound = parentBounds.left;
            // Reversed prefers the bubble above the point and drops below only when its top would
            // pass y 0. Otherwise it prefers below and goes above only past parentBounds.bottom.
            // For example, height 60, pointToY 300 and bottom 340 give 300 + 60 + 8 = 368 > 340,
            // so the bubble goes above.
            if (isReversed) {
                if (pointToY - height - tailLength < 0) {
                    vDirection = 1;
                    flipped = 1;
                } else {
                    vDirection = -1;
                    flipped = 0;
                }
            } else {
                if (pointToY + height + tailLength > parentBounds.bottom) {
                    vDirection = -1;
                    flipped = 0;
                } else {
                    vDirection = 1;
                    flipped = 1;
                }
            }
        }

        final Pair<Float, Float> point = calculateCloud(leftBound, rightBound, pointToX, pointToY, width, height);
        xPosition = point.first;
        yPosition = point.second;

    }

    @Override
    protected Path getIntersectionContour() {
        return intersectionPath;
    }

    /**
     * Rebuilds and remeasures with no constraints only after setTexts has changed the texts;
     * forceLayout makes the next layout pass run again.
     */
    public void measureUnspecified() {
        if (updated) {
            buildViewForMeasuring();
            forceLayout();
            measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            updated = false;
        }
    }

    @Override
    public boolean onPreDraw() {
        return super.onPreDraw();
    }

    public boolean isReversed() {
        return isReversed;
    }

    public void setReversed(boolean reversed) {
        isReversed = reversed;
    }

    public float getLeftMostXCoord() {
        return leftMostXCoord;
    }

    public void setLeftMostXCoord(float leftMostXCoord) {
        this.leftMostXCoord = leftMostXCoord;
    }
}
