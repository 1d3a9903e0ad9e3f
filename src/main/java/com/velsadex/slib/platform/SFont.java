/*
 * Maps the stored font size setting to one of five levels, 12 to 20 in steps of 2. It also shows a
 * number picker over those levels that saves the chosen size and reports it to a handler.
 */
package com.velsadex.slib.platform;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.info.SConfigsBase;

import java.util.ArrayList;

public class SFont {
    private static final String TAG = SFont.class.getSimpleName();
    private static final boolean DEBUG = false;

    public interface EventHandler {
        void valueChanged(int size);
    }

    public static final int DEF_FONT_SIZE_MIN = 12;
    public static final int DEF_FONT_SIZE_GAP = 2;
    /**
     * 20, which is 12 + 2 * 4, the size shown for the top level 4.
     */
    private static final int DEF_FONT_SIZE_MAX = DEF_FONT_SIZE_MIN + DEF_FONT_SIZE_GAP * 4;
    static final int FONT_SIZE_LEVEL_MAX = 5;

    public static int getLevel() {
        int size = SConfigsBase.getFontSize();

        // Legacy stored values 0, 1 and 2 stand for small, middle and large
        if (size == 0) return 0;
        // These checks must come before the range checks below, which would otherwise send 1 and 2
        // to level 0. Legacy middle maps to level 2 and legacy large to level 4.
        if (size == 1) return 2;
        if (size == 2) return FONT_SIZE_LEVEL_MAX - 1;

        if (size <= DEF_FONT_SIZE_MIN) return 0;
        if (size >= DEF_FONT_SIZE_MAX) return FONT_SIZE_LEVEL_MAX - 1;

        // Integer division drops odd sizes to the level below. For example, 15 gives (15 - 12) / 2
        // = 1, which getSizeDisplay shows as 14.
        return (size - DEF_FONT_SIZE_MIN) / DEF_FONT_SIZE_GAP;
    }

    public static String getSizeDisplay() {
        return "" + (DEF_FONT_SIZE_MIN + getLevel() * DEF_FONT_SIZE_GAP);
    }

    public static void showPickerDlg(SActivityBase activity, final EventHandler handler) {
        ArrayList<SNumberPickerDlg.Info> options = new ArrayList<>();

        SNumberPickerDlg.Info option = new SNumberPickerDlg.Info();
        option.title = activity.getString(R.string.slib_font_size);
        option.minValue = 0;
        option.maxValue = FONT_SIZE_LEVEL_MAX - 1;
        option.value = getLevel();
        option.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public String getDisplayValue(int value) {
                return "" + (DEF_FONT_SIZE_MIN + value * DEF_FONT_SIZE_GAP);
            }

            @Override
            public String getMessage(int value) {
                return null;
            }

            @Override
            public void onValueChanged(SNumberPickerDlg picker, int oldVal, int newVal) {
                // The saved value is the size, not the level; for example, level 3 stores 18.
                // Since it is at least 12, getLevel never reads it as a legacy value.
                int size = DEF_FONT_SIZE_MIN + newVal * DEF_FONT_SIZE_GAP;
                SConfigsBase.setFontSize(size);
                log("devtag ft <== set " + size);
                if (handler != null) handler.valueChanged(size);
            }
        };
        options.add(option);
        SNumberPickerDlg.showDialog(activity, options);
    }

    private static void log(String txt) {
    }
}
