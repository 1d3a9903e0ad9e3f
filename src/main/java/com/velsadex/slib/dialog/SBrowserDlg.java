/*
 * Shows a web page in a dialog with a title and a close button. showDialog passes the title, URL
 * and handler to the created instance through the base class's show callback. setupViews later
 * reads them to fill the title view and load the page into a WebView with JavaScript enabled. A
 * progress view is given to the chrome client. The attached handler is told when the dialog is
 * dismissed.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SNet;

public class SBrowserDlg extends SDialogBase {
    private final static boolean DEBUG = false;
    private static final String TAG = "SBrowserDlg";

    private static void log(String txt) {
        if (!DEBUG) return;
        Log.d(TAG, txt);
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_browser;
    }

    public interface EventHandler {
        void onDismiss();
    }

    private EventHandler mEventHandler;
    private String mTitle;
    private String mUrl;

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Stores the values that setupViews reads, so it has to run before the views are set up.
     */
    private void setup(String title, String url) {
        mTitle = title;
        mUrl = url;
    }

    public static void showDialog(
            final AppCompatActivity activity,
            final String title,
            final String url,
            final EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SBrowserDlg newInstance() {
                return new SBrowserDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                SBrowserDlg dd = (SBrowserDlg) dlg;
                dd.setup(title, url);
                dd.setEventHandler(handler);
            }
        });
    }

    @Override
    public void setupViews(final Dialog dialog) {
        // Touching outside the dialog does not close it; the close button calls dismiss().
        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.slib_dlg_bwr_sib_close).setOnClickListener(view -> dismiss());

        TextView tv = dialog.findViewById(R.id.slib_dlg_bwr_tv_title);
        // A missing title view is skipped rather than failing.
        if (tv != null)
            tv.setText(mTitle);

        log("url " + mUrl);
        WebView wv = dialog.findViewById(R.id.slib_dlg_bwr_wv_cont);
        // Without a WebView in the layout, no page is loaded and the progress view is left
        // untouched.
        if (wv != null) {
            wv.setWebViewClient(new SNet.SWebViewClient());
            View progressView = dialog.findViewById(R.id.slib_dlg_bwr_v_progress);
            wv.setWebChromeClient(new SNet.SWebChromeClient(progressView));
            wv.getSettings().setJavaScriptEnabled(true);
            wv.loadUrl(mUrl);
        }
    }

    @Override
    public int windowAt() {
        return AT_ANYWHERE;
    }

    /**
     * The base dismissal runs before the handler, if any, is notified.
     */
    @Override
    public void onDismiss(SDialogBase dlg) {
        super.onDismiss(dlg);
        if (mEventHandler != null)
            mEventHandler.onDismiss();
    }
}
