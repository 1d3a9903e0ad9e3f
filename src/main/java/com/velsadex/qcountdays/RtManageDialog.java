/*
 * Shows a dialog for managing the stored record types: tap a row to rename it, long-press a row to
 * delete it, or use the add row to create a new type. reloadList builds the rows from
 * DataController. It runs once from setupViews and again after each add or delete, so the rows,
 * mNextIndex and the add row's visibility follow the stored data. Renaming and adding both collect
 * text through STextInputActivity and finish in updateName. Deleting first asks for confirmation
 * in an SPromptWindow. showDialog passes no arguments, and no selection is reported back to the
 * caller.
 */
package com.velsadex.qcountdays;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.SPromptWindow;

import java.util.ArrayList;
import java.util.List;

public class RtManageDialog extends SDialogBase {
    private static final String TAG = "RtManageDialog";
    private static final boolean DEBUG = false;

    private ViewGroup mDialogBody;
    /**
     * Index for the next added type: the count of stored types, including the first one that is
     * not listed. It is set only while the add row is visible.
     */
    private int mNextIndex;

    @Override
    protected int layoutResId() {
        return R.layout.dialog_manage_type;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        mDialogBody = dialog.findViewById(R.id.mgt_dlg_lay_body);
        // Tapping the background area of the dialog closes it.
        mDialogBody.setOnClickListener(v -> {
            dismiss();
        });

        reloadList(dialog);
    }

    private void reloadList(Dialog dialog) {
        List<RecordTypeListView.ItemData> list = new ArrayList<>();
        List<RecordType> rtList = DataController.major(getContext()).getRecordTypes();
        // The loop starts at 1, so the first stored type is never listed and cannot be renamed or
        // deleted here. List position p shows stored type p + 1.
        for (int i = 1; i < rtList.size(); i++) {
            RecordType rt = rtList.get(i);
            RecordTypeListView.ItemData data = new RecordTypeListView.ItemData(rt,
                    R.drawable.img_next_g);
            list.add(data);
        }

        RecordTypeListView rtListView = dialog.findViewById(R.id.mgt_dlg_slv_list);
        rtListView.setSelIconRes(0);
        rtListView.setData(list);
        rtListView.setItemClickCallback((position, item) -> {
            // The row's data is looked up through the clicked item. If there is no data or no
            // RecordType, the tap does nothing.
            RecordTypeListView.ItemData data = rtListView.getData(item);
            if (data != null) {
                RecordType rt = data.rt;
                if (rt != null) {
                    // The input is prefilled with the current name, so an unchanged OK is caught
                    // by the equality check in updateName.
                    STextInputActivity.startActivityForResult(this,
                            getString(R.string.type_name), rt.name,
                            getString(R.string.type_name), DataController.TYPE_NAME_MAX, (resultCode, data1) -> {
                        if (resultCode == SActivityBase.RESULT_CODE_OK) {
                            if (data1 != null) {
                                String name = data1.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                                // The list position is passed on so that only this row is replaced
                                // after the rename is stored.
                                updateName(dialog, position, rt, name);
                            }
                        }
                    });
                }
            }
        });
        // Returns true to consume the long press only when a confirmation window was opened.
        rtListView.setItemLongClickCallback((position, item) -> {
            RecordTypeListView.ItemData data = rtListView.getData(item);
            if (data != null) {
                RecordType rt = data.rt;
                if (rt != null) {
                    askConfirmDel(dialog, rt);
                    return true;
                }
            }
            return false;
        });

        View addView = mDialogBody.findViewById(R.id.mgt_dlg_lay_add);
        addView.setOnClickListener(v -> STextInputActivity.startActivityForResult(this,
                getString(R.string.type_name), "",
                getString(R.string.type_name), DataController.TYPE_NAME_MAX, (resultCode, data) -> {
                    if (resultCode == SActivityBase.RESULT_CODE_OK) {
                        if (data != null) {
                            String name = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                            // A null RecordType tells updateName that this is an add rather than a
                            // rename.
                            updateName(dialog, mNextIndex, null, name);
                        }
                    }
                }));
        // The add row is hidden only when the count exceeds TYPE_MAX, so with exactly TYPE_MAX
        // types one more can be added, at index TYPE_MAX.
        if (rtList.size() > DataController.TYPE_MAX) {
            addView.setVisibility(View.GONE);
        } else {
            mNextIndex = rtList.size();
            addView.setVisibility(View.VISIBLE);
        }
    }

    private void updateName(Dialog dialog, int position, RecordType rt, String inputName) {
        if (inputName == null || inputName.isEmpty()) {
            return;
        }

        // For an add the old name stays empty. Since inputName is non-empty at this point, the
        // unchanged check below only stops renames to the same name.
        String oldName = "";
        if (rt != null) {
            oldName = rt.name;
        }

        if (oldName.equals(inputName)) {
            return;
        }

        // The duplicate check runs for both adds and renames; a clash leaves the stored data
        // untouched.
        if (DataController.major(getContext()).typeNameExists(inputName)) {
            promptNameExists();
            return;
        }

        // After an add the whole list is rebuilt, which also advances mNextIndex and may hide the
        // add row.
        if (rt == null) {
            RecordType newRt = new RecordType(inputName, inputName, mNextIndex);
            DataController.major(getContext()).addRecordType(newRt, () -> {
                reloadList(dialog);
            });
        } else {
            // The RecordType is renamed in place before storing. The store call is keyed by
            // rt.rawName, which this method never changes, so later renames of the same type use
            // the same key.
            rt.name = inputName;
            DataController.major(getContext()).editRecordType(rt.rawName, inputName, () -> {
                RecordTypeListView rtListView = dialog.findViewById(R.id.mgt_dlg_slv_list);
                rtListView.updateItemData(position, new RecordTypeListView.ItemData(rt, R.drawable.img_next_g));
            });
        }
    }

    private void askConfirmDel(Dialog dialog, RecordType rt) {
        // Without the dialog body there is nowhere to attach the prompt, and no deletion can
        // happen.
        if (mDialogBody != null) {
            SPromptWindow p = new SPromptWindow(mDialogBody);
            p.setupButtons(getString(R.string.slib_ok), 1,
                    getString(R.string.slib_cancel), 1);
            // The type is deleted only when the window closes with result 1; any other result
            // leaves it stored.
            p.setOnWindowClosed(result -> {
                if (result == 1) {
                    if (rt != null) {
                        // The list is rebuilt after the delete completes, so positions and
                        // mNextIndex are recomputed from the remaining types.
                        DataController.major(getContext()).delRecordType(rt, () -> {
                            reloadList(dialog);
                        });
                    }
                }
            });
            p.open(0, getString(R.string.del_type_question), null);
        }
    }

    /**
     * Single-button notice attached to the dialog body; nothing is shown before setupViews has set
     * the body.
     */
    private void promptNameExists() {
        if (mDialogBody != null) {
            SPromptWindow p = new SPromptWindow(mDialogBody);
            p.setupButtons(getString(R.string.slib_ok), 1,
                    null, 0);
            p.open(0, getString(R.string.prompt_name_exists), null);
        }
    }

    public static void showDialog(SActivityBase act) {
        showDialog(act, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public RtManageDialog newInstance() {
                return new RtManageDialog();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {

            }
        });
    }

    private static void log(String message) {
    }

}
