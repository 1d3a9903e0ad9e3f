/*
 * Shows one or two number pickers in a dialog, each built from an Info that gives a title, an
 * inclusive range, a starting value and an optional listener for labels, a message and change
 * events. A showDialog overload passes the Info list (and optionally a dismiss listener) to the
 * base class. setupViews finds the views and calls updateInfoList, which fills picker group 0 and,
 * when a second Info exists, group 1. Each picker's current value is tracked in mValue1 or
 * mValue2, and onDismiss reports both together with whether OK was pressed.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SNumberPicker;

import java.util.ArrayList;
import java.util.List;

public class SNumberPickerDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SNumberPickerDlg";

    /**
     * Settings for one picker group; setPickerGroup writes the clamped maxValue and value back
     * into this same object, so the caller sees the corrected numbers.
     */
    public static class Info {
        public String title;
        public int minValue;
        public int maxValue;
        public int value;
        public OnEventListener listener;
    }

    /**
     * getMessage text is shown in the shared message view, and a null or empty result hides it;
     * getDisplayValue labels each number, and a null or empty result falls back to the number
     * itself; onValueChanged runs after each change of the picker.
     */
    public interface OnEventListener {
        String getMessage(int value);
        String getDisplayValue(int value);
        void onValueChanged(SNumberPickerDlg dialog, int oldValue, int newValue);
    }

    /**
     * valueGroup2 is the second picker's last value; with a single Info this dialog never sets it,
     * so a new instance reports 0.
     */
    public interface OnDismissListener {
        void onDismiss(SNumberPickerDlg dialog, int valueGroup1, int valueGroup2, boolean isConfirmed);
    }

    private List<Info> mInfoList;

    private final TextView[] mArrTvTitle = new TextView[2];
    private final SNumberPicker[] mArrNumberPicker = new SNumberPicker[2];
    private TextView mTvMsg;
    private View mLayPickerGroup2;

    private OnDismissListener mOnDismissListener;
    /**
     * True only after the OK button is tapped; setupViews resets it, so a title tap or any other
     * dismissal reports false.
     */
    private boolean mConfirmed;
    private int mValue1;
    private int mValue2;

    private void setInfoList(List<Info> infoList) {
        mInfoList = infoList;
    }

    private void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    /**
     * Fills picker group 0 or 1 from the Info at the same list index; any other index is ignored.
     * Example: min 5, max 3, value 9 becomes max 5 and value 5, giving a single entry.
     */
    private void setPickerGroup(int groupIndex) {
        if (groupIndex >= 0 && groupIndex <= 1) {
            Info info = mInfoList.get(groupIndex);
            TextView tvPickerTitle = mArrTvTitle[groupIndex];
            tvPickerTitle.setText(info.title);
            // Tapping a title closes the dialog without setting mConfirmed, so the dismiss
            // listener receives false.
            tvPickerTitle.setOnClickListener(v -> getDialog().dismiss());

            int minValue = info.minValue;
            int maxValue = info.maxValue;
            if (maxValue < minValue) {
                maxValue = minValue;
                info.maxValue = maxValue;
            }
            if (info.value < minValue) {
                info.value = minValue;
            }
            if (info.value > maxValue) {
                info.value = maxValue;
            }
            // The range is inclusive: min 1 and max 7 give 7 labels, and label i shows the value
            // min + i.
            final int count = maxValue - minValue + 1;
            final String[] displayedValues = new String[count];
            for (int i = 0; i < count; i++) {
                final int value = minValue + i;
                String s = info.listener != null ? info.listener.getDisplayValue(value) : "";
                if ((s == null || s.isEmpty())) {
                    s = "" + value;
                }
                displayedValues[i] = s;
            }

            final SNumberPicker picker = mArrNumberPicker[groupIndex];
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // Labels are cleared before the range changes and set again after it, so the new array
            // of count labels is applied only once min and max match its length.
            picker.setDisplayedValues(null);
            picker.setMinValue(info.minValue);
            picker.setMaxValue(info.maxValue);
            picker.setDisplayedValues(displayedValues);
            // Seeds the tracked value, so dismissing without scrolling still reports the starting
            // value.
            picker.setValue(info.value);
            if (groupIndex == 0) {
                mValue1 = info.value;
            } else {
                mValue2 = info.value;
            }
            // Shows the message for the starting value; both groups write to the one message view,
            // so with two groups the second group's message replaces the first.
            updateMsg(info, info.value);

            // The tracked value updates on every change even without a listener; the message and
            // the callback only run when a listener exists.
            picker.setOnValueChangeListener((picker1, oldVal, newVal) -> {
                if (groupIndex == 0) {
                    mValue1 = newVal;
                } else {
                    mValue2 = newVal;
                }
                if (info.listener != null) {
                    updateMsg(info, newVal);
                    info.listener.onValueChanged(this, oldVal, newVal);
                }
            });
        }
    }

    /**
     * Single-Info shortcut with no dismiss listener; the caller sees the chosen value only through
     * onValueChanged.
     */
    public static void showDialog(SActivityBase activity, Info info) {
        List<Info> list = new ArrayList<>();
        list.add(info);
        showDialog(activity, list);
    }

    public static void showDialog(SActivityBase activity, List<Info> infoList) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SNumberPickerDlg newInstance() {
                return new SNumberPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                ((SNumberPickerDlg)dialog).setInfoList(infoList);
            }
        });
    }

    /**
     * Wraps the Info in a new list inside onShowDialog and also registers the dismiss listener
     * that receives the final values.
     */
    public static void showDialog(SActivityBase activity, Info info, OnDismissListener onDismissListener) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SNumberPickerDlg newInstance() {
                return new SNumberPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                List<Info> list = new ArrayList<>();
                list.add(info);
                ((SNumberPickerDlg)dialog).setInfoList(list);
                ((SNumberPickerDlg)dialog).setOnDismissListener(onDismissListener);
            }
        });
    }

    /**
     * Does nothing without a listener, leaving the message view as the layout defines it.
     */
    private void updateMsg(Info info, int newVal) {
        if (info.listener != null) {
            String msg = info.listener.getMessage(newVal);
            if (msg == null) {
                msg = "";
            }
            mTvMsg.setText(msg);
            if (msg.isEmpty()) {
                mTvMsg.setVisibility(View.GONE);
            } else {
                mTvMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_number_picker;
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        // Without a dismiss listener, as with the first two showDialog overloads, dismissal
        // reports nothing.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(this, mValue1, mValue2, mConfirmed);
        }
    }

    @Override
    public void setupViews(Dialog dialog) {
        mConfirmed = false;

        mTvMsg = dialog.findViewById(R.id.slib_dlg_np_tv_msg);

        mArrTvTitle[0] = dialog.findViewById(R.id.slib_dlg_np_tv_title1);
        mArrTvTitle[1] = dialog.findViewById(R.id.slib_dlg_np_tv_title2);
        mArrNumberPicker[0] = dialog.findViewById(R.id.slib_dlg_np_snp_picker1);
        mArrNumberPicker[1] = dialog.findViewById(R.id.slib_dlg_np_snp_picker2);
        mLayPickerGroup2 = dialog.findViewById(R.id.slib_dlg_np_lay_picker2);

        // updateInfoList uses the views found above, so it must run after these lookups.
        updateInfoList(mInfoList);

        dialog.findViewById(R.id.slib_dlg_np_stb_ok).setOnClickListener(v -> {
            mConfirmed = true;
            dismiss();
        });
    }

    /**
     * Rebinds the pickers from a new list and needs setupViews to have found the views first. A
     * null or empty list is stored but leaves the views unchanged, and entries after the second
     * are ignored.
     */
    public void updateInfoList(List<Info> infoList) {
        mInfoList = infoList;

        if (mInfoList == null || mInfoList.isEmpty()) {
            return;
        }

        setPickerGroup(0);
        if (mInfoList.size() > 1) {
            setPickerGroup(1);
            mLayPickerGroup2.setVisibility(View.VISIBLE);
        } else {
            mLayPickerGroup2.setVisibility(View.GONE);
        }
    }

    private static void log(String msg) {
    }
}
