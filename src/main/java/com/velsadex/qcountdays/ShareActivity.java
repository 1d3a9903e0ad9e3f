/*
 * Shows one record as a shareable card and, separately, a "with you" line built from a day count.
 * The record id arrives in EXTRA_ID through startActivityForResult; the base class drives update()
 * and updateInfo() and receives their results through callbacks. hideBeforeShare and
 * showAfterShare are empty, so no views change around the share itself.
 */
package com.velsadex.qcountdays;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SShareActivityBase;

public class ShareActivity extends SShareActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "ShareActivity";

    private static final String EXTRA_ID = "EXTRA_ID";

    /**
     * Stays 0 when there are no extras and becomes -1 when the extra is missing; neither passes
     * the > 0 check in update().
     */
    private int mRecordId;

    @Override
    protected void hideBeforeShare() {

    }

    @Override
    protected void showAfterShare() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DEBUG) log("onCreate");

        super.onCreate(savedInstanceState);

        parseIntentExtra();
    }

    private void parseIntentExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mRecordId = extras.getInt(EXTRA_ID, -1);
        }
    }

    @Override
    protected void update(UpdateCallback callback) {
        if (DEBUG) log("update");

        // Ids of 0 or below close the screen without querying.
        if (mRecordId > 0) {
            DataController.major(this).queryRecord(mRecordId, record -> {
                if (DEBUG) log("update " + record);

                if (record != null) {
                    InfoBlockView ibvInfo = findViewById(R.id.ibv_share_detail);
                    ibvInfo.update(record, true);

                    TextView tvNote = findViewById(R.id.tv_share_note);
                    tvNote.setText(record.something);

                    ImageView ivBg = findViewById(R.id.iv_share_bg);
                    record.showBgImage(ivBg, false);
                }

                // The callback fires whether or not the record was found, after the views are
                // filled.
                if (callback != null) {
                    callback.updateDone();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void updateInfo(UpdateInfoCallback callback) {
        DataController dc = DataController.major(this);
        dc.getWithYouDays(days -> {
            String info;
            // One day or less shows the logo text; otherwise "XX" is replaced, so 30 days turns
            // "with you XX days" into "with you 30 days".
            if (days <= 1) {
                info = getString(R.string.text_logo);
            } else {
                info = getString(R.string.slib_with_you_info);
                info = info.replace("XX", "" + days);
            }
            if (callback != null) {
                callback.doUpdate(info);
            }
        });
    }

    public static void startActivityForResult(SActivityBase activity, int recordId) {
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra(EXTRA_ID, recordId);
        // Uses the base class's static launcher with the id attached as EXTRA_ID.
        startActivityForResult(activity, intent);
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
