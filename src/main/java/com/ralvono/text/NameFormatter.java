package com.ralvono.text;

import java.text.Normalizer;

/**
 * Folds accented (Vietnamese) text to plain ASCII letters, for the text_ascii column and for
 * accent-insensitive search.
 */
public final class NameFormatter {

    /**
     * Strips the accents: "Đặng Thị Hà" gives "Dang Thi Ha". null stays null.
     */
    public static String normalize(String text) {
        if (text == null)
            return null;
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").replace('\u0111', 'd').replace('\u0110', 'D');
    }
}
