package com.elrora.mmm.widgets;

/**
 * This class hold the data of the bars which is going to be visualised.
 */
public class Bar {

	/**
	 * Colors are packed ARGB ints.
	 */
	private int color = -4342595;
	private int gradientColor = -526088;
	private int strokeColor = -7039852;
	private int strokeWidth = 1;// to draw stroke
	private float value = 0.0f;
	// rounding rectangle part
	private int radius = 5;// draw rounding part of the bar
	private float length = 0.0f;
	// legend position
	private final Coordinate mCoordinate = new Coordinate(0, 0);

	/**
	 * The coordinate to draw the label
	 */
	public static class Coordinate {
		public int x, y;

		public Coordinate(int newX, int newY) {
			x = newX;
			y = newY;
		}

		@Override
		public String toString() {
			return "Coordinate: [" + x + "," + y + "]";
		}

	}

	public Bar() {

	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setGradientColor(int color) {
		this.gradientColor = color;
	}

	public int getGradientColor() {
		return gradientColor;
	}

	public void setStrokeColor(int color) {
		this.strokeColor = color;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeWidth(int width) {
		this.strokeWidth = width;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public int getRadius() {
		return radius;
	}

	public void setLenght(float lenght) {
		this.length = lenght;
	}

	public float getLenght() {
		return length;
	}

	/**
	 * Updates the existing object in place rather than replacing it.
	 */
	public void setCoordinate(int newX, int newY) {
		mCoordinate.x = newX;
		mCoordinate.y = newY;
	}

	/**
	 * Returns the live instance, so changes to it and later setCoordinate calls are shared with
	 * the caller.
	 */
	public Coordinate getCoordinate() {
		return mCoordinate;
	}

}
