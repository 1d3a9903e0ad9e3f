/*
 * An activity whose behaviour comes entirely from SWxEntryActivityBase, adding only a tag and a
 * log helper.
 */
package com.velsadex.qcountdays.wxapi;

import com.velsadex.slib.opensdk.SWxEntryActivityBase;

public class WXEntryActivity extends SWxEntryActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "WXEntryActivity";

    private static void log(String content) {
    }
}
