/*
 * Appends the exception's message to the given builder and returns everything the builder now
 * holds.
 */
package com.velsadex.slib.account;

public abstract class ExceptionFormatter {
    public static String format(Exception exception, StringBuilder builder) {
        builder.append(exception.getMessage());
        return builder.toString();
    }
}
