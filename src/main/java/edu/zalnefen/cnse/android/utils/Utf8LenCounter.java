package edu.zalnefen.cnse.android.utils;

/**
 * Counts the bytes a string takes in UTF-8 without encoding it.
 */
public class Utf8LenCounter {

    /**
     * @param s the text; a lone surrogate counts as the 1-byte '?' that the UTF-8 encoder writes
     * @return the UTF-8 length of s in bytes
     */
    public static int length(CharSequence s) {
        int count = 0;
        for (int i = 0, len = s.length(); i < len; i++) {
            char ch = s.charAt(i);
            if (ch <= 0x7F) {
                count++;
            } else if (ch <= 0x7FF) {
                count += 2;
            } else if (Character.isHighSurrogate(ch) && i + 1 < len
                    && Character.isLowSurrogate(s.charAt(i + 1))) {
                count += 4;
                i++;
            } else if (Character.isSurrogate(ch)) {
                count++;
            } else {
                count += 3;
            }
        }
        return count;
    }
}
