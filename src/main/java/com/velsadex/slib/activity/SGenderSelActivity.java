/*
 * Full-screen choice between two rows, returned through SActivityBase's result callback. The male
 * row gives result code 10, the female row 11, and any other exit gives RESULT_CODE_CANCEL.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velsadex.slib.R;

public class SGenderSelActivity extends SActivityBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SGenderSelActivity";

    private static final int SEL_EFFECT_COLOR = 0xfff0f0f0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the field already holds the password-protect layout ID
        // while the base's onCreate runs.
        passwordProtectLayResId = R.id.slib_gsa_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_gender_sel);
        findViewById(R.id.slib_gsa_sib_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_gsa_lay_male).setOnClickListener(v -> {
            v.setBackgroundColor(SEL_EFFECT_COLOR);
            setResult(10);
            finish();
        });
        findViewById(R.id.slib_gsa_lay_female).setOnClickListener(v -> {
            v.setBackgroundColor(SEL_EFFECT_COLOR);
            setResult(11);
            finish();
        });
        // Cancel is the default result, so the back button or any exit without a row tap reports
        // cancel.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    /**
     * A null parent does nothing. The fade animation matches the one applied when this screen
     * pauses.
     */
    public static void startActivityForResult(SActivityBase parent, SResultCallback callback) {
        if (parent != null) {
            parent.startActivityForResult(new Intent(parent, SGenderSelActivity.class), callback);
            parent.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }
}
