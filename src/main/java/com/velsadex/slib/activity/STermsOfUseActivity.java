/*
 * Screen linking to the terms of use, privacy policy and consent form. The two document links open
 * a browser screen on a URL built from the app's API prefix, a page name and the query tail from
 * urlParams. The consent entry calls the shared main callback, and onResume shows it only when
 * that callback reports a consent form obtained. Back sets the cancel result before finishing.
 */
package com.velsadex.slib.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SMainCb;
import com.velsadex.slib.info.SAppInfo;

public class STermsOfUseActivity extends SActivityBase implements SIgnoreResumeCheck {
    static final boolean DEBUG = false;
    private static final String TAG = STermsOfUseActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_tua_lay_password_protect;

        setContentView(R.layout.slib_activity_terms_of_use);

        findViewById(R.id.slib_tua_sib_back).setOnClickListener(v -> {
            setResult(RESULT_CODE_CANCEL);
            finish();
        });

        // Read once at creation, so both links use the prefix as it was at that time.
        String prefix = SAppInfo.getApiUrlPrefix(this);
        findViewById(R.id.slib_tua_tv_user_terms).setOnClickListener(v -> {
            String title = getString(R.string.slib_user_terms);
            String url = prefix + "groups/web?page=tos" + urlParams(this);
            SBrowserActivity.startActivity(STermsOfUseActivity.this, title, url, "", url);
        });

        findViewById(R.id.slib_tua_tv_privacy_policy).setOnClickListener(v -> {
            String title = getString(R.string.slib_privacy_policy);
            String url = prefix + "groups/web?page=privacy" + urlParams(this);
            SBrowserActivity.startActivity(STermsOfUseActivity.this, title, url, "", url);
        });

        findViewById(R.id.slib_tua_tv_consent_form).setOnClickListener(v -> {
            showConsentForm();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rechecked on every resume so the entry reflects consent changes made while the screen
        // was paused.
        updateConsentForm();
    }

    private void showConsentForm() {
        // Copied to a local so the null check and the call use the same reference.
        SMainCb mainCb = sMainCb;
        if (mainCb != null) {
            mainCb.showConsentForm(this);
        }
    }

    private void updateConsentForm() {
        TextView tvConsentForm = findViewById(R.id.slib_tua_tv_consent_form);
        View vConsentFormLine = findViewById(R.id.slib_tua_v_consent_form_line);
        SMainCb mainCb = sMainCb;
        // With no main callback, the entry and its divider stay hidden.
        if (mainCb != null && mainCb.isConsentFormObtained(this)) {
            tvConsentForm.setVisibility(View.VISIBLE);
            vConsentFormLine.setVisibility(View.VISIBLE);
        } else {
            tvConsentForm.setVisibility(View.GONE);
            vConsentFormLine.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a query tail that starts with "&", so the base URL must already hold "?". Theme is
     * "dk" in dark mode and "lt" otherwise, and n is "m" when isMajorName is true and "a"
     * otherwise. Values are appended without URL encoding.
     */
    public static String urlParams(Context context) {
        String theme = sInDarkMode ? "dk" : "lt";
        return "&gid=" + SAppInfo.getGroupId(context) +
                "&pkg=" + context.getApplicationInfo().packageName +
                "&chn=" + SAppInfo.getChannel(context) +
                "&lang=" + SAppInfo.getLang() +
                "&n=" + (SAppInfo.isMajorName(context) ? "m" : "a") +
                "&theme=" + theme;
    }

    private static void log(String msg) {
    }
}
