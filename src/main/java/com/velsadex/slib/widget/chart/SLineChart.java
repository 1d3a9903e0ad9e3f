/*
 * Wraps an SLineChartListView and an empty-state text, turning float values and optional labels
 * into per-point items that also carry each point's neighbours. updateList does nothing until the
 * inner list view has a nonzero width; the list's layout listener then runs it once. setTextFormat
 * and setup only store settings, which take effect on the next updateList, triggered by setValues
 * or the first layout. updateList computes the average and maximum, hands them to the list view
 * together with the unit count, text format and stroke width, and then scrolls to the last point.
 */
package com.velsadex.slib.widget.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.list.SLineChartListView;

import java.util.ArrayList;
import java.util.List;

public class SLineChart extends RelativeLayout {
    private static final String TAG = "SLineChart";
    private static final boolean DEBUG = false;

    private static final int DEFAULT_SHOW_UNITS = 6;

    /**
     * Set while the inner list view has zero width; it blocks updateList.
     */
    private boolean mLayoutPending;

    /**
     * setValues replaces this with the caller's list reference.
     */
    private List<Float> mValueList = new ArrayList<>();
    private List<String> mLabList = new ArrayList<>();
    /**
     * Nonpositive values passed to setup fall back to the default of 6.
     */
    private int mShowUnits = DEFAULT_SHOW_UNITS;
    private int mTextSizeInDp = 0;
    private String mUnitName = "";
    private int mDecimalNumber = 1;
    private float mLineStrokeWidth = 0;

    public SLineChart(Context context) {
        this(context, null, 0);
    }

    public SLineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public SLineChart(Context context, AttributeSet attrs, int defStyle, int res) {
        super(context, attrs, defStyle, res);

        init();
    }

    private void init() {
        View.inflate(getContext(), R.layout.slib_lay_line_chart, this);

        SLineChartListView slv = findViewById(R.id.slib_lc_slv_list);
        if (slv.getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else
            mLayoutPending = true;

        // The listener sits on the inner list view, not on this layout, because the list's width
        // is what matters.
        slv.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending) {
                if (slv.getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
        updateList();
    }

    private void updateList() {
        // Values set before layout are kept, and are drawn when the listener calls setupViews.
        if (mLayoutPending)
            return;

        List<SLineChartListView.ItemData> dataList = new ArrayList<>();
        log("mValueList.size() " + mValueList.size());
        float total = 0;
        // Starts at 0, so if every value is negative the maximum stays 0.
        float max = 0;
        // Each item gets its previous and next value, and flags mark the ends. Example [3,5,4]:
        // item 0 has lv 0 with hasLv false and nv 5; item 1 has lv 3 and nv 4; item 2 has lv 5 and
        // nv 0 with hasNv false.
        for (int i=0; i<mValueList.size(); i++) {
            float v = mValueList.get(i);
            total += v;
            if (v > max)
                max = v;
            float lv = 0;
            float nv = 0;
            boolean hasLv = false;
            boolean hasNv = false;
            String lab = "";
            if (i > 0) {
                lv = mValueList.get(i-1);
                hasLv = true;
            }
            if (i < mValueList.size()-1) {
                nv = mValueList.get(i+1);
                hasNv = true;
            }
            // The label list may be null or shorter than the values; missing labels become "".
            if (mLabList != null && i < mLabList.size())
                lab = mLabList.get(i);
            dataList.add(new SLineChartListView.ItemData(v, lv, nv, hasLv, hasNv, lab));
        }

        View tvEmpty = findViewById(R.id.slib_lc_tv_empty);
        SLineChartListView slv = findViewById(R.id.slib_lc_slv_list);
        log("slv.getWidth() " + slv.getWidth());
        log("slv.getHeight() " + slv.getHeight());
        // dataList always has one item per value, so both checks agree; an empty list shows the
        // empty text.
        if (dataList.size() > 0 && mValueList.size() > 0) {
            tvEmpty.setVisibility(View.GONE);
            // For [3,5,4] the total is 12, so the average is 4 and the maximum is 5.
            float avg = total / (float)mValueList.size();
            log("avg " + avg);
            log("max " + max);
            slv.setup(mShowUnits, avg, max);
            slv.setTextFormat(mDecimalNumber, mTextSizeInDp, mUnitName);
            slv.setLineStrokeWidth(mLineStrokeWidth);
            slv.setVisibility(View.VISIBLE);
            slv.setData(dataList);
            // Scrolling to the last index brings the newest point into view.
            slv.scrollToPosition(dataList.size()-1);
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
            slv.setVisibility(View.GONE);
        }
    }

    /**
     * Stored only; the new format shows up on the next setValues or first layout.
     */
    public void setTextFormat(int decimalNumber, int textSizeInDp, String unitName) {
        mDecimalNumber = decimalNumber;
        mTextSizeInDp = textSizeInDp;
        mUnitName = unitName;
    }

    /**
     * A null value list is ignored and the previous values stay; the label list may be null.
     */
    public void setValues(List<Float> valueList, List<String> labList) {
        if (valueList == null)
            return;
        mValueList = valueList;
        mLabList = labList;
        updateList();
    }

    /**
     * Stored only, like setTextFormat; call it before setValues for it to apply.
     */
    public void setup(int showUnits, float lineStrokeWidth) {
        mShowUnits = showUnits <= 0? DEFAULT_SHOW_UNITS : showUnits;
        mLineStrokeWidth = lineStrokeWidth;
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, " " + msg);
    }
}
