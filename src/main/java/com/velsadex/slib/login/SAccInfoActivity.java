/*
 * Shows the logged-in account's profile fields and a membership bar, and lets the user edit each
 * field. onCreate loads the stored account, starts a server refresh and wires the click handlers.
 * update() reloads the account from storage and redraws every row; it runs on resume and after
 * each edit or refresh. Each editor writes the new value into mUserAcc, saves it, sends it with
 * SLoginApi.setUserInfo and then redraws. The membership bar, handled by the amb methods, appears
 * only when payments are available, and logout finishes the screen after a short delay held in
 * mHandler.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SBuyMemberDlg;
import com.velsadex.slib.dialog.SDatePicker;
import com.velsadex.slib.dialog.SGenderSelDlg;
import com.velsadex.slib.dialog.SJoinMemberDlg;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.SImageView;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

import java.util.Locale;

public class SAccInfoActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SAccInfoActivity";
    private static final boolean DEBUG = false;

    /**
     * Length limits passed to the text input screen for the nickname and the signature.
     */
    private static final int NICKNAME_LEN_MAX = 20;
    private static final int SIGNATURE_LEN_MAX = 120;

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    private final SUserAcc mUserAcc = new SUserAcc();
    /**
     * Membership detail bubble. It stays null until ambInit runs, so ambCloseBubble checks it;
     * onDestroy can run after onCreate returned early without reaching ambInit.
     */
    private SMemberInfoBubble mMib;

    /**
     * Non-null only while a delayed finish from logout is pending. The runnable clears it before
     * finishing, so onDestroy then has nothing to remove.
     */
    private SHandler mHandler;
    private final Runnable mRunnable = () -> {
        mHandler = null;
        finish();
    };

    /**
     * Launches this screen from another SActivityBase without a result callback; a null activity
     * is ignored.
     */
    public static void startActivityForResult(SActivityBase activity) {
        if (activity == null)
            return;
        Intent intent = new Intent(activity, SAccInfoActivity.class);
        activity.startActivityForResult(intent, null);
    }

    @Override
    public boolean eligible() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_aia_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_acc_info);
        // Reads the stored account first so that updateInfo and the empty check below both see it.
        mUserAcc.load();

        ViewGroup vg = findViewById(R.id.slib_aia_lay_frame);
        mWaitingWindow = new SWaitingWindow(vg, 1);
        mTipView = findViewById(R.id.slib_aia_stv_avatar);
        // The server refresh is started before the empty check; its onDone calls update() to
        // redraw with the fresh data.
        updateInfo();

        // With no stored account there is nothing to show. The screen closes before any listener
        // or the membership bar is set up, so mMib stays null.
        if (mUserAcc.isEmpty()) {
            finish();
            return;
        }

        //back
        findViewById(R.id.slib_aia_sib_back).setOnClickListener(v -> finish());

        //avatar
        findViewById(R.id.slib_aia_lay_avatar).setOnClickListener(v -> {
            // Every row click closes the bubble first. Avatar, nickname and gender open their
            // editor only when isSiAvatar, isSiUname or isSiGender is false, which matches the
            // arrows that update() hides for those fields.
            ambCloseBubble();
            if (!mUserAcc.isSiAvatar())
                setAvatar();
        });

        //nickname
        findViewById(R.id.slib_aia_lay_nickname).setOnClickListener(v -> {
            ambCloseBubble();
            if (!mUserAcc.isSiUname())
                setNickname();
        });

        //gender
        findViewById(R.id.slib_aia_lay_gender).setOnClickListener(v -> {
            ambCloseBubble();
            if (!mUserAcc.isSiGender())
                setGender();
        });

        //birthday
        findViewById(R.id.slib_aia_lay_birthday).setOnClickListener(v -> setBirthday());

        //signature
        findViewById(R.id.slib_aia_lay_signature).setOnClickListener(v -> setSignature());

        //security center
        findViewById(R.id.slib_aia_lay_security_center).setOnClickListener(v -> enterSecurityCenter());

        //logout
        findViewById(R.id.slib_aia_stb_logout).setOnClickListener(v -> logout());

        ambInit();
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        // Closes the bubble and drops any pending logout finish, so the runnable cannot run after
        // destruction.
        ambCloseBubble();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
        // Sets the exit animation and releases the tip view on every pause, not only when
        // finishing.
        overrideCloseTransition(0, R.anim.anim_activity_out_to_left);
        mTipView.release();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        // Redraws from storage each time the screen returns to the front, picking up account data
        // saved while it was in the background.
        update();
    }

    private void ambInit() {
        View ambLine1 = findViewById(R.id.slib_aia_v_membership_line);
        View ambLine2 = findViewById(R.id.slib_aia_v_membership);
        View ambLay = findViewById(R.id.slib_aia_lay_membership);
        // When payments are available, the membership row and its divider are shown and the plain
        // separator is hidden; otherwise the reverse. Listeners are attached in both cases.
        if (SPayController.getInstance().available()) {
            ambLine1.setVisibility(View.GONE);
            ambLine2.setVisibility(View.VISIBLE);
            ambLay.setVisibility(View.VISIBLE);
        } else {
            ambLine1.setVisibility(View.VISIBLE);
            ambLine2.setVisibility(View.GONE);
            ambLay.setVisibility(View.GONE);
        }
        ambLay.setOnClickListener(v -> ambBarClick());
        findViewById(R.id.slib_aia_stb_amb_btn).setOnClickListener(v -> ambBtnClick());

        mMib = findViewById(R.id.slib_aia_mib_info);
        ambCloseBubble();
    }
    /**
     * Chooses the icon, message and button text from getVipType. "temp" shows the video icon.
     * "vip" shows the colored VIP icon with a day count, or an expired note. Anything else shows a
     * grayscale icon with a join button. For a vip with vipDays() of 5, the X in
     * slib_amb_member_days becomes 5. A donor gets the donor label put in front of whichever
     * message was chosen.
     */
    private void ambUpdate() {
        SImageView imgView = findViewById(R.id.slib_aia_siv_amb_logo);
        TextView msgView = findViewById(R.id.slib_aia_tv_amb_msg);
        TextView btn = findViewById(R.id.slib_aia_stb_amb_btn);
        String str, btnStr, type = mUserAcc.getVipType();
        if (type != null && type.equals("temp")) {
            imgView.setImageResource(R.drawable.img_watch_video);
            imgView.setGrayscaleMode(false);
            btnStr = getString(R.string.slib_amb_renew);
            str = getString(R.string.slib_pay_temp_member);
        } else if (type != null && type.equals("vip")) {
            imgView.setImageResource(R.drawable.img_vip);
            imgView.setGrayscaleMode(false);
            btnStr = getString(R.string.slib_amb_renew);
            if (!mUserAcc.vipExpired()) {
                str = getString(R.string.slib_amb_member_days).replace("X", String.format(Locale.getDefault(), "%d", mUserAcc.vipDays()));
            } else
                str = getString(R.string.slib_amb_member_expired);
        } else {
            imgView.setImageResource(R.drawable.img_vip);
            imgView.setGrayscaleMode(true);
            btnStr = getString(R.string.slib_amb_join);
            if (mUserAcc.vipNotMemberYet())
                str = getString(R.string.slib_amb_not_member);
            else
                str = getString(R.string.slib_amb_member_expired);
        }
        if (mUserAcc.isDonor()) {
            str = getString(R.string.slib_amb_donor) + " · " + str;
        }
        msgView.setText(str);
        btn.setText(btnStr);
    }
    /**
     * Shows the bubble anchored to the bubble layout, only if it is not already showing.
     */
    private void ambOpenBubble() {
        if (!mMib.isShowing()) {
            View anchorView = findViewById(R.id.slib_aia_lay_bubble);
            mMib.show(mUserAcc, anchorView);
        }
    }
    private void ambCloseBubble() {
        if (mMib != null)
            mMib.hide();
    }
    private void ambToggleBubble() {
        if (mMib.isShowing())
            ambCloseBubble();
        else
            ambOpenBubble();
    }
    /**
     * Current members toggle the detail bubble; anyone else goes to the purchase flow.
     */
    private void ambBarClick() {
        if (mUserAcc.isVip())
            ambToggleBubble();
        else
            openBuyMemberDlg();
    }
    private void ambBtnClick() {
        openBuyMemberDlg();
    }

    /**
     * Reloads the account so the choice uses the stored membership. A current vip-type member gets
     * the renewal dialog, which redraws only after a purchase. Anyone else gets the annual join
     * dialog, which redraws whenever it calls back.
     */
    private void openBuyMemberDlg() {
        ambCloseBubble();
        mUserAcc.load();
        String type = mUserAcc.getVipType();
        if (type != null && type.equals("vip")) {
            SBuyMemberDlg.showDialog(this, bought -> {
                if (bought)
                    update();
            });
        } else {
            SJoinMemberDlg.showDialog(this, SJoinMemberDlg.ActType.ANNUAL_MEMBER, () -> update());
        }
    }

    /**
     * Opens the system document picker, limited to openable image documents.
     */
    public void selectImage() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, (resultCode, data) -> {
            if (resultCode == RESULT_OK && data != null) {
                data.getData();
            }
        });
    }

    /**
     * Reloads the stored account and redraws each row. An empty nickname, birthday or signature
     * shows a placeholder in the minor text color, while filled ones use the major color.
     */
    private void update() {
        mUserAcc.load();
        ImageView ivAvatar = findViewById(R.id.slib_aia_iv_avatar);
        mUserAcc.showAvatarImage(ivAvatar);

        ImageView ivAvatarArrow = findViewById(R.id.slib_aia_iv_avatar_arrow);
        if (mUserAcc.isSiAvatar())
            ivAvatarArrow.setVisibility(View.INVISIBLE);
        else
            ivAvatarArrow.setVisibility(View.VISIBLE);

        TextView tvNickname = findViewById(R.id.slib_aia_tv_nickname);
        String str;
        int color;
        str = mUserAcc.getUname();
        if (str == null || str.isEmpty()) {
            str = getString(R.string.slib_set_nickname);
            color = R.color.colorLoginTextMinor;
        } else
            color = R.color.colorLoginTextMajor;
        tvNickname.setTextColor(ContextCompat.getColor(this, color));
        tvNickname.setText(str);

        ImageView ivNicknameArrow = findViewById(R.id.slib_aia_iv_nickname_arrow);
        if (mUserAcc.isSiUname())
            ivNicknameArrow.setVisibility(View.INVISIBLE);
        else
            ivNicknameArrow.setVisibility(View.VISIBLE);

        TextView tvGender = findViewById(R.id.slib_aia_tv_gender);
        tvGender.setText(mUserAcc.getGender(this));

        ImageView ivGenderArrow = findViewById(R.id.slib_aia_iv_gender_arrow);
        if (mUserAcc.isSiGender())
            ivGenderArrow.setVisibility(View.INVISIBLE);
        else
            ivGenderArrow.setVisibility(View.VISIBLE);

        TextView tvBirthday = findViewById(R.id.slib_aia_tv_birthday);
        str = mUserAcc.getBirthday();
        if (str == null || str.isEmpty()) {
            str = getString(R.string.slib_not_set);
            color = R.color.colorLoginTextMinor;
        } else
            color = R.color.colorLoginTextMajor;
        tvBirthday.setTextColor(ContextCompat.getColor(this, color));
        tvBirthday.setText(str);

        TextView tvSignature = findViewById(R.id.slib_aia_tv_signature);
        str = mUserAcc.signature;
        if (str == null || str.isEmpty()) {
            str = getString(R.string.slib_set_signature);
            color = R.color.colorLoginTextMinor;
        } else
            color = R.color.colorLoginTextMajor;
        tvSignature.setTextColor(ContextCompat.getColor(this, color));
        tvSignature.setText(str);

        //asset bar
        ambUpdate();
    }

    private void setAvatar() {
        // Opens the gallery screen with crop settings and the clip note. On an OK result with
        // data, the clipped image path from EXTRA_RESULT_CLIP is uploaded; other results do
        // nothing.
        SGalleryActivity.startActivityForResult(this, 0, "_av", 2, 0f, 0f, 256f, getString(R.string.slib_avatar_clip_note), (resultCode, data) -> {
            if (resultCode == RESULT_CODE_OK) {
                if (data != null) {
                    String clipPath = data.getStringExtra("EXTRA_RESULT_CLIP");
                    log("clipPath: " + clipPath);
                    uploadAvatar(clipPath);
                }
            }
        });
    }

    /**
     * Opens the text input screen prefilled with the current nickname and capped at
     * NICKNAME_LEN_MAX. On OK, the value is saved before update() runs, because update() reloads
     * the account from storage and would otherwise discard the edit.
     */
    private void setNickname() {
        STextInputActivity.startActivityForResult(this, getString(R.string.slib_nickname), mUserAcc.uname,
                getString(R.string.slib_set_nickname), NICKNAME_LEN_MAX, false, (resultCode, data) -> {
                    if (resultCode == RESULT_CODE_OK) {
                        if (data != null) {
                            String newNickname = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                            mUserAcc.uname = newNickname;
                            mUserAcc.save();
                            SLoginApi.setUserInfo(SAccInfoActivity.this,  mUserAcc);
                            update();
                        }
                    }
                });
    }

    /**
     * Follows the same save, send and redraw order as the nickname editor, driven by the gender
     * dialog's callback.
     */
    private void setGender() {
        SGenderSelDlg.showDialog(this, mUserAcc.gender, gender -> {
            mUserAcc.gender = gender;
            mUserAcc.save();
            SLoginApi.setUserInfo(SAccInfoActivity.this,  mUserAcc);
            update();
        });
    }

    /**
     * The picker starts at the stored birthday when one is set (birthday > 0), otherwise at
     * 2000-01-01. The chosen date goes through setBirthday before the save, send and redraw.
     */
    private void setBirthday() {
        ambCloseBubble();
        String initDate;
        if (mUserAcc != null && mUserAcc.birthday > 0)
            initDate = mUserAcc.getBirthday();
        else
            initDate = "2000-01-01";
        SDatePicker.showDialog(this, initDate,
                null, null,
                (year, month, day) -> {
                    if (mUserAcc != null) {
                        mUserAcc.setBirthday(year, month, day);
                        mUserAcc.save();
                        SLoginApi.setUserInfo(SAccInfoActivity.this,  mUserAcc);
                        update();
                    }
                });
    }

    /**
     * Works like setNickname for the signature, with SIGNATURE_LEN_MAX as the limit. It also
     * closes the bubble itself, since its row listener does not.
     */
    private void setSignature() {
        ambCloseBubble();
        STextInputActivity.startActivityForResult(this, getString(R.string.slib_signature), mUserAcc.signature,
                getString(R.string.slib_set_signature), SIGNATURE_LEN_MAX, false, (resultCode, data) -> {
                    if (resultCode == RESULT_CODE_OK) {
                        if (data != null) {
                            String newSignature = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                            mUserAcc.signature = newSignature;
                            mUserAcc.save();
                            SLoginApi.setUserInfo(SAccInfoActivity.this,  mUserAcc);
                            update();
                        }
                    }
                });
    }

    private void enterSecurityCenter() {
        ambCloseBubble();
        // Only a confirmed result closes this screen; any other result leaves it open.
        SSecurityCenterActivity.startActivityForResult(this, (resultCode, data) -> {
            // 9: the account has been deleted
            if (resultCode == RESULT_CODE_CONFIRMED)
                finish();
        });
    }

    /**
     * Logs out through SLoginApi, shows the waiting window and schedules finish 100 ms later. Any
     * earlier pending finish is cancelled first, so repeated taps leave only one runnable queued.
     */
    private void logout() {
        ambCloseBubble();
        SLoginApi.logout(this);

        String description = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, description);
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnable, 100);
    }

    /**
     * Asks the server for fresh account data. Success redraws through update(); errors are
     * ignored, so the stored data stays on screen.
     */
    private void updateInfo() {
        SLoginApi.updateUserInfo(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String response) {
                update();
            }

            @Override
            public void onError(int errCode, String msg) {
            }
        });
    }

    /**
     * Registers the result handler and then opens the waiting window. Both result paths end in
     * uploadAvatarEnd, which closes it; on success, update() redraws before the tip appears.
     */
    private void uploadAvatar(String path) {
        SLoginApi.uploadAvatar(this, mUserAcc, path, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String response) {
                // a non-empty response is treated as a failure
                boolean failed;
                if (response == null || response.isEmpty()) {
                    failed = false;
                    update();
                } else
                    failed = true;
                uploadAvatarEnd(failed);
            }

            @Override
            public void onError(int errCode, String msg) {
                uploadAvatarEnd(true);
            }
        });

        String description = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, description);
    }
    /**
     * Closes the waiting window and shows a success or failure message, each in its own color, in
     * the tip view.
     */
    private void uploadAvatarEnd(boolean failed) {
        mWaitingWindow.close();

        String str;
        int color;
        if (failed) {
            color = ContextCompat.getColor(this, R.color.colorFailed);
            str = getString(R.string.slib_upload_avatar_failed);
        } else {
            color = ContextCompat.getColor(this, R.color.colorSucceeded);
            str = getString(R.string.slib_upload_avatar_succeeded);
        }
        mTipView.setTextColor(color);
        mTipView.setText(str);
        mTipView.show(1, 2000);
    }
}
