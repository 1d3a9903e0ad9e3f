/*
 * Defines two-sided option views, where side B marks the chosen option. Helper stores the side
 * flag and does the selection work for a view. Helper.select acts only on an option still on side
 * A: it flips that option to side B, asks a container parent to reset its previous choice, then
 * notifies the listener.
 */
package com.velsadex.slib.widget;

import android.util.Log;
import android.view.View;

interface SOptionInterface {
    boolean isOnSideA();
    void select();
    void onClick();
    void setToSideA();
    void setToSideB();

    class Helper implements SOptionInterface {
        private static final String TAG = "SOptionInterface";
        private static final boolean DEBUG = false;

        private final View mOptionView;
        private boolean mOnSideA;
        private SOnOptionSelected mOnOptionSelected;

        private static void log(String msg) {
            if (DEBUG) {
                Log.d(TAG, msg);
            }
        }

        public Helper(View optionView) {
            mOptionView = optionView;
        }

        public boolean isOnSideA() {
            return mOnSideA;
        }

        public void select() {
            if (mOnSideA) {
                ((SOptionInterface)mOptionView).setToSideB();

                // The container must flip its old choice back to side A before recording this view
                // as current; in the reverse order it would reset this view instead.
                View parent = (View) mOptionView.getParent();
                if (parent instanceof SOptionsContainerInterface) {
                    ((SOptionsContainerInterface) parent).setCurOptionSideA();
                    ((SOptionsContainerInterface) parent).onOptionClicked(mOptionView);
                }

                if (mOnOptionSelected != null) {
                    mOnOptionSelected.onOptionSelected(mOptionView);
                }
            }
        }

        public void onClick() {
            if (mOnOptionSelected != null) {
                mOnOptionSelected.onOptionClicked(mOptionView);
            }
        }

        public void setToSideA() {
            mOnSideA = true;
        }

        public void setToSideB() {
            mOnSideA = false;
        }

        public void setOnOptionSelected(SOnOptionSelected listener) {
            mOnOptionSelected = listener;
        }
    }
}
