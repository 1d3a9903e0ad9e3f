/*
 * Runs the settings screen: onCreate wires each row's click handler and switch listener, and
 * onResume re-evaluates the optional rows before update() syncs every switch and label from
 * Configs and SNotification. Each switch change writes the stored setting, redraws the affected
 * views and, where the value shows on them, refreshes the home-screen widgets. The notify,
 * count-from and sort-mode changes also call uploadParams(), which debounces a Params upload by
 * one second through mHandler and mRunnableUploadParams. onDestroy cancels any upload still
 * pending, and the back key is first offered to the password-protection switcher.
 */
package com.velsadex.qcountdays;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.account.SLogin;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SDonateDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.platform.SFaq;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SPwdProtSwitcher;
import com.velsadex.slib.widget.SRedDotTextView;
import com.velsadex.slib.widget.STextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SettingsActivity extends SActivityBase {
    private final static boolean DEBUG = false;
    private final static String TAG = "SettingsActivity";

	private SWaitingWindow mWaitingWindow;

    /**
     * Non-null only while an upload is scheduled; the runnable and onDestroy both reset it to
     * null, so a null value means nothing is pending.
     */
    private SHandler mHandler;

    /**
     * Clears mHandler before uploading so a later uploadParams() call starts from a clean state
     * instead of cancelling a runnable that has already run.
     */
    private final Runnable mRunnableUploadParams = new Runnable() {
        @Override
        public void run() {
            mHandler = null;

            Params.current().upload();
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(DEBUG) log("onCreate");
		super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.lay_set_password_protect;
		setContentView(R.layout.activity_settings);
        // The login callback forwards account params to Params the same way onAccParamsUpdated
        // does, so both routes update the same state.
        SLogin.init(this, params -> Params.current().onUpdated(SettingsActivity.this, params));
		
		ViewGroup layFrame = findViewById(R.id.lay_set_frame);
		mWaitingWindow = new SWaitingWindow(layFrame, 1);

        findViewById(R.id.sib_set_back).setOnClickListener(v -> finish());

        // Links each red-dot code to the view id whose text is set just below, so the badge and
        // the label share one view.
        rdm.register(SRedDotManager.RED_DOT_CODE_FAQ, R.id.rdtv_set_faq);
        rdm.register(SRedDotManager.RED_DOT_CODE_AUTH_WORK, R.id.rdtv_set_authors_works);
        SRedDotTextView rdtvFaq = findViewById(R.id.rdtv_set_faq);
        // Both labels use text size 15 with the major text colour.
        rdtvFaq.setText(getString(R.string.slib_faq), 15, R.color.colorMajorText);
        SRedDotTextView rdtvAuthorsWork = findViewById(R.id.rdtv_set_authors_works);
        rdtvAuthorsWork.setText(getString(R.string.slib_authors_works), 15, R.color.colorMajorText);

        findViewById(R.id.sib_set_back).setOnClickListener(v -> finish());
        findViewById(R.id.lay_set_sort_mode).setOnClickListener(v -> openSortTypeDialog());
        findViewById(R.id.lay_set_types).setOnClickListener(v -> openRtManageDialog());
        findViewById(R.id.lay_set_widget).setOnClickListener(v -> putDesktopWidget());
        findViewById(R.id.iv_set_widget_q).setOnClickListener(v -> desktopWidgetQestion());
        findViewById(R.id.lay_set_share).setOnClickListener(v -> share());
        findViewById(R.id.lay_set_score).setOnClickListener(v -> score());
        findViewById(R.id.lay_set_authors_works).setOnClickListener(v -> openAuthorsWorksActivity());
        findViewById(R.id.lay_set_terms_of_use).setOnClickListener(v -> openTermsOfUseActivity());
        findViewById(R.id.lay_set_faq).setOnClickListener(v -> SFaq.startActivity(SettingsActivity.this));

        SPwdProtSwitcher ppsProtection = findViewById(R.id.pps_set_password_protection);
        // Changing password protection decides whether the protect-widgets row is shown, so that
        // row is refreshed and every widget is redrawn.
        ppsProtection.setHost(SettingsActivity.this, () -> {
            updateProtectWidgets();
            DataController.updateAllWidgets(SettingsActivity.this);
        });

        SImageSwitcher sisProtectWidgets = findViewById(R.id.sis_set_protect_widgets);
        // Side B means on; the listener gets onSideA and stores its inverse; update() uses the
        // same mapping.
        sisProtectWidgets.setOnSideChangedListener(onSideA -> {
            Configs.setProtectWidgets(!onSideA);
            updateProtectWidgets();
            DataController.updateAllWidgets(SettingsActivity.this);
        });

        SImageSwitcher sisNotify = findViewById(R.id.sis_set_notify);
        // Same inverse mapping as above; updateNotify() then re-reads SNotification so the switch
        // reflects the stored value rather than the tap.
        sisNotify.setOnSideChangedListener(onSideA -> {
            SNotification.setEnabled(SettingsActivity.this, !onSideA);
            updateNotify();
            uploadParams();
        });

        SImageSwitcher sisFromOne = findViewById(R.id.sis_set_from_one);
        // The start number appears on the widgets, so they are redrawn and the label and icon are
        // rewritten before the debounced upload.
        sisFromOne.setOnSideChangedListener(onSideA -> {
            Configs.setCountFromOne(!onSideA);
            DataController.updateAllWidgets(SettingsActivity.this);
            updateCountFromXLab();
            uploadParams();
        });

        TextView tvVer = findViewById(R.id.tv_set_ver);
        tvVer.setText(SAppInfo.getVer(this));

        // The ICP row is set once here, while the privacy, thanks and authors rows are
        // re-evaluated on every resume.
        setupIcp();
    }

	@Override
	protected void onResume() {
		if(DEBUG) log("onResume");
		super.onResume();

        SLogin.onResume(this);

        // The ad controller decides the privacy-settings row and its divider line from the two
        // view ids.
        SAdController sac = SAdController.getInstance();
        sac.privacySettingsUpdate(SettingsActivity.this, R.id.lay_set_privacy_settings, R.id.v_set_privacy_settings_line);

        // Optional rows are recomputed first; update() then syncs all switches from storage, so
        // values changed while the screen was away show on return.
        setupThankCoffee();

        updateAuthorsWorks();
		update();
	}

    @Override
    protected void onDestroy() {
        if (DEBUG) log("onDestroy");

        // A pending upload is dropped, not flushed: changes made less than a second before closing
        // are not uploaded by this screen.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }

        super.onDestroy();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the switcher returns true it has handled back, so the key is consumed and the
		// activity stays open; otherwise the default handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
		    SPwdProtSwitcher ppsProtection = findViewById(R.id.pps_set_password_protection);
		    if (ppsProtection != null) {
                if (ppsProtection.onBackPressed()) {
                    return true;
                }
            }
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onAccParamsUpdated(String params) {
        // params may be null; it is logged as NULL and still passed on to Params.
        if (DEBUG) log("onAccParamsUpdated " + (params == null ? "NULL" : params));

        Params.current().onUpdated(SettingsActivity.this, params);
    }

    /**
     * An empty ICP string hides both the row and its divider; otherwise the text is underlined and
     * tapping the row opens a browser page.
     */
    private void setupIcp() {
        View vgIcp = findViewById(R.id.lay_set_icp);
        View vIcpLine = findViewById(R.id.lay_set_icp_line);

        String icp = SAppInfo.getAppIcp(this);
        if (icp.isEmpty()) {
            vgIcp.setVisibility(View.GONE);
            vIcpLine.setVisibility(View.GONE);
        } else {
            vgIcp.setVisibility(View.VISIBLE);
            vIcpLine.setVisibility(View.VISIBLE);

            TextView tvIcp = findViewById(R.id.tv_set_icp);
            tvIcp.setText(icp);
            STextView.setUnderline(tvIcp, true);
            vgIcp.setOnClickListener(view -> {
                SNet.openBrowser(SettingsActivity.this, "https://beian.miit.gov.cn");
            });
        }
    }

	/**
	 * Reads everything from stored state, so it is safe to call repeatedly; the sort label comes
	 * from SortType.getName, which yields "" for an out-of-range index.
	 */
	private void update() {
        if (DEBUG) log("update");

        TextView tvSortMode = findViewById(R.id.tv_set_sort_mode_cont);
		tvSortMode.setText(SortType.getName(SettingsActivity.this, Configs.getSortMethod()));

		updateCountFromXLab();
        updateNotify();

        SImageSwitcher sis = findViewById(R.id.sis_set_from_one);
        if (Configs.isCountFromOne()) {
            sis.setToSideB();
        } else {
            sis.setToSideA();
        }

        SPwdProtSwitcher ppsProtection = findViewById(R.id.pps_set_password_protection);
        ppsProtection.update();

        updateProtectWidgets();
	}

	/**
	 * The row is visible only while password protection is needed, but the switch state is synced
	 * either way, so it is correct when the row reappears.
	 */
	private void updateProtectWidgets() {
        View vgProtectWidgets = findViewById(R.id.lay_set_protect_widgets);
        View vgProtectWidgetsLine = findViewById(R.id.lay_set_protect_widgets_line);
        if (Configs.needPasswordProtection()) {
            vgProtectWidgets.setVisibility(View.VISIBLE);
            vgProtectWidgetsLine.setVisibility(View.VISIBLE);
        } else {
            vgProtectWidgets.setVisibility(View.GONE);
            vgProtectWidgetsLine.setVisibility(View.GONE);
        }

        SImageSwitcher sis = findViewById(R.id.sis_set_protect_widgets);
        if (Configs.needProtectWidgets()) {
            sis.setToSideB();
        } else {
            sis.setToSideA();
        }
    }

	private void updateCountFromXLab() {
        ImageView ivOneOrZero = findViewById(R.id.iv_set_from_one);
        TextView tvFromXCount = findViewById(R.id.tv_set_from_one);
        String startCount;
        int img;
        if (Configs.isCountFromOne()) {
            startCount = "1";
            img = R.drawable.img_set_from_one;
        } else {
            startCount = "0";
            img = R.drawable.img_set_from_zero;
        }
        ivOneOrZero.setImageResource(img);
        // Every capital X in the string is replaced: a resource such as "count from X" becomes
        // "count from 1" when counting from one and "count from 0" otherwise.
        tvFromXCount.setText(getString(R.string.count_from_x).replace("X", startCount));
    }

	private void updateNotify() {
        SImageSwitcher sis = findViewById(R.id.sis_set_notify);

        if (SNotification.isEnabled(SettingsActivity.this)) {
            sis.setToSideB();
        } else {
            sis.setToSideA();
        }
    }

	/**
	 * Debounce: each call cancels the pending runnable and posts a new one 1000 ms later, so
	 * toggles at 0 s and 0.6 s give a single upload at about 1.6 s.
	 */
	private void uploadParams() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUploadParams, 1000);
    }

    private void openSortTypeDialog() {
        if (DEBUG) log("openSortTypeDialog");

        // The dialog reports the chosen index; it is stored, the upload is scheduled, and update()
        // redraws the sort label.
        SortTypeDialog.showDialog(this, Configs.getSortMethod(), index -> {
            Configs.setSortMethod(index);
            uploadParams();
            update();
        });
    }

	private void openRtManageDialog() {
        RtManageDialog.showDialog(this);
	}

    private void putDesktopWidget() {
        SWidgets.putOnDesktop(SettingsActivity.this);
    }

    private void desktopWidgetQestion() {
        SWidgets.showOnDesktopFaq(SettingsActivity.this);
    }

    private void share() {
        DataController.share(this);
    }

    private void updateAuthorsWorks() {
        View vgAW = findViewById(R.id.lay_set_authors_works);
        View vAWLine = findViewById(R.id.lay_set_authors_works_line);

        SAdController ac = SAdController.getInstance();
        // The authors-works row and its divider are hidden whenever the ad controller reports
        // adCtrlForbidden.
        if (ac.adCtrlForbidden()) {
            vgAW.setVisibility(View.GONE);
            vAWLine.setVisibility(View.GONE);
        } else {
            vgAW.setVisibility(View.VISIBLE);
            vAWLine.setVisibility(View.VISIBLE);
        }
    }

    private void setupThankCoffee() {
        View vgThanks = findViewById(R.id.lay_set_thanks);
        View vLineThanks = findViewById(R.id.lay_set_thanks_line);
        if (SDonateDlg.available()) {
            vgThanks.setVisibility(View.VISIBLE);
            vLineThanks.setVisibility(View.VISIBLE);
        } else {
            vgThanks.setVisibility(View.GONE);
            vLineThanks.setVisibility(View.GONE);
        }

        // The listener is attached even while the row is hidden; since this runs on every resume,
        // it replaces the previous listener each time.
        vgThanks.setOnClickListener(view -> {
            thanksCoffee();
        });
    }

    private void thanksCoffee() {
        // The dialog callback is empty, so nothing on this screen changes after a donation.
        SDonateDlg.showDialog(this, v -> { });
    }

	private void score() {
		SNet.visitMarketDetail(SettingsActivity.this);
		
		// Marked as scored as soon as the store page is opened, whether or not the user rates.
		Configs.setAlreadyScored(true);
	}

    private void openAuthorsWorksActivity() {
        SAuthorsWorksActivity.startActivity(this);
    }

    private void openTermsOfUseActivity() {
        Intent intent = new Intent(SettingsActivity.this, STermsOfUseActivity.class);
        startActivity(intent);
    }

	private static void log(String msg) {
		if(DEBUG) Log.d(TAG, msg);
	}
}
