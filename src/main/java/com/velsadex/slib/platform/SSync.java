/*
 * Sync settings: the option values, their display names, and a number-picker dialog that stores
 * the chosen option through SConfigsBase. The static sync mode decides whether the dialog offers
 * all four options or leaves out "manually". The picker works with list positions, so the options
 * array of the current mode converts between a picker index and the stored option value in both
 * directions.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.info.SConfigsBase;

public class SSync {
    private final static String TAG = "SSync";

    private final static boolean DEBUG = false;

    /**
     * Option values 0 to 3 double as indexes into SYNC_OPTION_STRING_RES, so the two must stay in
     * the same order.
     */
    public static final int SYNC_OPTION_OFF = 0;
    public static final int SYNC_OPTION_MANUALLY = SYNC_OPTION_OFF + 1;
    public static final int SYNC_OPTION_WIFI_ONLY = SYNC_OPTION_MANUALLY + 1;
    public static final int SYNC_OPTION_WIFI_AND_DATA = SYNC_OPTION_WIFI_ONLY + 1;

    public static final int SYNC_MODE_FULL = 0;
    public static final int SYNC_MODE_SIMPLE = SYNC_MODE_FULL + 1;

    private static final int[] FULL_MODE_OPTIONS = {
            SYNC_OPTION_OFF,
            SYNC_OPTION_MANUALLY,
            SYNC_OPTION_WIFI_ONLY,
            SYNC_OPTION_WIFI_AND_DATA
    };
    private static final int[] SIMPLE_MODE_OPTIONS = {
            SYNC_OPTION_OFF,
            SYNC_OPTION_WIFI_ONLY,
            SYNC_OPTION_WIFI_AND_DATA
    };

    private static final int[] SYNC_OPTION_STRING_RES = {
            R.string.slib_off,
            R.string.slib_manually,
            R.string.slib_wifi_only,
            R.string.slib_wifi_data
    };

    /**
     * Shared by all callers; it must be set before openSyncOptionDlg to take effect. Any value
     * other than SYNC_MODE_SIMPLE behaves as full mode.
     */
    private static int sSyncMode = SYNC_MODE_FULL;

    public interface DoneHandler {
        void done();
    }

    public static String getSyncOptionName(Context context, int option) {
        if (context == null)
            return null;
        // An option outside 0 to 3 yields null instead of a name.
        if (option < 0 || option >= SYNC_OPTION_STRING_RES.length)
            return null;
        return context.getString(SYNC_OPTION_STRING_RES[option]);
    }

    public static void openSyncOptionDlg(SActivityBase host, DoneHandler handler) {
        if (host == null)
            return;

        final int[] options;
        if (sSyncMode == SYNC_MODE_SIMPLE)
            options = SIMPLE_MODE_OPTIONS;
        else
            options = FULL_MODE_OPTIONS;

        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = host.getString(R.string.slib_synchronization);
        info.minValue = 0;
        info.maxValue = options.length - 1;

        int index = 0;
        int syncOption = SConfigsBase.getSyncOption();
        // Finds where the stored option sits in the current list. In simple mode, WIFI_ONLY (2) is
        // at index 1; an option not in the list, such as MANUALLY in simple mode, leaves the
        // picker at index 0 (Off).
        for (int i = 0; i < options.length; i++) {
            if (options[i] == syncOption) {
                index = i;
                break;
            }
        }
        info.value = index;

        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldVal, int newVal) {
            }

            @Override
            public String getDisplayValue(int value) {
                if (value >= 0 && value < options.length) {
                    // The picker value is a position, so it is mapped to the option before looking
                    // up its string.
                    int option = options[value];
                    return host.getString(SYNC_OPTION_STRING_RES[option]);
                }
                return "";
            }

            @Override
            public String getMessage(int value) {
                return null;
            }
        };

        SNumberPickerDlg.showDialog(host, info, (dlg, oldVal, newVal, yes) -> {
            // The option is saved only when the user confirms with an in-range value, and the done
            // callback runs only after a save.
            if (yes && newVal >= 0 && newVal < options.length) {
                SConfigsBase.setSyncOption(options[newVal]);
                if (handler != null)
                    handler.done();
            }
        });
    }

    public static void setSyncMode(int syncMode) {
        sSyncMode = syncMode;
    }

    public static void updateSettingView(TextView tvSyncOption, int id_sync_option) {
    }

    private static void log(String msg) {
        if (!DEBUG)
            return;
        Log.i(TAG, msg);
    }
}
