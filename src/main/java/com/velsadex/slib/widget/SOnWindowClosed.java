/*
 * Callback that receives an integer result when a window closes.
 */
package com.velsadex.slib.widget;

public interface SOnWindowClosed {
    void onClosed(int result);
}
