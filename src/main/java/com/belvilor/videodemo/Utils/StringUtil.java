/*
 * Treats null, empty, whitespace-only and the trimmed text "null" as empty.
 */
package com.belvilor.videodemo.Utils;

public class StringUtil {
    public StringUtil() {
    }

    public static boolean isEmpty(String src) {
        return src == null || src.isEmpty() || (src = src.trim()).isEmpty() || "null".equals(src);
    }

}
