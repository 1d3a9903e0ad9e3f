/*
 * Caches UI resources shared across activities: a registry of (activity class, view id, image)
 * entries, plus localized week and month names and the 24-hour setting. checkIn, called with an
 * activity, applies every matching registry entry to that activity's ImageViews and refreshes the
 * cached names and format flag from it. The cached values therefore reflect the latest checkIn.
 * Images registered after an activity's checkIn only show up at that activity's next checkIn.
 * regImgBack fills the registry with one back-button image for the library's own activities.
 */
package com.velsadex.slib.core;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SAccInfoActivity;
import com.velsadex.slib.account.SCancellationActivity;
import com.velsadex.slib.account.SFindLocalPwdActivity;
import com.velsadex.slib.account.SFindPasswordActivity;
import com.velsadex.slib.account.SLoginActivity;
import com.velsadex.slib.account.SModifyEmailActivity;
import com.velsadex.slib.account.SModifyPhoneActivity;
import com.velsadex.slib.account.SRegisterActivity;
import com.velsadex.slib.account.SSecurityCenterActivity;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.SSearchActivityBase;
import com.velsadex.slib.activity.SShareActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.platform.SSyncActivityBase;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SRes {
    private static SRes sInstance;
    // Entries pile up with no de-duplication and are applied in insertion order, so a later entry
    // for the same view wins.
    private final List<Item> mItemList;
    // Filled by checkIn; until the first checkIn, every entry is null.
    private final String[] mWeekNames = new String[7];
    private final String[] mShortWeekNames = new String[7];
    private final String[] mMonthNames = new String[12];
    private final String[] mShortMonthNames = new String[12];
    // Stays true until checkIn reads the system setting.
    private boolean mIs24HourFormat = true;
    private static final String TAG = SRes.class.getSimpleName();

    static final boolean DEBUG = false && Env.DEBUG;

    // Maps an activity class and a view id inside it to a drawable resource.
    public static class Item {
        public final Class<?> cls;
        public final int id;
        public final int res;

        public Item(Class<?> cls, int id, int res) {
            this.cls = cls;
            this.id = id;
            this.res = res;
        }
    }

    private SRes() {
        mItemList = new ArrayList<>();
        mItemList.clear();
    }

    public static SRes getInstance() {
        if (sInstance == null ) {
            sInstance = new SRes();
        }
        return sInstance;
    }

    public void register(Class<?> cls, int id, int res) {
        Item item = new Item(cls, id, res);
        mItemList.add(item);
    }

    public void checkIn(SActivityBase activity) {
        if (activity == null) {
            return;
        }
        for (Item item : mItemList) {
            // Matches the exact class or any subclass, so registering SSearchActivityBase also
            // covers activities that extend it.
            if (activity.getClass().equals(item.cls) || item.cls.isAssignableFrom(activity.getClass())) {
                View view = activity.findViewById(item.id);
                // Views that are missing or are not ImageViews are skipped without error.
                if (view instanceof ImageView) {
                    ImageView imageView = (ImageView) view;
                    imageView.setImageResource(item.res);
                }
            }
        }
        mIs24HourFormat = DateFormat.is24HourFormat(activity);
        mMonthNames[0] = activity.getString(R.string.slib_mmmm1);
        mMonthNames[1] = activity.getString(R.string.slib_mmmm2);
        mMonthNames[2] = activity.getString(R.string.slib_mmmm3);
        mMonthNames[3] = activity.getString(R.string.slib_mmmm4);
        mMonthNames[4] = activity.getString(R.string.slib_mmmm5);
        mMonthNames[5] = activity.getString(R.string.slib_mmmm6);
        mMonthNames[6] = activity.getString(R.string.slib_mmmm7);
        mMonthNames[7] = activity.getString(R.string.slib_mmmm8);
        mMonthNames[8] = activity.getString(R.string.slib_mmmm9);
        mMonthNames[9] = activity.getString(R.string.slib_mmmm10);
        mMonthNames[10] = activity.getString(R.string.slib_mmmm11);
        mMonthNames[11] = activity.getString(R.string.slib_mmmm12);

        mShortMonthNames[0] = activity.getString(R.string.slib_m1);
        mShortMonthNames[1] = activity.getString(R.string.slib_m2);
        mShortMonthNames[2] = activity.getString(R.string.slib_m3);
        mShortMonthNames[3] = activity.getString(R.string.slib_m4);
        mShortMonthNames[4] = activity.getString(R.string.slib_m5);
        mShortMonthNames[5] = activity.getString(R.string.slib_m6);
        mShortMonthNames[6] = activity.getString(R.string.slib_m7);
        mShortMonthNames[7] = activity.getString(R.string.slib_m8);
        mShortMonthNames[8] = activity.getString(R.string.slib_m9);
        mShortMonthNames[9] = activity.getString(R.string.slib_m10);
        mShortMonthNames[10] = activity.getString(R.string.slib_m11);
        mShortMonthNames[11] = activity.getString(R.string.slib_m12);

        mWeekNames[0] = activity.getString(R.string.slib_ww0);
        mWeekNames[1] = activity.getString(R.string.slib_ww1);
        mWeekNames[2] = activity.getString(R.string.slib_ww2);
        mWeekNames[3] = activity.getString(R.string.slib_ww3);
        mWeekNames[4] = activity.getString(R.string.slib_ww4);
        mWeekNames[5] = activity.getString(R.string.slib_ww5);
        mWeekNames[6] = activity.getString(R.string.slib_ww6);

        mShortWeekNames[0] = activity.getString(R.string.slib_w0);
        mShortWeekNames[1] = activity.getString(R.string.slib_w1);
        mShortWeekNames[2] = activity.getString(R.string.slib_w2);
        mShortWeekNames[3] = activity.getString(R.string.slib_w3);
        mShortWeekNames[4] = activity.getString(R.string.slib_w4);
        mShortWeekNames[5] = activity.getString(R.string.slib_w5);
        mShortWeekNames[6] = activity.getString(R.string.slib_w6);
    }

    public boolean is24HourFormat() {
        return mIs24HourFormat;
    }

    // Index is 0-based (0–6); any other index returns "".
    public String weekName(int i, boolean shorten) {
        if (i < 0 || i > 6)
            return "";
        if (shorten)
            return mShortWeekNames[i];
        return mWeekNames[i];
    }

    // Month is 1-based: monthName(1, false) returns mMonthNames[0], and 0 or 13 returns "".
    public String monthName(int i, boolean shorten) {
        if (i < 1 || i > 12)
            return "";
        if (shorten)
            return mShortMonthNames[i - 1];
        return mMonthNames[i - 1];
    }

    // Registers the same back image for the back-button view of each of the sixteen library
    // activities listed below.
    public void regImgBack(int resBackId) {
        register(SAccInfoActivity.class, R.id.slib_aia_sib_back, resBackId);
        register(SAuthorsWorksActivity.class, R.id.slib_awa_sib_back, resBackId);
        register(SCancellationActivity.class, R.id.slib_canc_sib_back, resBackId);
        register(SFindLocalPwdActivity.class, R.id.slib_flpw_sib_back, resBackId);
        register(SFindPasswordActivity.class, R.id.slib_fpwd_sib_back, resBackId);
        register(SGalleryActivity.class, R.id.slib_aga_stb_ans_back, resBackId);
        register(SLoginActivity.class, R.id.slib_login_sib_back, resBackId);
        register(SModifyEmailActivity.class, R.id.slib_meml_sib_back, resBackId);
        register(SModifyPhoneActivity.class, R.id.slib_mpho_sib_back, resBackId);
        register(SRegisterActivity.class, R.id.slib_reg_sib_back, resBackId);
        register(SSearchActivityBase.class, R.id.slib_sra_sib_back, resBackId);
        register(SSecurityCenterActivity.class, R.id.slib_secc_sib_back, resBackId);
        register(SShareActivityBase.class, R.id.slib_sha_sib_back, resBackId);
        register(SSyncActivityBase.class, R.id.slib_syna_sib_back, resBackId);
        register(STermsOfUseActivity.class, R.id.slib_tua_sib_back, resBackId);
        register(STextInputActivity.class, R.id.slib_tia_sib_back, resBackId);
    }

    @SuppressWarnings("SameParameterValue")
    private static void log(String msg) {
        if (DEBUG)
            Env.log(TAG, msg);
    }
}
