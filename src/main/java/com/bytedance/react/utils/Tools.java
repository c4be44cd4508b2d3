/*
 * Null-tolerant string checks and parsers that return the caller's default instead of throwing on
 * bad input.
 */
package com.bytedance.react.utils;

/** Small string helpers of the SDK. */
public class Tools {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** "true"/"1" and "false"/"0" (any case); anything else gives the default. */
    public static boolean parseBoolean(String value, boolean defValue) {
        if (isEmpty(value)) {
            return defValue;
        }
        // Only an exact "1" or "0" counts as a number form. For example, "yes" or " true" with a
        // leading space gives the default.
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return defValue;
    }

    public static int parseInt(String value, int defValue) {
        if (isEmpty(value)) {
            return defValue;
        }
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. A value past the int range, or
            // "4.2", gives the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
