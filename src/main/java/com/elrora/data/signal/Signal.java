package com.elrora.data.signal;

/**
 * Numeric helpers for smoothing and fitting measurement series.
 */
public final class Signal {

	private Signal() {
	}

	/**
	 * Zero-phase low-pass filtering: the first n values of x go through a Butterworth filter of the
	 * given order forwards and then backwards, so the result has no delay. The cut-off is in
	 * cycles per sample and must lie between 0 and 0.5. Each pass starts in the steady state of
	 * its first value, so a constant series comes back unchanged.
	 */
	public static double[] ButterFiltFilt(double[] x, int n, double cutOff, int order) {
		double[][] sections = butterworthSections(cutOff, order);
		double[] y = new double[n];
		System.arraycopy(x, 0, y, 0, n);
		filter(sections, y);
		reverse(y);
		filter(sections, y);
		reverse(y);
		return y;
	}

	/**
	 * Least squares fit of a polynomial with nCoeff coefficients to the first n points (x, y).
	 * The coefficients are written to coeff, lowest order first. Throws if the points cannot
	 * determine them, e.g. when all x are equal.
	 */
	public static void polyfit(double[] x, double[] y, int n, double[] coeff, int nCoeff) throws Exception {
		// x is scaled to [-1, 1] first so that the powers stay in range (x may be milliseconds).
		double scale = 0;
		for (int i = 0; i < n; i++) {
			scale = Math.max(scale, Math.abs(x[i]));
		}
		if (scale == 0) {
			scale = 1;
		}

		// Normal equations: a[j][k] = sum x^(j+k), a[j][nCoeff] = sum y x^j.
		double[][] a = new double[nCoeff][nCoeff + 1];
		for (int i = 0; i < n; i++) {
			double xs = x[i] / scale;
			double[] powers = new double[2 * nCoeff];
			powers[0] = 1;
			for (int p = 1; p < powers.length; p++) {
				powers[p] = powers[p - 1] * xs;
			}
			for (int j = 0; j < nCoeff; j++) {
				for (int k = 0; k < nCoeff; k++) {
					a[j][k] += powers[j + k];
				}
				a[j][nCoeff] += y[i] * powers[j];
			}
		}

		// Gaussian elimination with partial pivoting.
		for (int col = 0; col < nCoeff; col++) {
			int pivot = col;
			for (int row = col + 1; row < nCoeff; row++) {
				if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
					pivot = row;
				}
			}
			if (Math.abs(a[pivot][col]) < 1e-12 * n) {
				throw new Exception("The points do not determine a polynomial with " + nCoeff + " coefficients.");
			}
			double[] tmp = a[col];
			a[col] = a[pivot];
			a[pivot] = tmp;
			for (int row = col + 1; row < nCoeff; row++) {
				double factor = a[row][col] / a[col][col];
				for (int k = col; k <= nCoeff; k++) {
					a[row][k] -= factor * a[col][k];
				}
			}
		}
		for (int row = nCoeff - 1; row >= 0; row--) {
			double sum = a[row][nCoeff];
			for (int k = row + 1; k < nCoeff; k++) {
				sum -= a[row][k] * coeff[k];
			}
			coeff[row] = sum / a[row][row];
		}

		// Back from scaled x: c_j = c'_j / scale^j.
		double factor = 1;
		for (int j = 0; j < nCoeff; j++) {
			coeff[j] /= factor;
			factor *= scale;
		}
	}

	/**
	 * The filter as second-order sections {b0, b1, b2, a1, a2} (a0 = 1), each with gain 1 at zero
	 * frequency; an odd order adds a first-order section with b2 = a2 = 0. Made by the bilinear
	 * transform with the cut-off prewarped.
	 */
	private static double[][] butterworthSections(double cutOff, int order) {
		double k = Math.tan(Math.PI * cutOff);
		double kk = k * k;
		double[][] sections = new double[(order + 1) / 2][];
		int s = 0;
		for (int i = 1; i <= order / 2; i++) {
			double q = 1 / (2 * Math.cos(Math.PI * (order - 2 * i + 1) / (2.0 * order)));
			double norm = 1 / (1 + k / q + kk);
			double b0 = kk * norm;
			sections[s++] = new double[] { b0, 2 * b0, b0, 2 * (kk - 1) * norm, (1 - k / q + kk) * norm };
		}
		if (order % 2 == 1) {
			double norm = 1 / (1 + k);
			sections[s] = new double[] { k * norm, k * norm, 0, (k - 1) * norm, 0 };
		}
		return sections;
	}

	/**
	 * Filters y in place through the sections (transposed direct form II).
	 */
	private static void filter(double[][] sections, double[] y) {
		if (y.length == 0) {
			return;
		}
		for (double[] c : sections) {
			double first = y[0];
			// Steady state for a constant input equal to the first value.
			double z2 = (c[2] - c[4]) * first;
			double z1 = (c[1] - c[3]) * first + z2;
			for (int i = 0; i < y.length; i++) {
				double in = y[i];
				double out = c[0] * in + z1;
				z1 = c[1] * in - c[3] * out + z2;
				z2 = c[2] * in - c[4] * out;
				y[i] = out;
			}
		}
	}

	private static void reverse(double[] y) {
		for (int i = 0, j = y.length - 1; i < j; i++, j--) {
			double tmp = y[i];
			y[i] = y[j];
			y[j] = tmp;
		}
	}
}
