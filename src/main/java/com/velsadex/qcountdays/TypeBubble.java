/*
 * Shows a bubble anchored to a view that lists the record types, adds a first row labelled as all
 * types, and marks the current type with a check icon. show stores the current index and then
 * opens the bubble. goingToShow rebuilds the list from DataController each time it is called.
 * Tapping a row moves the icon and reports that row's index through EventHandler.
 */
package com.velsadex.qcountdays;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class TypeBubble extends SBubbleBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "TypeBubble";

    /**
     * Vertical gap below the anchor in dp; show converts it to pixels.
     */
    private static final int GAP_Y_IN_DP = 40;

    private int mCurType;

    private SListView mSListView;
    private TypeItem mCurTypeItem;

    private EventHandler mEventHandler;

    public TypeBubble(Context context) {
        this(context, null);
    }

    public TypeBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypeBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TypeBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.lay_type_bubble;
    }

    @Override
    protected void goingToShow() {
        List<RecordType> types = DataController.getInstance(getContext()).getTypes();
        List<SListViewItem> _itemList = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            // The first entry stands for all types
            RecordType type = i == 0 ? new RecordType() : types.get(i);
            // Because index 0 is replaced, types.get(0) is never listed; the other rows keep their
            // index, so row 2 shows types.get(2) and reports 2.
            if (i == 0) type.name = getContext().getString(R.string.all);
            TypeItem item = new TypeItem(type);
            item.type = i;
            if (i == mCurType) {
                mCurTypeItem = item;
                item.icon = R.drawable.img_select;
            } else {
                item.icon = 0;
            }
            // Here the selection is marked only by the icon, so selected stays false and the row
            // background stays transparent.
            item.selected = false;
            item.setEventHandler(new TypeItem.EventHandler() {
                @Override
                public void onClick(TypeItem item, View image) {
                    // mCurTypeItem is null when mCurType matched no row, and in that case the
                    // first tap has no old icon to clear.
                    if (mCurTypeItem != null) {
                        mCurTypeItem.icon = 0;
                        mSListView.notifyDataChanged(mCurTypeItem.position);
                    }
                    mCurTypeItem = item;
                    mCurTypeItem.icon = R.drawable.img_select;
                    // Unlike SelTypeDialog, tapping the row that is already marked still reports
                    // it, and the bubble is not hidden here.
                    if (mEventHandler != null) mEventHandler.onItemClick(mCurTypeItem.type);
                    mSListView.notifyDataChanged(mCurTypeItem.position);
                }

                @Override
                public boolean onLongClick(TypeItem item) {
                    return false;
                }
            });
            _itemList.add(item);
        }

        mSListView = findViewById(R.id.tpb_slv_list);
        mSListView.init(_itemList, TypeItem.getLayoutResMap());
    }

    @Override
    protected void goingToHide() {
    }

    public void show(View anchorView, int curType) {
        mCurType = curType;
        // The horizontal offset is half the anchor's width; the vertical offset is GAP_Y_IN_DP in
        // pixels.
        show(anchorView, anchorView.getWidth()/2f, SScreen.dpToPx(GAP_Y_IN_DP));
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    private static void log(String log) {
    }

    public interface EventHandler {
        abstract void onItemClick(int type);
    }
}
