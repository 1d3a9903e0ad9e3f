/*
 * Holds one value of a line chart, along with its previous and next values, and binds it to a row
 * view that has a chart unit and a label. Build the item, then call setup, setTextFormat and
 * setLineStrokeWidth before setupView, because setupView only copies those fields onto the view.
 * Any field left unset stays at zero. getLayoutResMap links the single view type to its layout
 * resource.
 */
package com.velsadex.slib.widget.chart;

import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.list.SLineChartUnitView;
import com.velsadex.slib.widget.listview.SListViewItem;

public class SLineChartItem extends SListViewItem {
    private static final String TAG = "SLineChartItem";
    private static final boolean DEBUG = false;

    private float mLineStrokeWidth = 0;

    private static final int ITEM_TYPE_NORMAL = 1;

    private int mTextSizeInDp;
    private String mUnitName;
    private int mDecimalNumber;
    private int mWidth;
    private float mAvg, mMax;

    private final float mValue, mPrev, mNext;
    private final boolean mHasPrev, mHasNext;
    private final String mLab;

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    /**
     * Maps the only view type, which the constructor assigns to ViewType, to the layout that is
     * inflated for it.
     */
    public static SparseIntArray getLayoutResMap() {
        SparseIntArray m = new SparseIntArray();
        m.put(ITEM_TYPE_NORMAL, R.layout.slib_item_line_chart_unit);
        return m;
    }

    public SLineChartItem(float v, float p, float n, boolean hp, boolean hn, String lab) {
        super();
        super.ViewType = ITEM_TYPE_NORMAL;
        mValue = v;
        mPrev = p;
        mNext = n;
        mHasPrev = hp;
        mHasNext = hn;
        mLab = lab;
    }

    /**
     * True when either neighbour is missing, which covers the first item, the last item and a lone
     * item.
     */
    public boolean isFat() {
        return !mHasPrev || !mHasNext;
    }

    public void setLineStrokeWidth(float w) {
        mLineStrokeWidth = w;
    }

    public void setTextFormat(int decimalNumber, int textSizeInDp, String unitName) {
        mDecimalNumber = decimalNumber;
        mTextSizeInDp = textSizeInDp;
        mUnitName = unitName;
    }

    public void setup(int w, float avg, float max) {
        mWidth = w;
        mAvg = avg;
        mMax = max;
    }

    @Override
    public void setupView(View v) {
        if (v != null) {
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            // The width comes from setup and is 0 if setup was never called.
            layoutParams.width = mWidth;
            v.setLayoutParams(layoutParams);

            SLineChartUnitView chartView = v.findViewById(R.id.item_cuv_unit);
            chartView.setLineStrokeWidth(mLineStrokeWidth);
            chartView.setRange(mAvg, mMax);
            chartView.setTextFormat(mDecimalNumber, mTextSizeInDp, mUnitName);
            chartView.setValue(mValue, mPrev, mNext, mHasPrev, mHasNext);

            TextView tvLab = v.findViewById(R.id.item_tv_lab);
            // Moves the label's centre to a third of the width from the side that has a neighbour.
            // For a last item of width 300, a right padding of 100 leaves 0..200, centred at 100.
            // A first item gets left padding instead and centres at 200.
            if (mHasPrev && !mHasNext) {
                tvLab.setPadding(0, 0, mWidth / 3, 0);
            } else if (!mHasPrev && mHasNext) {
                tvLab.setPadding(mWidth / 3, 0, 0, 0);
            } else {
                tvLab.setPadding(0, 0, 0, 0);
            }
            // A non-positive size keeps the text size set by the layout.
            if(mTextSizeInDp > 0) {
                tvLab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSizeInDp);
            }
            tvLab.setText(mLab);
        }
    }
}
