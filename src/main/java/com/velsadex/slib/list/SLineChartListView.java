/*
 * Lays out a horizontal strip of line-chart units, one per item. Each unit has an
 * SLineChartUnitView for its value and neighbours, plus a text label. setup, setTextFormat and
 * setLineStrokeWidth only store shared settings, and every bind applies them, so they must be set
 * before items are bound or refreshed. calcWidth splits the view width among the visible units and
 * gives the two ends extra room.
 */
package com.velsadex.slib.list;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;

public class SLineChartListView extends SListView {
    private final static String TAG = "SLineChartListView";
    private static final boolean DEBUG = false;

    private static void log(String str) {
        if (DEBUG) {
            Log.d(TAG, str);
        }
    }

    /**
     * One point of the series. prevVal and nextVal carry the neighbours' values for the segments
     * to each side, and hasPrev and hasNext mark the ends.
     */
    public static class ItemData {
        final float value;
        final float prevVal;
        final float nextVal;
        final boolean hasPrev;
        final boolean hasNext;
        final String label;

        public ItemData(float value, float prevVal, float nextVal, boolean hasPrev, boolean hasNext, String label) {
            this.value = value;
            this.prevVal = prevVal;
            this.nextVal = nextVal;
            this.hasPrev = hasPrev;
            this.hasNext = hasNext;
            this.label = label;
        }
    }

    /**
     * Number of units that share the visible width; zero or less makes every unit zero width.
     */
    private int mShowUnits;
    private float mAvg;
    private float mMax;
    private int mDecimalNumber;
    private int mTextSizeInDp;
    private String mUnitName;
    /**
     * Stroke width passed to each unit's line.
     */
    private float mLineStrokeWidth = 0f;

    public SLineChartListView(Context context) {
        this(context, null);
    }

    public SLineChartListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLineChartListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static ItemData getData(Item item) {
        if (item == null) {
            return null;
        }
        return item.getData(ItemData.class);
    }

    @Override
    public void init() {
        setDefaultItemType(R.layout.slib_item_line_chart);
    }

    @Override
    public boolean isVertical() {
        return false;
    }

    @Override
    public int selectMax() {
        return 0;
    }

    public void setLineStrokeWidth(float lineStrokeWidth) {
        mLineStrokeWidth = lineStrokeWidth;
    }

    public void setup(int showUnits, float avg, float max) {
        mShowUnits = showUnits;
        mAvg = avg;
        mMax = max;
    }

    public void setTextFormat(int decimalNumber, int textSizeInDp, String unitName) {
        mDecimalNumber = decimalNumber;
        mTextSizeInDp = textSizeInDp;
        mUnitName = unitName;
    }

    /**
     * Width is the view width divided by the visible unit count plus one slot, and the end units
     * get half a slot extra. For example, width 700 with 10 items and 5 shown gives 6 slots of
     * 116; each end unit gets 174, and 3×116 + 2×174 = 696. Before layout (width 0) it returns 0.
     * With a single unit, that unit takes the whole width.
     */
    private int calcWidth(ItemData data) {
        int width = getWidth();
        if (width <= 0 || data == null || mShowUnits <= 0) {
            return 0;
        }

        int size = getItemListSize();
        size = size > mShowUnits ? mShowUnits : size;
        if (size > 1) {
            // The extra slot is split as half a slot at each end.
            size++;
        }
        width = width / size;
        if (size > 1) {
            // first and last units take one and a half slots
            if (!data.hasPrev || !data.hasNext) {
                width += width / 2;
            }
        }
        return width;
    }

    @Override
    public void itemViewOnUpdate(View view, Item item, String cmd) {
        ItemData data = getData(item);
        if (view == null || data == null) {
            return;
        }

        int width = calcWidth(data);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Units are sized directly through layout params on every bind, so widths follow the
        // latest view width and item count.
        lp.width = width;
        view.setLayoutParams(lp);

        SLineChartUnitView lcuv = view.findViewById(R.id.item_cuv_unit);
        lcuv.setLineStrokeWidth(mLineStrokeWidth);
        lcuv.setRange(mAvg, mMax);
        lcuv.setTextFormat(mDecimalNumber, mTextSizeInDp, mUnitName);
        lcuv.setValue(data.value, data.prevVal, data.nextVal, data.hasPrev, data.hasNext);

        TextView label = view.findViewById(R.id.item_tv_lab);
        // End labels are padded by a third of their widened width toward the outer edge. This
        // equals the half slot that was added (174 / 3 = 58), so the label stays over the unit's
        // normal slot.
        if (data.hasPrev && !data.hasNext) {
            label.setPadding(0, 0, width / 3, 0);
        } else if (!data.hasPrev && data.hasNext) {
            label.setPadding(width / 3, 0, 0, 0);
        } else {
            label.setPadding(0, 0, 0, 0);
        }
        // A size of zero or less keeps the layout's text size.
        if (mTextSizeInDp > 0) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSizeInDp);
        }
        label.setText(data.label != null ? data.label : "");
    }
}
