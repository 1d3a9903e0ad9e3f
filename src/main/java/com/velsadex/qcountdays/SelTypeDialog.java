/*
 * Shows a dialog that lists the record types from DataController, highlights the current one, and
 * lets the user pick a type or add a new one by name. showDialog creates the dialog and passes in
 * the current index and an EventHandler. setupViews then builds one TypeItem per type and routes
 * each item's clicks back into this dialog. Picking a different row moves the highlight and
 * reports that row's index while the dialog stays open; picking the highlighted row closes it.
 * Adding a type opens a text input screen, and its result goes through updateName, which stores
 * the new type and reports its index.
 */
package com.velsadex.qcountdays;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class SelTypeDialog extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SelTypeDialog";

    private ViewGroup mDialogBody;
    private SListView mSListView;

    /**
     * Index of the highlighted type in the list; it is compared against list positions, not
     * against any field of RecordType.
     */
    private int mCurType;
    private TypeItem mCurTypeItem;
    /**
     * Index that the next added type receives; it equals the type count whenever the add row is
     * shown.
     */
    private int mNextIndex;
    private EventHandler mEventHandler;

    @Override
    protected int layoutResId() {
        return R.layout.dialog_sel_type;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        mDialogBody = dialog.findViewById(R.id.slt_dlg_lay_body);
        // Taps on the dialog body close it without reporting a choice.
        mDialogBody.setOnClickListener(v -> {
            dismiss();
        });
        List<RecordType> types = DataController.getInstance(dialog.getContext()).getTypes();
        List<SListViewItem> _itemList = new ArrayList<>();
        for (int i=0; i<types.size(); i++) {
            RecordType type = types.get(i);
            TypeItem item = new TypeItem(type);
            // type holds the list position, so the handler receives positions 0, 1, 2 and so on.
            item.type = i;
            item.icon = 0;
            if (i == mCurType) {
                item.selected = true;
                mCurTypeItem = item;
            } else {
                item.selected = false;
            }
            item.setEventHandler(new TypeItem.EventHandler() {
                @Override
                public void onClick(TypeItem item, View image) {
                    // Tapping the row that is already highlighted only closes the dialog; no event
                    // is sent.
                    if (item.type == mCurTypeItem.type) {
                        dismiss();
                    } else {
                        // Both the old row and the new row are refreshed so the background tint
                        // moves; the handler is told last, and the dialog stays open.
                        mCurTypeItem.selected = false;
                        mSListView.notifyDataChanged(mCurTypeItem.position);
                        mCurTypeItem = item;
                        mCurTypeItem.selected = true;
                        mSListView.notifyDataChanged(mCurTypeItem.position);
                        if (mEventHandler != null) mEventHandler.onItemClick(mCurTypeItem.type);
                    }
                }

                @Override
                public boolean onLongClick(TypeItem item) {
                    return false;
                }
            });
            _itemList.add(item);
        }

        mSListView = dialog.findViewById(R.id.slt_dlg_slv_list);
        mSListView.init(_itemList, TypeItem.getLayoutResMap());

        View layAdd = dialog.findViewById(R.id.slt_dlg_lay_add);
        layAdd.setOnClickListener(v -> STextInputActivity.startActivityForResult(SelTypeDialog.this,
                getString(R.string.type_name), "", getString(R.string.type_name),
                10,
                (resultCode, data) -> {
                    // Only a result code of 1 with data present counts as a confirmed name.
                    if (resultCode == 1 && data != null) {
                        updateName(data.getStringExtra("EXTRA_TEXT_INPUT_RESULT"));
                    }
                }));
        // With more than 10 types the add row is hidden; otherwise a new type takes the next
        // index, e.g. 4 existing types give mNextIndex 4.
        if (types.size() > 10) {
            layAdd.setVisibility(View.GONE);
        } else {
            mNextIndex = types.size();
            layAdd.setVisibility(View.VISIBLE);
        }
    }

    private void updateName(String name) {
        DataController dataController = DataController.getInstance(getContext());
        // An empty name is ignored and the dialog stays open.
        if (!name.isEmpty()) {
            // A duplicate name shows a prompt and leaves the dialog open so the user can try
            // again.
            if (dataController.typeNameExists(name)) {
                promptNameExists();
                return;
            }
            // The name fills both of the first two constructor arguments and mNextIndex the third;
            // the new index is reported before the dialog closes.
            dataController.addType(new RecordType(name, name, mNextIndex));
            if (mEventHandler != null) mEventHandler.onItemClick(mNextIndex);
            dismiss();
        }
    }

    private void promptNameExists() {
        // The prompt is anchored to the dialog body, so nothing is shown if setupViews never ran.
        if (mDialogBody != null) {
            SPromptWindow promptWindow = new SPromptWindow(mDialogBody);
            promptWindow.setupButtons(getString(R.string.slib_ok), 1, null, 0);
            promptWindow.open(0, getString(R.string.prompt_name_exists), null);
        }
    }

    private void setCurType(int type) {
        mCurType = type;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public static void showDialog(SActivityBase activity, int curType, EventHandler eventHandler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SelTypeDialog newInstance() {
                return new SelTypeDialog();
            }

            @Override
            public String tag() {
                return TAG;
            }

            // Hands the current index and the handler to the new instance; the casts hold because
            // newInstance always returns a SelTypeDialog.
            @Override
            public void onShowDialog(SDialogBase dialog) {
                ((SelTypeDialog) dialog).setCurType(curType);
                ((SelTypeDialog) dialog).setEventHandler(eventHandler);
            }
        });
    }
    private static void log(String log) {
    }

    public interface EventHandler {
        abstract void onItemClick(int type);
    }
}
