/*
 * Shows a popup bubble that lists record types so the user can pick one, anchored below a given
 * view. Each time it opens, goingToShow rebuilds the list from DataController, highlights mCurType
 * and installs a click callback. The callback stores the tapped position and forwards it to the
 * EventHandler. Callers open it through show(view, curType), which stores the starting index
 * before handing the anchor point to the base show.
 */
package com.velsadex.qcountdays;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;

import java.util.ArrayList;
import java.util.List;

public class RecordTypesBubble extends SBubbleBase {
    private static final String TAG = "RecordTypesBubble";
    private static final boolean DEBUG = false;
    /**
     * Vertical offset below the anchor in dp, converted to pixels only when show is called.
     */
    private static final int GAP_Y_IN_DP = 40;

    private EventHandler mEventHandler;
    /**
     * Position in the list built by goingToShow, where position 0 is the "all" entry rather than a
     * stored type.
     */
    private int mCurType;

    public RecordTypesBubble(Context context) {
        this(context, null);
    }

    public RecordTypesBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordTypesBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RecordTypesBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.lay_type_bubble;
    }

    @Override
    protected void goingToHide() {

    }

    @Override
    protected BodyParams getBodyParams() {
        BodyParams params = new BodyParams();
        // Fixed body size of 250 by 240 dp, converted to pixels for the current screen density.
        params.width = SScreen.dp2Px(250);
        params.height = SScreen.dp2Px(240);
        return params;
    }

    @Override
    protected void goingToShow() {
        List<RecordTypeListView.ItemData> list = new ArrayList<>();
        List<RecordType> rtList = DataController.major(getContext()).getRecordTypes();
        for (int i = 0; i < rtList.size(); i++) {
            RecordType rt;
            // Stored type 0 is not shown as itself: a fresh RecordType named with the "all" string
            // takes its place, so list positions still equal indices into getRecordTypes. An empty
            // type list yields an empty bubble.
            if (i == 0) {
                rt = new RecordType();
                rt.name = getContext().getString(R.string.all);
            } else {
                rt = rtList.get(i);
            }
            RecordTypeListView.ItemData data = new RecordTypeListView.ItemData(rt);
            list.add(data);
        }
        RecordTypeListView rtListView = findViewById(R.id.tpb_slv_list);
        rtListView.setSelIconRes(R.drawable.img_select);
        rtListView.setData(list);
        rtListView.setSelected(mCurType);
        // The tapped position is kept in mCurType so the same row is highlighted the next time the
        // bubble opens; the bubble is not hidden here.
        rtListView.setItemClickCallback((position, item) -> {
            mCurType = position;
            if (mEventHandler != null) {
                mEventHandler.onItemClick(position);
            }
        });
    }

    public interface EventHandler {
        void onItemClick(int index);
    }

    public void show(View view, int curType) {
        mCurType = curType;
        // The anchor x is the middle of the view, for example 100 for a 200-pixel-wide view, and y
        // is 40 dp converted to pixels.
        show(view, view.getWidth() / 2f, SScreen.dpToPx(GAP_Y_IN_DP));
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    private static void log(String message) {
    }
}
