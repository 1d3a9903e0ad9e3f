/*
 * Joins two strings in order through a StringBuilder; a null second string is appended as the text
 * "null".
 */
package com.velsadex.slib.account;

public abstract class StringConcat {
    public static String concat(String first, String second) {
        StringBuilder builder = new StringBuilder(first);
        builder.append(second);
        return builder.toString();
    }
}
