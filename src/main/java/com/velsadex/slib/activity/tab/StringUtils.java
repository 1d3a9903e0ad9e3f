/*
 * Appends a float's string form to base; concat("x", 1.5f) gives "x1.5".
 */
package com.velsadex.slib.activity.tab;

public abstract class StringUtils {
    public static String concat(String base, float value) {
        return new StringBuilder(base).append(value).toString();
    }
}
