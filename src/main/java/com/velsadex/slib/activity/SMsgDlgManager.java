/*
 * Decides whether to show a promotion, ask-for-rating or QR code dialog, and shows at most one of
 * them per check. check() does nothing until a full day has passed since the stored initiate time,
 * then posts to "products/pmt". Whether the request succeeds or fails, the result enters a chain:
 * checkShowPmtDlg, then checkShowAskScoreDlg, then checkShowQRCodeDlg. Each step hands off to the
 * next when its condition is not met. All timing and answer state lives in SConfigsBase, so the
 * chain picks up across launches from the stored day numbers, counts and ids.
 */
package com.velsadex.slib.activity;

import android.util.Log;

import com.velsadex.slib.dialog.SAskScoringDlg;
import com.velsadex.slib.dialog.SPromotionDlg;
import com.velsadex.slib.dialog.SQrCodeDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SNet;

import java.util.HashMap;

class SMsgDlgManager {
    static final boolean DEBUG = false;
    private static final String TAG = "SMsgDlgManager";
    private static void log(String log) {if (DEBUG) Log.i(TAG, log);}

    private static final int PROMOTION_DLG_FIRST = 1;
    /**
     * Minimum gap, in day numbers from SDateTime.getDepoch, between two promotion dialogs.
     */
    private static final int PROMOTION_DLG_WAIT_DAYS = 3;

    private static final int QR_CODE_DLG_FIRST = 2;
    /**
     * Minimum gap in day numbers between two QR code dialogs.
     */
    private static final int QR_CODE_DLG_WAIT_DAYS = 30;

    /**
     * Day threshold used when no score check count has been stored yet.
     */
    private static final int ASK_SCORE_DLG_FIRST = 3;
    /**
     * Added to the current day count when the user picks "ask later" in the rating dialog.
     */
    private static final int ASK_SCORE_DLG_WAIT_DAYS = 7;

    /**
     * One shared instance that getInstance rebinds whenever it is called with a different host
     * activity.
     */
    private static SMsgDlgManager sMsgDlgManager;
    private final SActivityBase mHost;

    /**
     * Response type that SHttpApi parses for the "products/pmt" request; onDone copies its body
     * fields into checkShowPmtDlg.
     */
    private static class PmtPdtInfo extends SHttpApi.Resp {
        static class _pdtInfo{
            int id;
            String pkg;
            String name;
            String logo;
            String brief;
            String promotion;
            int score;
        }
        _pdtInfo body;
    }

    /**
     * Keeps the instance for the current host; a call with another activity replaces it with an
     * instance bound to that activity.
     */
    static SMsgDlgManager getInstance(SActivityBase host) {
        if (sMsgDlgManager == null || sMsgDlgManager.mHost != host) {
            sMsgDlgManager = new SMsgDlgManager(host);
        }
        return sMsgDlgManager;
    }

    private SMsgDlgManager(SActivityBase host) {
        mHost = host;
    }

    /**
     * Integer division floors the elapsed seconds, so 1.5 days gives 1 and the chain runs, while
     * 23 hours gives 0 and it stops. With no stored initiate time, now is used instead, which
     * makes days 0 and skips everything.
     */
    void check() {
        int lastInitiateTime = (int) SConfigsBase.getInitiateTime();
        if (lastInitiateTime <= 0) {
            lastInitiateTime = SDateTime.getEpochTime();
        }
        int nowEpoch = SDateTime.getEpochTime();
        int deltaEpoch = nowEpoch - lastInitiateTime;
        int days = deltaEpoch / SDateTime.DAY_SECOND;
        if (days < 1) {
            return;
        }
        checkInServiceCenter();
    }

