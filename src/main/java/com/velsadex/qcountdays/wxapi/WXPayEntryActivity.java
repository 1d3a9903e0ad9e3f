/*
 * Built on the same SWxEntryActivityBase as WXEntryActivity, with nothing added beyond a tag and a
 * log helper.
 */
package com.velsadex.qcountdays.wxapi;

import com.velsadex.slib.opensdk.SWxEntryActivityBase;

public class WXPayEntryActivity extends SWxEntryActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "WXPayEntryActivity";

    private static void log(String content) {
    }
}
