/*
 * Abstract base for widgets drawn as a shape. Before every draw, onPreDraw has the subclass
 * rebuild contour through createContour, then sets clipContour from it. onDraw clips to
 * clipContour and paints, in this order: the fill, an optional glance region from
 * intersectContour, the drawContent hook, the outline, and then each child layer. Colours, stroke
 * width and glance settings come from XML or setters but reach the three paints only through
 * updateAttributes. Layers are created by addToLayer, measured from the widget's measured size,
 * and laid out to layerWidth by layerHeight on every draw.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class ContourWidget extends AbstractWidget implements OnPreDrawListener {

	/**
	 * Built by the subclass in createContour. By default clipContour ends up as this same Path
	 * object, because createClipContour assigns it.
	 */
	protected Path contour = new Path();
	protected Path clipContour = new Path();
	protected Paint contourPaint;
	protected Paint fillPaint;
	protected Paint glancePaint;

	protected int contourColor = Color.BLACK;
	protected int fillColor = Color.GRAY;
	protected int glanceColor = Color.RED;
	protected int glanceAlpha = 255;
	/**
	 * In radians. The glance is drawn only when this is above zero, so 0 or a negative value turns
	 * it off.
	 */
	protected float glanceSlope = 0f;

	protected float contourWidth = 2f;
	protected float offsetAngle;
	/**
	 * Kept in list order; drawLayers draws later layers over earlier ones.
	 */
	protected List<Layer> layers = new ArrayList<Layer>();

	/**
	 * Size passed to layoutLayers on each draw. It is taken from the view size at the first
	 * pre-draw that finds both values zero, and forceLayerToRelayout changes the width.
	 */
	protected int layerHeight;
	protected int layerWidth;

	private ViewTreeObserver vto;
	/**
	 * Shared result of drawGlanceCurve. It is reset on each call, so a caller must use the
	 * returned path before calling again.
	 */
	private final Path retPath = new Path();
	private final RectF ovalRect = new RectF();
	float left, right, top, bottom;

	public ContourWidget(Context context) {
		super(context);
		init();
	}

	public ContourWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Read before init, so the updateAttributes call inside init copies the XML values into
		// the paints.
		initAttributes(context, attrs);
		init();
	}

	public ContourWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttributes(context, attrs);
		init();
	}

	protected void init() {
		vto = getViewTreeObserver();
		vto.addOnPreDrawListener(this);
		// Software layer so canvas.clipPath with a Path works where hardware acceleration does not
		// support it.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		contourPaint = new Paint();
		fillPaint = new Paint();
		glancePaint = new Paint();

		updateAttributes();
	}

	/**
	 * The only place the stored colour, width and alpha fields are copied into the paints. Call it
	 * after the plain setters, which only store values. It then invalidates to redraw.
	 */
	public void updateAttributes() {
		contourPaint.setStyle(Paint.Style.STROKE);
		contourPaint.setColor(contourColor);
		contourPaint.setAntiAlias(true);
		contourPaint.setStrokeWidth(contourWidth);

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(fillColor);

		glancePaint.setStyle(Paint.Style.FILL);
		glancePaint.setColor(glanceColor);
		glancePaint.setAlpha(glanceAlpha);
		glancePaint.setAntiAlias(true);

		invalidate();
	}

	protected abstract Path intersectContour(float angle);

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Clipping first confines everything drawn below, the layers included, to the shape.
		canvas.clipPath(clipContour);
		canvas.drawPath(contour, fillPaint);

		if (glanceSlope > 0f) {
			Path glance = intersectContour(glanceSlope);
			canvas.drawPath(glance, glancePaint);
		}

		drawContent(canvas);

		// The outline is stroked after the content so it sits on top of it; only the layers are
		// drawn over it.
		canvas.drawPath(contour, contourPaint);

		layoutLayers(layerWidth, layerHeight);
		drawLayers(canvas);
	}

	protected void initAttributes(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.contourWidget);
		int N = attributes.getIndexCount(); // This is the number of attributes
		// passed to the view
		for (int i = 0; i < N; i++) {
			int attr = attributes.getIndex(i);
			// The cases are positions within the contourWidget styleable array, as returned by
			// getIndex, not attribute ids.
			switch (attr) {
			case 0:
				setContourColor(attributes.getColor(attr, Color.TRANSPARENT));
				break;
			case 1:
				setFillColor(attributes.getColor(attr, Color.TRANSPARENT));
				break;
			case 2:
				setGlanceColor(attributes.getColor(attr, Color.TRANSPARENT));
				break;
			case 3:
				// The width is read as a whole number of dp and converted to pixels. In the layout
				// editor this goes through TypedValue instead of Utils.toPixels.
				setContourWidth(isInEditMode()
						? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, attributes.getInt(attr, 1), context.getResources().getDisplayMetrics())
						: Utils.toPixels(attributes.getInt(attr, 1), context.getResources()));
				break;
			case 4:
				setGlanceAlpha(attributes.getInteger(attr, 0));
				break;
			case 5:
				setGlanceSlope(attributes.getInteger(attr, 0));
				break;
			}
		}

		attributes.recycle();
	}

	/**
	 * Converts degrees and folds anything above π back by whole multiples of π. For example, 270°
	 * is 3π/2, k = 1, so the result is π/2. Exactly 180° stays π, and negative input is left
	 * negative.
	 */
	public void setGlanceSlope(int glanceSlopeInDegrees) {
		double slopeInRadians = Math.toRadians(glanceSlopeInDegrees);
		if (slopeInRadians > Math.PI) {
			int k = (int) Math.floor(slopeInRadians / Math.PI);
			slopeInRadians = slopeInRadians - k * Math.PI;
		}
		this.glanceSlope = (float) slopeInRadians;
	}

	public float getContourWidth() {
		return contourWidth;
	}

	public void setContourWidth(float contourWidth) {
		this.contourWidth = contourWidth;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	/**
	 * Applies the colour to fillPaint at once, unlike setFillColor, which waits for
	 * updateAttributes.
	 */
	public void updateFillColor(int fillColor) {
		fillPaint.setColor(fillColor);
		setFillColor(fillColor);
	}

	public int getContourColor() {
		return contourColor;
	}

	public void setContourColor(int contourColor) {
		this.contourColor = contourColor;
	}

	public int getGlanceColor() {
		return glanceColor;
	}

	public void setGlanceColor(int glanceColor) {
		this.glanceColor = glanceColor;
	}

	public int getGlanceAlpha() {
		return glanceAlpha;
	}

	public void setGlanceAlpha(int glanceAlpha) {
		this.glanceAlpha = glanceAlpha;
	}

	public float getGlanceSlope() {
		return glanceSlope;
	}

	public void setGlanceSlope(float glanceSlope) {
		this.glanceSlope = glanceSlope;
	}

	public int getLayersCount() {
		return layers.size();
	}

	public int addToLayer(AbstractWidget widget) {
		return addToLayer(0, widget, true);
	}

	/**
	 * Reuses an existing layer when the index is in range. Otherwise, with force set, it appends a
	 * new layer and returns that layer's index rather than the one asked for: with no layers,
	 * addToLayer(5, w, true) returns 0. Without force it throws.
	 */
	public int addToLayer(int layerIndex, AbstractWidget widget, boolean force) {
		Layer l;
		if (layers.size() - 1 >= layerIndex && layerIndex >= 0) {
			l = layers.get(layerIndex);
		} else if (force) {
			l = new Layer(getContext());
			layers.add(l);
			layerIndex = layers.size() - 1;
		} else {
			throw new ArrayIndexOutOfBoundsException("The layer with index " + layerIndex + " is not presented");
		}

		l.addView(widget);
		return layerIndex;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureWidget(widthMeasureSpec, heightMeasureSpec);
		// The layers get exactly the size the widget just measured.
		int msWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int msHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		measureLayers(msWidth, msHeight);
	}

	protected void measureLayers(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Same size but in UNSPECIFIED mode, so each layer may measure beyond it.
		int msWidth = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED);
		int msHeight = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED);

		for (Layer layer : layers) {
			layer.measure(msWidth, msHeight);
		}
	}

	/**
	 * Adds a quarter arc of the oval joining two points, with begin swapped to the point of larger
	 * x. For begin (10,0) and end (4,6), the oval is (−2,−6,10,6) and the sweep runs from 0° at
	 * (10,0) to 90° at (4,6). When end lies above begin, the oval is centred at begin.x and starts
	 * at 90°.
	 */
	protected Path drawGlanceCurve(PointF begin, PointF end) {
		if (begin.x < end.x) {
			PointF tmp = end;
			end = begin;
			begin = tmp;
		}

		retPath.reset();

		float width = Math.abs(end.x - begin.x);
		float height = Math.abs(end.y - begin.y);

		left = end.x - width;
		right = begin.x;
		top = begin.y - height;
		bottom = end.y;
		float startAngle = 0f;

		if (end.y < begin.y) {
			right = begin.x + width;
			left = begin.x - width;
			bottom = begin.y;
			top = end.y - height;
			startAngle = 90f;
		}

		ovalRect.set(left, top, right, bottom);
		retPath.arcTo(ovalRect, startAngle, 90f, true);

		return retPath;
	}

	protected void drawContent(Canvas canvas) {
		// child classes hook to place their drawing code
	}

	protected void drawLayers(Canvas canvas) {
		for (Layer layer : layers) {
			layer.draw(canvas);
		}
	}

	protected void layoutLayers(int width, int height) {
		for (Layer layer : layers) {
			layer.layout(0, 0, width, height);
		}
	}

	protected void layoutLayer(int layerIndex) {
		Layer l = layers.get(layerIndex);
		l.layout(0, 0, getWidth(), getHeight());
	}

	/**
	 * Alternates the width passed to layoutLayers so the next layout gets bounds that differ from
	 * the layer's current ones. With a 300 px view, a layer 300 wide sets 301, and on the next
	 * call 300 again.
	 */
	protected void forceLayerToRelayout(int layerIndex) {
		Layer l = layers.get(layerIndex);
		int w = l.getWidth();
		if (w == getWidth()) {
			layerWidth++;
		} else {
			layerWidth = getWidth();
		}
	}

	protected void drawLayer(int layerIndex) {
		Layer l = layers.get(layerIndex);
		l.invalidate();
	}

	protected void measureWidget(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected void createClipContour() {
		clipContour = contour;
	}

	@Override
	public boolean onPreDraw() {
		createContour();
		createClipContour();

		// Captured only once, so later size changes keep the first layer size unless layerWidth is
		// changed.
		if (layerHeight == 0 && layerWidth == 0) {
			layerHeight = getHeight();
			layerWidth = getWidth();
		}

		return true;
	}

	protected abstract void createContour();

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		vto = getViewTreeObserver();
		// Removing first prevents a double registration when init already added the listener to
		// the same observer.
		vto.removeOnPreDrawListener(this);
		vto.addOnPreDrawListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnPreDrawListener(this);
		super.onDetachedFromWindow();
	}
}
