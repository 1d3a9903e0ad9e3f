/*
 * Appends an integer to text; for example, concatInt("item", 3) returns "item3".
 */
package com.velsadex.slib.activity;

public abstract class SStrings {
    public static String concatInt(String text, int index) {
        StringBuilder sb = new StringBuilder(text);
        sb.append(index);
        return sb.toString();
    }
}
