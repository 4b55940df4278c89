/*
 * Holds the fixed palette of 54 ARGB color ints that ColorAdapter shows, in display order.
 */
package com.ralvono.extralibs.draw;

import java.util.Arrays;
import java.util.List;

public final class ColorPalette {
	/**
	 * Arrays.asList gives a fixed-size list, so entries can be replaced but adding or removing
	 * throws. The field is not final, and a replacement list reaches only adapters created
	 * afterwards.
	 */
	public static List<Integer> colors = Arrays
			.asList(new Integer[] { -16777216, -8178868, -12508307, -14924409, -15042995,
					-16293319, -5601231, -6002143, -8249071, -12369085, -4827275, -10142053,
					-14132308, -13984664, -16023477, -2773431, -3176141, -5493994, -10066330,
					-2066536, -7445554, -12814120, -12728439, -15425952, -865952, -1400767,
					-3392991, -6710887, -546880, -4811544, -9593109, -9904215, -12273276,
					-206205, -17301, -1678000, -3355444, -276263, -3097359, -5979404,
					-6231351, -7744590, -202573, -10590, -1073005, -1052689, -205080,
					-1779723, -3548424, -3738658, -4594480, -69167, -6457, -604738 });
}
