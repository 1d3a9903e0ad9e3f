/*
 * Option view listener: selection must be handled, plain clicks are optional.
 */
package com.velsadex.slib.widget;

import android.view.View;

public abstract class SOnOptionSelected {
    public abstract void onOptionSelected(View optionView);
    public void onOptionClicked(View optionView){};
}
