/*
 * Lets a parent of option views remember which option is current. OptionsContainerHelper starts
 * with the given first option on side B and every other SImageOption or STextOption child on side
 * A. Option selection then calls setCurOptionSideA to return the old option to side A and
 * onOptionClicked to store the new one.
 */
package com.velsadex.slib.widget;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public interface SOptionsContainerInterface {
    void onOptionClicked(View optionView);
    void setCurOptionSideA();

    class OptionsContainerHelper {
        private static final String TAG = "OptionsContainerHelper";
        private static final boolean DEBUG = false;

        private static void log(String msg) {
            if (DEBUG) {
                Log.d(TAG, msg);
            }
        }

        private View mCurOption;

        public OptionsContainerHelper(ViewGroup container, View firstOptionView) {
            mCurOption = firstOptionView;
            // With a null container only the starting option is recorded; children of other types
            // are left unchanged.
            if (container != null) {
                for (int i = 0; i < container.getChildCount(); i++) {
                    View view = container.getChildAt(i);
                    if (view instanceof SImageOption) {
                        if (view == firstOptionView) {
                            ((SImageOption) view).setToSideB();
                        } else {
                            ((SImageOption) view).setToSideA();
                        }
                    } else if (view instanceof STextOption) {
                        if (view == firstOptionView) {
                            ((STextOption) view).setToSideB();
                        } else {
                            ((STextOption) view).setToSideA();
                        }
                    }
                }
            }
        }

        public void onOptionClicked(View optionView) {
            mCurOption = optionView;
        }

        public void setCurOptionSideA() {
            // Does nothing while no option is stored, as when the first option passed in was null.
            if (mCurOption != null) {
                if (mCurOption instanceof SImageOption) {
                    ((SImageOption) mCurOption).setToSideA();
                } else if (mCurOption instanceof STextOption) {
                    ((STextOption) mCurOption).setToSideA();
                }
            }
        }
    }
}
