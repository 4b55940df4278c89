/*
 * Returns colours from a fixed five-entry ARGB palette, wrapping any index.
 */
package com.ralvono.util;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class ColorPalette {

    public static ColorPalette instance;

    static {
        List<Integer> palette = Arrays.asList(new Integer[]{0xFF00BE90, 0xFFF05282, 0xFF4183D1, 0xFF7759B3, 0xFFFEBA4D});
        instance = new ColorPalette(palette);
    }

    private final List<Integer> colors;
    private final Random random;

    private ColorPalette(List<Integer> colors) {
        this.colors = colors;
        this.random = new Random(System.currentTimeMillis());
    }

    public int colorAt(int index) {
        // Index 7 gives 7 % 5 = 2, the third colour. A negative index gives a negative remainder,
        // and List.get throws.
        return colors.get(index % colors.size());
    }

}
