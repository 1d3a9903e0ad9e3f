/*
 * Shows one switch for recommended ads. Its state comes from the current account and the ad
 * controller, and changes are written to both SConfigsBase and SAdController. update rebuilds the
 * switch position, its enabled state and the note text each time the screen resumes.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SImageSwitcher;

public class SPrivacySetActivity extends SActivityBase implements SIgnoreResumeCheck {
    static final boolean DEBUG = false;
    private static final String TAG = "SPrivacySetActivity";

    public static void startActivityForResult(SActivityBase activity) {
        if (activity == null)
            return;

        Intent intent = new Intent(activity, SPrivacySetActivity.class);
        activity.startActivityForResult(intent, null);
    }

    private static void log(String log) {
    }

    /**
     * The switch shows off whenever the user is VIP, whatever the stored setting is. Either the
     * VIP case or the forced-off case disables the switch and shows a note explaining why. With
     * neither case the note is hidden and the switch is enabled.
     */
    private void update() {
        final boolean isVip = SUsrAcc.current().isVip();
        int textResId = 0;
        final SImageSwitcher sis = findViewById(R.id.slib_psa_sis_rec_ads);
        if (isVip || !SAdController.getInstance().isRecommendedAdsOn())
            sis.setToSideA();
        else
            sis.setToSideB();

        final TextView tv = findViewById(R.id.slib_psa_tv_rec_ads_note);
        boolean enable = true;
        // Checked first, so this note wins when the user is also VIP.
        if (SAdController.getInstance().forceRecommendedAdsOptionOff()) {
            textResId = R.string.recommended_ads_off_pmt_note;
            enable = false;
        } else if (isVip) {
            textResId = R.string.recommended_ads_off_vip_note;
            enable = false;
        }
        if (textResId == 0)
            tv.setVisibility(View.GONE);
        else {
            tv.setText(getString(textResId));
            tv.setVisibility(View.VISIBLE);
        }
        sis.setEnabled(enable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_psa_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_privacy_settings);
        findViewById(R.id.slib_psa_sib_back).setOnClickListener(v -> {
            setResult(RESULT_CODE_CANCEL);
            finish();
        });
        final SImageSwitcher sis = findViewById(R.id.slib_psa_sis_rec_ads);
        sis.setOnSideChangedListener(side -> {
            // Side B means on. Turning it on resets the asked flag and asks for ads permission
            // again.
            final boolean on = !side;
            SConfigsBase.setRecommendedAdsOn(on);
            SAdController.getInstance().setRecommendedAdsOn(on);
            if (!side) {
                SConfigsBase.setAdsPermissionsAsked(false);
                SAdController.getInstance().askPermission(this);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_right);
    }

    @Override
    public void onResume() {
        // Rebuilds the view on every resume so it matches the current VIP status and ad settings.
        super.onResume();
        update();
    }
}
