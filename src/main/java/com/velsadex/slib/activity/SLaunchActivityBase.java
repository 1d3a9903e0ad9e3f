/*
 * Splash screen base that a subclass completes by naming its main activity. onCreate loads the
 * screen and config helpers, goes fullscreen, picks the status bar style and sets a slogan image
 * for the app language. Each onResume runs the privacy-policy check. If nothing must be shown, it
 * starts the main activity at once. Otherwise the dialog's agree or dismiss path either continues
 * into the main activity or finishes the splash. The back key is swallowed for the whole splash.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.dialog.SWelcomeDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;

public abstract class SLaunchActivityBase extends AppCompatActivity {
    @SuppressWarnings("all")
    private static final String TAG = "SLaunchActivityBase";

    @SuppressWarnings("all")
    static final boolean DEBUG = false;

    @SuppressWarnings("all")
    private static void log(String str) {
    }

    /**
     * Static, so a subclass sets it before onCreate runs. When false, a light status bar is still
     * used if colorPrimaryDark is white.
     */
    protected static boolean sLightTheme = false;

    public abstract Class<?> mainActivityClass();

    /**
     * Starts the main activity with the flag in an extra, then finishes so the splash is not left
     * on the back stack.
     */
    private void begin(boolean displayed) {
        Intent intent = new Intent(this, mainActivityClass());
        intent.putExtra(SActivityBase.EXTRA_LAUNCH_SCREEN_DISPLAYED, displayed);

        startActivity(intent);
        finish();
    }

    /**
     * Returns true when no dialog is needed. It returns false after showing one, and the flow then
     * continues only in the dialog handler. The welcome message comes first. Once it has been
     * shown, the changed-policy message appears when the stored timestamp is older than the server
     * one. Example: stored 100, server 200, welcome shown gives the changed message, and agreeing
     * stores 200, so the next check returns true.
     */
    private boolean privacyPolicyDlgCheck() {
        @Nullable String specialReq = SAppInfo.getSpecialReq(this);
        log("Special_Req is " + specialReq);

        // specialReq may be null here; only the "CHNGVN" value triggers the dialog
        // flow.
        if ("CHNGVN".equals(specialReq)) {
            int res = 0;
            long serverPP =  SConfigsBase.getServerPrivacyTimestamp();
            long pp =  SConfigsBase.getPrivacyPolicyTimestamp();

            if (!SConfigsBase.isWelcomePolicyDlgShown()) {
                res = R.string.slib_chn_gvn_req_welcome_msg;
            } else if (pp < serverPP) {
                res = R.string.slib_chn_gvn_req_pp_changed_msg;
            }

            if (res != 0) {
                @Nullable String welcome = getString(res);
                SAdController.getInstance().setJustShowCnLaunchDlg();
                SWelcomeDlg.showDialog(this, welcome, new SWelcomeDlg.EventHandler() {
                    @Override
                    public void onDismiss() {
                        // Re-runs the check on dismiss. If the stored state now passes, the main
                        // activity starts; otherwise the check shows the dialog again.
                        if (privacyPolicyDlgCheck()) {
                            begin(true);
                        }
                    }

                    @Override
                    public void onClick(boolean agreed) {
                        if (agreed) {
                            // pp and serverPP are the values captured when the dialog was shown.
                            // First-time agreement marks the welcome shown and stamps the current
                            // epoch; a changed-policy agreement stores serverPP so pp < serverPP
                            // no longer holds.
                            if (!SConfigsBase.isWelcomePolicyDlgShown()) {
                                SConfigsBase.setWelcomePolicyDlgShown(true);
                                SConfigsBase.setPrivacyPolicyTimestamp(STimestamp.getCurEpoch());
                            } else if (pp < serverPP) {
                                SConfigsBase.setPrivacyPolicyTimestamp(serverPP);
                            }

                            begin(true);
                        } else {
                            // Declining closes the splash without starting the main activity.
                            finish();
                        }
                    }
                });
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both loads run before onResume's check, which reads SConfigsBase.
        SScreen.load(this);
        SConfigsBase.load(this);

        SScreen.setFullscreen(this);
        setContentView(R.layout.slib_activity_splash);
        if (sLightTheme) {
            SScreen.setStatusBarLightTheme(this, true);
        } else {
            int colorPrimaryDark = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            if (colorPrimaryDark == Color.WHITE) {
                SScreen.setStatusBarLightTheme(this, true);
            }
        }
        ImageView imageView = findViewById(R.id.slib_spa_iv_ad_slogan);

        @Nullable String lang = SAppInfo.getLang();
        log("LANG: " + lang);
        // A null lang gets the default slogan; codes are lowercase language-region pairs, both
        // Portuguese variants share one image, and any other value gets the default slogan.
        switch (lang == null ? "" : lang) {
            case "ar":
                imageView.setImageResource(R.drawable.img_ad_slogan_ar);
                break;
            case "de-de":
                imageView.setImageResource(R.drawable.img_ad_slogan_de);
                break;
            case "es-es":
                imageView.setImageResource(R.drawable.img_ad_slogan_es);
                break;
            case "fr-fr":
                imageView.setImageResource(R.drawable.img_ad_slogan_fr);
                break;
            case "in-id":
                imageView.setImageResource(R.drawable.img_ad_slogan_id);
                break;
            case "it-it":
                imageView.setImageResource(R.drawable.img_ad_slogan_it);
                break;
            case "ja-jp":
                imageView.setImageResource(R.drawable.img_ad_slogan_ja);
                break;
            case "ko-kr":
                imageView.setImageResource(R.drawable.img_ad_slogan_ko);
                break;
            case "ms-my":
                imageView.setImageResource(R.drawable.img_ad_slogan_ms);
                break;
            case "nl-nl":
                imageView.setImageResource(R.drawable.img_ad_slogan_nl);
                break;
            case "pt-br":
            case "pt-pt":
                imageView.setImageResource(R.drawable.img_ad_slogan_pt);
                break;
            case "ru-ru":
                imageView.setImageResource(R.drawable.img_ad_slogan_ru);
                break;
            case "th-th":
                imageView.setImageResource(R.drawable.img_ad_slogan_th);
                break;
            case "tl-ph":
                imageView.setImageResource(R.drawable.img_ad_slogan_tl);
                break;
            case "zh-cn":
                imageView.setImageResource(R.drawable.img_ad_slogan_cn);
                break;
            case "zh-tw":
                imageView.setImageResource(R.drawable.img_ad_slogan_tw);
                break;
            default:
                imageView.setImageResource(R.drawable.img_ad_slogan);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, so the splash cannot be left with it; every other
        // key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 启动页屏蔽返回键
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from the background repeats the check. Passing false
        // marks the path where no dialog was shown, while the dialog paths pass true.
        if (privacyPolicyDlgCheck()) {
            begin(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Overrides the close animation with fades as the splash leaves.
        SActivityBase.overrideCloseTransition(this, R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
