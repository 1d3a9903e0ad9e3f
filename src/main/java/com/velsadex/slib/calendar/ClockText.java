/*
 * Appends text and suffix to the builder, returning all its contents.
 */
package com.velsadex.slib.calendar;

public abstract class ClockText {
    public static String join(StringBuilder sb, String str, String amPM) {
        return sb.append(str).append(amPM).toString();
    }
}
