/*
 * Converts dp to pixels using the system display density, computing the constants once when the
 * class loads.
 */
package com.lantarex.android.util;

import android.content.res.Resources;

public class Dimens {
	public static final int DIP_2 = dpToPx(2);
	public static final int DIP_4 = dpToPx(4);
	public static final int DIP_5 = dpToPx(5);
	public static final int DIP_6 = dpToPx(6);
	public static final int DIP_8 = dpToPx(8);
	public static final int DIP_10 = dpToPx(10);
	public static final int DIP_12 = dpToPx(12);
	public static final int DIP_16 = dpToPx(16);
	public static final int DIP_24 = dpToPx(24);
	public static final int DIP_30 = dpToPx(30);
	public static final int DIP_32 = dpToPx(32);

	public static int dpToPx(int dp) {
		// The cast truncates: at density 1.5, dpToPx(5) gives 7, not 8.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
