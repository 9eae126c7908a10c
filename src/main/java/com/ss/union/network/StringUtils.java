/*
 * Null-tolerant string checks and UTF-8 form encoding.
 */
package com.ss.union.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // True for null, blank text and the literal "null".
    public static boolean isEmptyValue(String s) {
        String text = s == null ? "" : s.trim();
        // "  null " trims to "null" and so counts as empty.
        return text.length() == 0 || "null".equals(text);
    }

    public static boolean isEqual(String a, String b) {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    public static String encode(String s) throws UnsupportedEncodingException {
        // Form encoding turns "a b&c" into "a+b%26c"; a null s throws NullPointerException.
        return URLEncoder.encode(s, "UTF-8");
    }
}
