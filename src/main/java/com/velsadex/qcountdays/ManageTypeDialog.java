/*
 * Dialog for listing, renaming, adding and deleting record types. setupViews binds the body and
 * list and calls reloadList, which builds one TypeItem per type after index 0. Taps open a
 * text-input screen and long presses open a delete prompt. Both paths store the touched item in
 * mCurTypeItem, which updateName and askConfirmDel read later to choose between adding and
 * editing, or which type to delete. mNextIndex, set by reloadList, supplies the index for a new
 * type.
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

public class ManageTypeDialog extends SDialogBase {
    private static final String TAG = "ManageTypeDialog";
    private static final boolean DEBUG = false;

    private SListView mSListView;
    private ViewGroup mDialogBody;

    @Override
    protected int layoutResId() {
        return R.layout.dialog_manage_type;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        mDialogBody = dialog.findViewById(R.id.mgt_dlg_lay_body);
        // Tapping the dialog body dismisses the dialog.
        mDialogBody.setOnClickListener(v -> dismiss());
        mSListView = dialog.findViewById(R.id.mgt_dlg_slv_list);
        reloadList();
    }

    private void reloadList() {
        List<RecordType> types = DataController.getInstance(getContext())
                .getTypes();
        List<SListViewItem> items = new ArrayList<>();
        // The loop starts at 1, so the type at index 0 is never listed or editable; each item's
        // type field holds its index in the DataController list.
        for (int i = 1; i < types.size(); i++) {
            RecordType recordType = types.get(i);
            TypeItem typeItem = new TypeItem(recordType);
            typeItem.type = i;
            typeItem.icon = R.drawable.img_next_g;
            typeItem.selected = false;
            typeItem.setEventHandler(new TypeItem.EventHandler() {
                @Override
                public void onClick(TypeItem item, View view) {
                    mCurTypeItem = item;
                    // The input is seeded with the current name; only a result code of 1 with data
                    // is used, and its text is read from EXTRA_TEXT_INPUT_RESULT.
                    STextInputActivity.startActivityForResult(
                            ManageTypeDialog.this, getString(R.string.type_name),
                            mCurTypeItem.getRecordType().name,
                            getString(R.string.type_name), 10,
                            (resultCode, data) -> {
                                if (resultCode == 1) {
                                    if (data != null) {
                                        String text = data.getStringExtra(
                                                "EXTRA_TEXT_INPUT_RESULT");
                                        updateName(text);
                                    }
                                }
                            });
                }

                @Override
                public boolean onLongClick(TypeItem item) {
                    // Returning true consumes the long press, so no regular click follows it.
                    mCurTypeItem = item;
                    askConfirmDel();
                    return true;
                }
            });
            items.add(typeItem);
        }
        mSListView.init(items, TypeItem.getLayoutResMap());

        View addLay = mDialogBody.findViewById(R.id.mgt_dlg_lay_add);
        addLay.setOnClickListener(v -> {
            // A null mCurTypeItem tells updateName that the entered name is for a new type.
            mCurTypeItem = null;
            STextInputActivity.startActivityForResult(
                    ManageTypeDialog.this, getString(R.string.type_name), "",
                    getString(R.string.type_name), 10,
                    (resultCode, data) -> {
                        if (resultCode == 1) {
                            if (data != null) {
                                String text = data.getStringExtra(
                                        "EXTRA_TEXT_INPUT_RESULT");
                                updateName(text);
                            }
                        }
                    });
        });
        // With more than 10 types the add row is hidden and mNextIndex is left as it was;
        // otherwise it becomes the current count, so 4 types give index 4 for the next one.
        if (types.size() > 10) {
            addLay.setVisibility(View.GONE);
        } else {
            mNextIndex = types.size();
            addLay.setVisibility(View.VISIBLE);
        }
    }

    private int mNextIndex;
    private TypeItem mCurTypeItem;
    /**
     * Empty names are ignored, and an edit that keeps the same name does nothing. For an add,
     * oldName stays empty, so any non-empty name passes that check. A name already used by a type
     * brings up a prompt, and nothing is saved.
     */
    private void updateName(String newName) {
        DataController dc = DataController.getInstance(getContext());
        if (newName.isEmpty()) return;
        String oldName = "";
        if (mCurTypeItem != null) {
            oldName = mCurTypeItem.getRecordType().name;
        }
        if (!oldName.equals(newName)) {
            if (dc.typeNameExists(newName)) {
                promptNameExists();
            } else {
                if (mCurTypeItem == null) {
                    // A new type uses the entered name as both its name and its raw name.
                    dc.addType(new RecordType(newName, newName, mNextIndex));
                } else {
                    RecordType recordType = mCurTypeItem.getRecordType();
                    if (recordType != null) {
                        // The shared RecordType object is renamed in place, and editType receives
                        // its rawName, the new name and the item's list index.
                        recordType.name = newName;
                        dc.editType(recordType.rawName, newName, mCurTypeItem.type);
                    }
                }
                // An add rebuilds the whole list so the new row and the add row's visibility
                // refresh; an edit only redraws the changed row.
                if (mCurTypeItem == null) {
                    reloadList();
                } else {
                    mSListView.notifyDataChanged(mCurTypeItem.position);
                }
            }
        }
    }

    private void askConfirmDel() {
        if (mDialogBody != null) {
            SPromptWindow promptWindow = new SPromptWindow(mDialogBody);
            promptWindow.setupButtons(getString(R.string.slib_ok), 1,
                    getString(R.string.slib_cancel), 1);
            promptWindow.setOnWindowClosed(result -> {
                if (result == 1) {
                    if (mCurTypeItem != null) {
                        DataController dc = DataController.getInstance(getContext());
                        // The type is looked up by the item's list index rather than taken from
                        // the item; the list is then rebuilt so the deleted row disappears.
                        dc.delType(dc.getRecordType(mCurTypeItem.type));
                        reloadList();
                    }
                }
            });
            promptWindow.open(0,
                    getString(R.string.del_type_question), null);
        }
    }

    /**
     * Shows a one-button notice that the name is taken; nothing is changed.
     */
    private void promptNameExists() {
        if (mDialogBody != null) {
            SPromptWindow promptWindow = new SPromptWindow(mDialogBody);
            promptWindow.setupButtons(getString(R.string.slib_ok),
                    1, null, 0);
            promptWindow.open(0, getString(R.string.prompt_name_exists), null);
        }
    }

    /**
     * Each call builds a fresh dialog under the TAG tag, and onShowDialog does nothing further
     * once it is shown.
     */
    public static void showDialog(SActivityBase activity) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SDialogBase newInstance() {
                return new ManageTypeDialog();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {

            }
        });
    }

    private static void log(String msg) {
    }
}
