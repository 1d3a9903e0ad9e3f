/*
 * Concatenates three strings, used to assemble SQL statement text.
 */
package com.velsadex.slib.db;

public abstract class SqlText {
    public static String join(String a, String b, String c) {
        return (new StringBuilder(a)).append(b).append(c).toString();
    }
}
