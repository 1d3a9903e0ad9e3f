/*
 * Shows a text-entry dialog with a title, a hint and a length limit, and returns non-empty input
 * through onDone. The showDialog listener copies the caller's arguments onto the new instance in
 * onShowDialog, and setupViews reads them from those fields. A TextWatcher makes the Done button's
 * colour follow the input: dimmed while it is empty, accented otherwise.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.STextEditor;

public class SInputCodeDlg extends SDialogBase {
    public interface EventHandler {
        void onDone(String code);
    }

    private static final String TAG = "SInputCodeDlg";
    private static final boolean DEBUG = false;

    private String mTitle;
    private String mHint;
    private int mMaxLen;
    private EventHandler mEventHandler;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    private void setTitle(String title) {mTitle = title;}
    private void setHint(String hint) {mHint = hint;}
    private void setMaxLen(int maxLen) {mMaxLen = maxLen;}
    private void setEventHandler(EventHandler handler) {mEventHandler = handler;}

    public static void showDialog(SActivityBase activity, String title, String hint, int maxLen, EventHandler handler) {
        SDialogBase.showDialog(activity, new SDialogBase.OnShowDialogListener() {
            @Override
            public String tag() {
                return SInputCodeDlg.TAG;
            }

            @Override
            public SInputCodeDlg newInstance() {
                return new SInputCodeDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                SInputCodeDlg theDlg = (SInputCodeDlg)dlg;
                theDlg.setTitle(title);
                theDlg.setHint(hint);
                theDlg.setMaxLen(maxLen);
                theDlg.setEventHandler(handler);
            }
        });
    }

    /**
     * Colour is the only visible sign that Done is usable; the click handler enforces the empty
     * check on its own.
     */
    private void updateDoneButton(Dialog dlg, String codeStr) {
        ((TextView)dlg.findViewById(R.id.slib_dlg_ic_stb_done)).setTextColor(codeStr.isEmpty() ?
                ContextCompat.getColor(dlg.getContext(), R.color.colorCiDlgSubText):ContextCompat.getColor(dlg.getContext(), R.color.colorCiDlgAccent));
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_input_code;
    }

    @Override
    public void setupViews(Dialog dlg) {
        // Touches outside the window do not cancel it. The Cancel button dismisses without calling
        // the handler.
        dlg.setCanceledOnTouchOutside(false);
        ((TextView)dlg.findViewById(R.id.slib_dlg_ic_tv_title)).setText(mTitle);
        // Done starts dimmed because the input begins empty, and the watcher added below reacts
        // only to later edits.
        updateDoneButton(dlg, "");
        dlg.findViewById(R.id.slib_dlg_ic_stb_cancel).setOnClickListener(v -> dismiss());
        STextEditor ste = dlg.findViewById(R.id.slib_dlg_ic_ste_input);
        dlg.findViewById(R.id.slib_dlg_ic_stb_done).setOnClickListener(v -> {
            // A null getText counts as empty. An empty code leaves the dialog open and skips the
            // handler.
            String code = ste.getText() != null ? ste.getText().toString():"";
            if (code.isEmpty()) return;
            if (mEventHandler != null) mEventHandler.onDone(code);
            dismiss();
        });
        ste.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, including the clear button's setText(""), so Done dims
                // again after clearing.
                updateDoneButton(dlg, s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        ste.setMaxLength(mMaxLen);
        ste.setHint(mHint);
        ste.open(dlg);
        dlg.findViewById(R.id.slib_dlg_ic_ste_clear).setOnClickListener(v -> ste.setText(""));
    }
}
