package com.quaratra.survey.utils;

public class MathUtility {

	/**
	 * Standard normal cumulative distribution (as Excel's NORMSDIST), by Abramowitz and Stegun
	 * 26.2.17; the absolute error is below 7.5e-8.
	 */
	public static double NORMSDIST(double z) {
		double x = Math.abs(z);
		double t = 1.0 / (1.0 + 0.2316419 * x);
		double poly = t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
		double tail = Math.exp(-x * x / 2.0) / Math.sqrt(2.0 * Math.PI) * poly;
		// By symmetry, Phi(-x) = 1 - Phi(x), so only the tail for |z| is computed. Example: z = 0
		// gives t = 1, poly ≈ 1.2533 and tail ≈ 0.5, so the result is 0.5.
		return z >= 0 ? 1.0 - tail : tail;
	}
}
