/*
 * Shows a dialog for choosing one record type, or for adding a new one and choosing it at once.
 * setupViews fills the list with every stored type, highlights mCurType and wires the add row to a
 * text-input activity whose result goes through updateName. Picking a different row reports its
 * index to the EventHandler. Picking the current row, or tapping the dialog body, dismisses the
 * dialog. showDialog is the entry point: its listener creates the instance and copies the starting
 * index and the handler into it.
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

public class RecordTypesDialog extends SDialogBase {
    private static final String TAG = "RecordTypesDialog";
    private static final boolean DEBUG = false;

    private ViewGroup mDialogBody;
    private EventHandler mEventHandler;
    private int mCurType;
    /**
     * Index given to a newly added type: the number of stored types when setupViews ran. It is set
     * only while the add row is visible.
     */
    private int mNextIndex;

    @Override
    protected int layoutResId() {
        return R.layout.dialog_sel_type;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        mDialogBody = dialog.findViewById(R.id.slt_dlg_lay_body);
        // Tapping the background area of the dialog closes it without a selection.
        mDialogBody.setOnClickListener(v -> {
            dismiss();
        });

        List<RecordTypeListView.ItemData> list = new ArrayList<>();
        List<RecordType> rtList = DataController.major(getContext()).getRecordTypes();
        for (int i = 0; i < rtList.size(); i++) {
            RecordType rt = rtList.get(i);
            RecordTypeListView.ItemData data = new RecordTypeListView.ItemData(rt);
            list.add(data);
        }

        RecordTypeListView rtListView = dialog.findViewById(R.id.slt_dlg_slv_list);
        rtListView.setSelIconRes(0);
        rtListView.setData(list);
        rtListView.setSelected(mCurType);
        rtListView.setItemClickCallback((position, item) -> {
            // Choosing the row that is already current closes the dialog. Any other row is stored
            // and reported, but the dialog stays open.
            if (position == mCurType) {
                dismiss();
            } else {
                mCurType = position;
                if (mEventHandler != null) {
                    mEventHandler.onItemClick(position);
                }
            }
        });

        View addView = dialog.findViewById(R.id.slt_dlg_lay_add);
        // The input starts empty and is limited to TYPE_NAME_MAX characters. Only an OK result
        // with non-null data reaches updateName.
        addView.setOnClickListener(v -> STextInputActivity.startActivityForResult(this,
                getString(R.string.type_name), "",
                getString(R.string.type_name), DataController.TYPE_NAME_MAX, (resultCode, data) -> {
                if (resultCode == SActivityBase.RESULT_CODE_OK) {
                    if (data != null) {
                        String name = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                        updateName(name);
                    }
                }
        }));
        // The add row is hidden only when the count is strictly greater than TYPE_MAX, so with
        // exactly TYPE_MAX types one more can still be added.
        if (rtList.size() > DataController.TYPE_MAX) {
            addView.setVisibility(View.GONE);
        } else {
            mNextIndex = rtList.size();
            addView.setVisibility(View.VISIBLE);
        }
    }

    private void updateName(String inputName) {
        // Empty or missing input is ignored silently, and the dialog stays open.
        if (inputName == null || inputName.isEmpty()) {
            return;
        }

        // A duplicate name only shows a prompt; nothing is stored and the handler is not called.
        if (DataController.major(getContext()).typeNameExists(inputName)) {
            promptNameExists();
            return;
        }

        // The input is passed as both of the first two constructor arguments, with mNextIndex as
        // the position.
        RecordType rt = new RecordType(inputName, inputName, mNextIndex);
        // The new index is reported and the dialog closed only after addRecordType calls back, so
        // the caller sees a type that is already stored.
        DataController.major(getContext()).addRecordType(rt, () -> {
            if (mEventHandler != null) {
                mEventHandler.onItemClick(mNextIndex);
            }
            dismiss();
        });
    }

    private void promptNameExists() {
        // The prompt is attached to the dialog body, so nothing is shown before setupViews has set
        // it.
        if (mDialogBody != null) {
            SPromptWindow p = new SPromptWindow(mDialogBody);
            // A single OK button; there is no close handler, because dismissing the prompt is all
            // that is needed.
            p.setupButtons(getString(R.string.slib_ok), 1,
                    null, 0);
            p.open(0, getString(R.string.prompt_name_exists), null);
        }
    }

    public interface EventHandler {
        void onItemClick(int index);
    }

    private void setCurType(int curType) {
        mCurType = curType;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public static void showDialog(SActivityBase act, int curType, EventHandler eventHandler) {
        showDialog(act, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public RecordTypesDialog newInstance() {
                return new RecordTypesDialog();
            }

            // Copies the showDialog arguments into the new instance through the private setters.
            @Override
            public void onShowDialog(SDialogBase dialog) {
                ((RecordTypesDialog) dialog).setCurType(curType);
                ((RecordTypesDialog) dialog).setEventHandler(eventHandler);
            }
        });
    }

    private static void log(String message) {
    }

}