    /**
     * Both onDone and onError call checkShowPmtDlg, so a failed request still moves on to the
     * rating and QR checks.
     */
    private void checkInServiceCenter() {
        if (mHost == null) {
            return;
        }
        HashMap<String, String> parmas = new HashMap<>();
        parmas.put("gid", SAppInfo.getGroupId(mHost));
        parmas.put("pkg", mHost.getApplicationInfo().packageName);
        parmas.put("lang", SAppInfo.getLang());
        parmas.put("platform", SAppInfo.getPlatform(mHost));
        mHost.httpApi.post("products/pmt", parmas, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return PmtPdtInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                int id = 0;
                String pkg = null;
                String name = null;
                String logo = null;
                String brief = null;
                int score = 0;
                String promotion = null;
                // A null response leaves id at 0, and checkShowPmtDlg treats that as no promotion.
                if (resp != null) {
                    PmtPdtInfo pmtPdtInfo = (PmtPdtInfo)resp;
                    id = pmtPdtInfo.body.id;
                    pkg = pmtPdtInfo.body.pkg;
                    name = pmtPdtInfo.body.name;
                    logo = pmtPdtInfo.body.logo;
                    brief = pmtPdtInfo.body.brief;
                    score = pmtPdtInfo.body.score;
                    promotion = pmtPdtInfo.body.promotion;
                }
                checkShowPmtDlg(id, pkg, name, logo, brief, score, promotion);
            }

            @Override
            public void onError(int err, String message) {
                log("onError err " + err + " " + message);
                // An id of 0 with an empty package trips the first guard in checkShowPmtDlg and
                // goes straight to the rating check.
                checkShowPmtDlg(0, "", null, null, null, 0,null);
            }
        });
    }

    /**
     * Falls through to the rating check when there is no usable product, when this id was already
     * accepted, or when the wait has not passed. The id is saved only in onOk, so a cancelled
     * promotion can come back after the wait. For example, with the last dialog on day 100, day
     * 102 skips because 102 < 103, and day 103 shows it.
     */
    private void checkShowPmtDlg(final int id, final String pkg, String name, String logo, String brief, int score, String promotion) {
        if (id <= 0 || pkg == null || pkg.isEmpty()) {
            checkShowAskScoreDlg();
            return;
        }

        if (SConfigsBase.getLastCheckedPromotionId() == id) {
            checkShowAskScoreDlg();
            return;
        }

        int lastDepoch = SConfigsBase.getLastShowPmtDlgDepoch();
        int depoch = SDateTime.getDepoch(0);
        if (depoch < lastDepoch + PROMOTION_DLG_WAIT_DAYS) {
            checkShowAskScoreDlg();
            return;
        }
        // The day is stored before the dialog opens, so a cancelled dialog also starts the
        // three-day wait.
        SConfigsBase.setLastShowPmtDlgDepoch(depoch);
        SPromotionDlg.showDialog(mHost, name, logo, brief, score, promotion, new SPromotionDlg.EventHandler() {
            @Override
            public void onOk() {
                SNet.visitMarketDetail(mHost, pkg);
                SConfigsBase.setLastCheckedPromotionId(id);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Shows the rating dialog once the days since initiate reach the stored threshold, which is 3
     * if none is stored. Cancel moves the threshold to tomorrow (days + 1), and "ask later" moves
     * it 7 days out; on day 5 that gives 12. Choosing to rate marks the app as scored, so every
     * later check goes straight to the QR step.
     */
    private void checkShowAskScoreDlg() {
        if (SConfigsBase.isAlreadyScored()) {
            checkShowQRCodeDlg();
            return;
        }
        int lastInitiateTime = (int) SConfigsBase.getInitiateTime();
        if (lastInitiateTime <= 0) {
            lastInitiateTime = SDateTime.getEpochTime();
        }
        int nowEpoch = SDateTime.getEpochTime();
        int deltaEpoch = nowEpoch - lastInitiateTime;
        final int days = deltaEpoch / SDateTime.DAY_SECOND;
        int checkCount = (int) SConfigsBase.getScoreCheckCount();
        if (checkCount <= 0) {
            checkCount = ASK_SCORE_DLG_FIRST;
        }
        if (days < checkCount) {
            checkShowQRCodeDlg();
            return;
        }
        SAskScoringDlg.showDialog(mHost, new SAskScoringDlg.EventHandler() {
            @Override
            public void onGoScore() {
                SNet.visitMarketDetail(mHost);
                SConfigsBase.setAlreadyScored(true);
            }

            @Override
            public void onCancel() {
                SConfigsBase.setScoreCheckCount(days + 1);
            }

            @Override
            public void onAskLater() {
                SConfigsBase.setScoreCheckCount(days + ASK_SCORE_DLG_WAIT_DAYS);
            }
        });
    }

    /**
     * Unlike the other steps, this one stops when no initiate time is stored. It needs at least 2
     * day numbers since install and 30 since the last QR dialog. For example, with install on day
     * 200, day 201 is too early and day 202 shows the dialog; the next one cannot appear before
     * day 232.
     */
    private void checkShowQRCodeDlg() {
        int installTime = (int) SConfigsBase.getInitiateTime();
        if (installTime <= 0) {
            return;
        }
        int installDepoch = SDateTime.getDepoch(installTime);
        int todayDepoch = SDateTime.getDepoch(0);
        if (todayDepoch < installDepoch + QR_CODE_DLG_FIRST) {
            return;
        }
        int showDepoch = SConfigsBase.getShowQrCodeDepoch();
        if (todayDepoch < showDepoch + QR_CODE_DLG_WAIT_DAYS) {
            return;
        }
        SConfigsBase.setShowQrCodeDepoch(todayDepoch);
        SQrCodeDlg.showDialog(mHost);
    }
}
