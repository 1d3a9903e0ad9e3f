/*
 * Builds one string from the prefix, the number in decimal, then the infix and the suffix;
 * concat(7, "a", "b", "c") gives "a7bc".
 */
package com.velsadex.slib.account;

public abstract class NumberConcat {
    public static String concat(int number, String prefix, String infix, String suffix) {
        StringBuilder builder = new StringBuilder(prefix);
        builder.append(number);
        builder.append(infix);
        builder.append(suffix);
        return builder.toString();
    }
}
