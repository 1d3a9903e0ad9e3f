/*
 * An in-app WebView browser, started by either startActivity overload with a title, a URL and
 * share text stored as intent extras. onCreate builds the WebView with JavaScript, a progress view
 * and back and share buttons, then parseIntentExtra sets the title and loads the URL. onResume
 * shows the share button only when the share content is non-empty. Pause and resume are forwarded
 * to the WebView and its timers, and onDestroy clears its cache and history and destroys it.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.utils.SNet;

/**
 * Implements the SIgnoreResumeCheck marker interface.
 */
public class SBrowserActivity extends SActivityBase implements SIgnoreResumeCheck {
    static final boolean DEBUG = false;
    private static final String TAG = "SBrowserActivity";

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_SHARE_TITLE = "EXTRA_SHARE_TITLE";
    private static final String EXTRA_SHARE_CONT = "EXTRA_SHARE_CONT";

    private String mShareTitle;
    private String mShareCont;

    private WebView mWebView;

    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        String url;
        // With no extras, nothing is loaded and both share fields stay null, so onResume hides the
        // share button.
        if (bundle != null) {
            String title = bundle.getString(EXTRA_TITLE, "");
            url = bundle.getString(EXTRA_URL, "");
            mShareTitle = bundle.getString(EXTRA_SHARE_TITLE, "");
            // Bundle.getString returns the default when the value is absent or null, so a null
            // shareCont passed to startActivity makes the URL itself the share content.
            mShareCont = bundle.getString(EXTRA_SHARE_CONT, url);
            TextView tv = findViewById(R.id.slib_browser_tv_title);
            tv.setText(title);

            log("url " + url);
            mWebView.loadUrl(url);
        }
    }

    /**
     * Shares the title and content read from the intent, or falls back to the URL as described
     * above.
     */
    private void share() {
        SShare ss = new SShare(this);
        ss.share(mShareTitle, mShareCont);
    }

    /**
     * Start SBrowserActivity by Activity
     * @param act Activity
     * @param title Title
     * @param url Url
     * @param shareTitle Share title
     * @param shareCont Share content
     */
    public static void startActivity(
            SActivityBase act, String title, String url, String shareTitle, String shareCont) {
        // A null activity, or a null or empty URL, launches nothing.
        if (act != null && url != null && !url.isEmpty()) {
            Intent intent = new Intent(act, SBrowserActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_URL, url);
            intent.putExtra(EXTRA_SHARE_TITLE, shareTitle);
            intent.putExtra(EXTRA_SHARE_CONT, shareCont);
            act.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_browser_lay_password_protect;

        overrideOpenTransition(
                this,
                R.anim.anim_activity_in_from_right,
                R.anim.anim_activity_stay_put
        );
        setContentView(R.layout.slib_activity_browser);

        // mWebView must be assigned before parseIntentExtra runs, because that method calls
        // loadUrl on it.
        mWebView = findViewById(R.id.slib_browser_wv_cont);
        mWebView.setWebViewClient(new SNet.SWebViewClient());
        View progress = findViewById(R.id.slib_browser_v_progress);
        // The chrome client is given the progress view for the page load.
        mWebView.setWebChromeClient(new SNet.SWebChromeClient(progress));
        mWebView.getSettings().setJavaScriptEnabled(true);

        findViewById(R.id.slib_browser_sib_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_browser_sib_action).setOnClickListener(v -> share());

        // Runs after setContentView because it writes the title into a view from this layout.
        parseIntentExtra();
    }

    @Override
    public void onDestroy() {
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.destroy();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.pauseTimers pauses timers for every WebView in the process, and onResume calls
        // resumeTimers to undo this.
        mWebView.pauseTimers();
        mWebView.onPause();
        overrideCloseTransition(
                R.anim.anim_activity_stay_put,
                R.anim.anim_activity_out_to_left
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        View vShare = findViewById(R.id.slib_browser_sib_action);
        // The share button stays invisible rather than gone, so it keeps its place in the layout.
        if (mShareCont != null && !mShareCont.isEmpty()) {
            vShare.setVisibility(View.VISIBLE);
        } else {
            vShare.setVisibility(View.INVISIBLE);
        }
        mWebView.onResume();
        mWebView.resumeTimers();
    }

    private static void log(String content) {
        if (DEBUG) {
            Log.d(TAG, content);
        }
    }

    /**
     * Same as the activity overload, but builds the intent from the dialog's context and launches
     * through the dialog.
     */
    public static void startActivity(
            SDialogBase dlg, String title, String url,
            String shareTitle, String shareCont) {
        if (dlg != null && url != null && !url.isEmpty()) {
            Intent intent = new Intent(dlg.getContext(), SBrowserActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_URL, url);
            intent.putExtra(EXTRA_SHARE_TITLE, shareTitle);
            intent.putExtra(EXTRA_SHARE_CONT, shareCont);
            dlg.startActivity(intent);
        }
    }
}
