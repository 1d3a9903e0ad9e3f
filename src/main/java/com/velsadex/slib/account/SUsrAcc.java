/*
 * Keeps the signed-in user's account as a lazily created process-wide instance and persists it
 * through SAccDc.major(), which saves or loads this object and deletes by id. current() reloads
 * from the store whenever the held id is not positive. handleConfigUserInfo imports an account
 * from SConfigsBase, saves it, then drops the held instance so the next current() reloads it.
 * Membership is read from the Asset whose pkg equals the package given to init; isVip, vipDays,
 * vipExpired and the validity string test its level and dates. Gson maps assets to and from JSON.
 */
package com.velsadex.slib.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velsadex.slib.R;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("rawtypes")
public class SUsrAcc {
    private static final String TAG = "SUsrAcc";
    private static final boolean DEBUG = false;
    /**
     * Writes nothing while DEBUG is false, so every log call in this class is silent.
     */
    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    /**
     * One membership entry, serialized under one-letter JSON keys; level is compared against
     * "user", "member" and "donor", and the dates are strings that STimestamp.getEpoch parses.
     */
    public static class Asset {
        @SerializedName("p")
        String pkg;
        @SerializedName("j")
        String beginDate;
        @SerializedName("e")
        String endDate;
        @SerializedName("s")
        String level;
    }

    /**
     * Filled by Gson from the config assets JSON; begin_at and end_at are multiplied by 1000
     * before STimestamp.getTimestamp, and a type of "DONOR" raises the level to donor.
     */
    public static class ConfigAsset {
        String type;
        String unit;
        int value;
        int begin_at;
        int end_at;

        private ConfigAsset() {}
    }

    public interface SaveDoneCallback {
        void onDone();
    }

    /**
     * vipDays rejects begin dates at or before this bound, and getVipValidityPeriodStr returns ""
     * for end dates at or below it.
     */
    private static final long MIN_JOIN_AT = 1262304000L; //2010-01-01 00:00:00 UTC

    /**
     * Set only by init; while it is null, getCurAppAsset matches nothing and isVip returns false
     * at once.
     */
    private static String sPkg = null;
    private static int sDefAvatar = R.drawable.img_login_head;
    public static int getDefAvatar() { return sDefAvatar; }
    public static void setDefAvatar(int defAvatar) { sDefAvatar = defAvatar; }
    /**
     * Only a call made while sPkg is still null takes effect, so later calls with another package
     * are ignored.
     */
    public static void init(String pkg) {
        if (sPkg == null)
            sPkg = pkg;
    }

    private static SUsrAcc sCurAcc;
    /**
     * Never returns null: the first call makes an instance with id 0 and an empty token. Every
     * call whose held id is not positive asks the store to fill it, so a store with no record
     * makes each call try again.
     */
    public static SUsrAcc current() {
        if (sCurAcc == null) {
            sCurAcc = new SUsrAcc();
            sCurAcc.id = 0;
            sCurAcc.token = "";
        }

        if (sCurAcc.notAvailable()) {
            sCurAcc.load();
        }
        return sCurAcc;
    }

    private static SUsrAcc sEmptyAcc;
    /**
     * Returns one shared instance with id 0 and an empty token that is never loaded from the
     * store; changes to it are seen by every caller.
     */
    public static SUsrAcc empty() {
        if (sEmptyAcc == null) {
            sEmptyAcc = new SUsrAcc();
            sEmptyAcc.id = 0;
            sEmptyAcc.token = "";
        }
        return sEmptyAcc;
    }

    public long id;
    public String token;
    public String type;
    public String siid;
    public String sitoken;
    public String uname;
    public String email;
    public String phone;
    /**
     * Set to the current epoch by handleConfigUserInfo and to STimestamp.NULL() by logout.
     */
    public long loginAt;
    public long lastSync;
    public int gender;
    /**
     * Holds an STimestamp day value; depNull() marks it unset, and both birthday getters then
     * return "".
     */
    public int birthday = STimestamp.depNull();
    public String signature;
    public String avatar;
    public String scode;
    public String params;
    public Asset[] assets;

    /**
     * The store saves this object and then runs the lambda, which calls done only when it is not
     * null.
     */
    public void save(SaveDoneCallback done) {
        SAccDc.major().save(this, () -> {
            if (done != null) {
                done.onDone();
            }
        });
    }

    private void load() {
        SAccDc.major().load(this);
    }

    public void setBirthday(int y, int m, int d) {
        birthday = STimestamp.getDepoch(y, m, d);
    }

    /**
     * Returns "" when the birthday is unset or its day start cannot be turned into an epoch;
     * otherwise formats it as yyyy-MM-dd.
     */
    public String getBirthday() {
        if (STimestamp.isDepNull(birthday))
            return "";

        long epoch = STimestamp.getDayBeginEpoch(birthday);
        if (STimestamp.ISNULL(epoch))
            return "";

        return STimestamp.getDateStringWithPattern(epoch, "yyyy-MM-dd");
    }

    /**
     * Same checks as getBirthday, but the date pattern comes from a localized string resource.
     */
    public String getDisplayBirthday(Context context) {
        if (STimestamp.isDepNull(birthday))
            return "";

        long epoch = STimestamp.getDayBeginEpoch(birthday);
        if (STimestamp.ISNULL(epoch))
            return "";

        return STimestamp.getDateStringWithPattern(epoch, context.getString(R.string.slib_yyyymmmd_format));
    }

    /**
     * Gender 1 maps to male and 2 to female; 0 and any other value map to the not-available
     * string. A null context yields "".
     */
    public String getGender(Context context) {
        if (context == null)
            return "";

        if (this.gender == 1)
            return context.getString(R.string.slib_male);
        if (this.gender == 2)
            return context.getString(R.string.slib_female);
        return context.getString(R.string.slib_na);
    }

    public String getAvatarUrl(Context context) {
        if (avatar == null || avatar.isEmpty())
            return "";

        // The avatar path is passed to SAppInfo.getResUrl and also appended after its result;
        // showAvatarImage loads the same address.
        return SAppInfo.getResUrl(context, avatar) + avatar;
    }

    public boolean noEmail() {
        return (email == null) || email.isEmpty();
    }

    public boolean noPhone() {
        return (phone == null) || phone.isEmpty();
    }

    /**
     * Treats the account as signed out when the id is not positive or the token is null or empty.
     * After logout the id remains but the token is "", so this returns true.
     */
    public boolean isEmpty() {
        return (id <= 0) || (token == null) || token.isEmpty();
    }

    /**
     * Whether this account (e.g. a server reply) is the one signed in now: after sign out, or for
     * another token, it is not.
     */
    public boolean isCurrent() {
        // Calls current(), which may load the account from the store.
        return !current().isEmpty() && current().token.equals(token);
    }

    /**
     * Checks only the id, so a logged-out account with a positive id counts as available and
     * current() does not reload it.
     */
    public boolean notAvailable() {
        return (id <= 0);
    }

    public String getShowName() {
        // Falls back to email, which may itself be null or empty.
        if ((uname == null) || uname.isEmpty())
            return email;

        return uname;
    }

    /**
     * Deletes the stored record first, because clear() sets the id to 0.
     */
    public void cancellation() {
        SAccDc.major().delete(id);
        clear();
    }

    /**
     * Leaves loginAt, lastSync and params unchanged.
     */
    public void clear() {
        id  = 0;
        token = "";
        type = "";
        siid = "";
        sitoken = "";
        uname = "";
        email = "";
        phone = "";
        gender = 0;
        birthday = STimestamp.depNull();
        signature = "";
        avatar = "";
        scode = "";
        assets = null;
    }

    /**
     * Takes every field, including loginAt, lastSync and params. Arrays.copyOf gives a new array,
     * but the Asset objects in it are shared with the source.
     */
    public void copy(SUsrAcc acc) {
        if (acc == null)
            return;

        this.id = acc.id;
        this.token = acc.token;
        this.type = acc.type;
        this.siid = acc.siid;
        this.sitoken = acc.sitoken;
        this.uname = acc.uname;
        this.email = acc.email;
        this.phone = acc.phone;
        this.gender = acc.gender;
        this.birthday = acc.birthday;
        this.signature = acc.signature;
        this.avatar = acc.avatar;
        this.scode = acc.scode;
        if (acc.assets == null) {
            this.assets = null;
        } else {
            this.assets = Arrays.copyOf(acc.assets, acc.assets.length);
        }
        this.loginAt = acc.loginAt;
        this.lastSync = acc.lastSync;
        this.params = acc.params;
    }

    /**
     * Does nothing unless the config holds a positive account id. An empty sign-in type becomes
     * "em". For "em", or when the sign-in name, gender or avatar is empty or not positive, the
     * account's own value is used; otherwise the sign-in value wins. A non-positive birthday
     * becomes depNull(). After the save, the held instance is dropped and the config id is set to
     * 0, so a later call returns early and the next current() loads the saved record.
     */
    public static void handleConfigUserInfo() {
        long accId = SConfigsBase.getUserAccId();
        if (accId <= 0)
            return;

        SUsrAcc acc = new SUsrAcc();
        acc.id = accId;
        acc.token = SConfigsBase.getUserAccToken();
        String type = SConfigsBase.getUserAccSiType();
        if (type.isEmpty())
            type = "em";
        acc.type = type;

        acc.siid = SConfigsBase.getUserAccSiId();
        acc.sitoken = SConfigsBase.getUserAccSiToken();

        String uname = SConfigsBase.getUserAccUname();
        String siName = SConfigsBase.getUserAccSiName();
        if (type.equals("em") || siName.isEmpty()) {
            acc.uname = uname;
        } else {
            acc.uname = siName;
        }

        acc.email = SConfigsBase.getUserAccEmail();
        acc.phone = SConfigsBase.getUserAccPhone();
        int gender = SConfigsBase.getUserAccGender();
        int siGender = SConfigsBase.getUserAccSiGender();
        if (type.equals("em") || siGender <= 0) {
            acc.gender = gender;
        } else {
            acc.gender = siGender;
        }
        acc.birthday = SConfigsBase.getUserAccBirthday();
        if (acc.birthday <= 0) {
            acc.birthday = STimestamp.depNull();
        }
        acc.signature = SConfigsBase.getUserAccSignature();
        acc.scode = SConfigsBase.getUserAccScode();

        String avatar = SConfigsBase.getUserAccAvatar();
        String siAvatar = SConfigsBase.getUserAccSiAvatar();
        if (type.equals("em") || siAvatar.isEmpty()) {
            acc.avatar = avatar;
        } else {
            acc.avatar = siAvatar;
        }

        acc.assets = getAssetsFromConfig();
        acc.loginAt = STimestamp.getCurEpoch();

        acc.save(() -> {
            sCurAcc = null;
            SConfigsBase.setUserAccId(0);
        });
    }

    /**
     * Clears only the token and loginAt, keeping the id so the save updates the same record; a
     * signed-out account returns early.
     */
    public void logout() {
        if (isEmpty())
            return;

        token = "";
        loginAt = STimestamp.NULL();
        SAccDc.major().save(this, null);
    }

    /**
     * Returns the first asset whose pkg equals sPkg, or null when there are no assets or none
     * match.
     */
    private Asset getCurAppAsset() {
        if (assets == null)
            return null;

        for (Asset a: assets) {
            if ((a.pkg != null) && a.pkg.equals(sPkg)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Always returns a one-element array for sPkg. An unparsable or empty config leaves level
     * "user" with no dates. Otherwise entries are sorted by begin_at, then end_at. The level is
     * "donor" if any type is "DONOR", else "member". beginDate comes from the first sorted entry
     * and endDate from the last. For entries (100, 500) and (200, 300), the dates come from 100
     * and 300.
     */
    private static Asset[] getAssetsFromConfig() {
        String json = SConfigsBase.getUserAccAssetsJson();
        Gson gson = new Gson();
        ConfigAsset assets[] = null;
        try {
            assets = gson.fromJson(json, ConfigAsset[].class);
        } catch (Exception ex) {
            log("Exception: " + ex.getMessage());
        }

        //calculate the level from the configured assets
        Asset accAssets[] = new Asset[1];
        accAssets[0] = new Asset();
        accAssets[0].pkg = sPkg;
        accAssets[0].level = "user";

        List<ConfigAsset> cfgAssets = null;
        if (assets != null) {
            cfgAssets = new ArrayList<>(Arrays.asList(assets));
        }
        if ((cfgAssets != null) && !cfgAssets.isEmpty()) {
            Collections.sort(cfgAssets, new ConfigAssetsComparator());
            accAssets[0].level = "member";
            for (ConfigAsset cfgAsset : cfgAssets) {
                if ((cfgAsset.type != null) && cfgAsset.type.equals("DONOR")) {
                    accAssets[0].level = "donor";
                    break;
                }
            }

            ConfigAsset cfgAsset = cfgAssets.get(0);
            accAssets[0].beginDate = STimestamp.getTimestamp((long)cfgAsset.begin_at * 1000L);
            cfgAsset = cfgAssets.get(cfgAssets.size() - 1);
            accAssets[0].endDate = STimestamp.getTimestamp((long)cfgAsset.end_at * 1000L);
        }

        return accAssets;
    }

    /**
     * Returns null for null or empty input, and also when parsing throws, after logging the
     * message.
     */
    public static Asset[] parseAssets(String json) {
        if ((json == null) || json.isEmpty())
            return null;

        Gson gson = new Gson();
        Asset assets[] = null;
        try {
            assets = gson.fromJson(json, Asset[].class);
        } catch (Exception ex) {
            log("Exception: " + ex.getMessage());
        }
        return assets;
    }

    /**
     * Returns "[]" when the array is null or empty, so the result is always a JSON array.
     */
    public String getAssetJson() {
        if ((assets != null) && (assets.length > 0)) {
            Gson gson = new Gson();
            return gson.toJson(assets);
        }
        return "[]";
    }

    /**
     * True only for a signed-in account whose matching asset has level "donor".
     */
    public boolean isDonor() {
        if (isEmpty())
            return false;

        Asset asset = getCurAppAsset();
        if (asset == null)
            return false;

        return asset.level.equals("donor");
    }

    /**
     * Does not check isEmpty, so a signed-out account that still holds assets can report true.
     * Requires level "member" or "donor" and an end epoch not before now. An unparsable end date
     * gives false.
     */
    public boolean isVip() {
        if (sPkg == null)
            return false;

        if (assets == null)
            return false;

        Asset asset = getCurAppAsset();
        if (asset == null)
            return false;

        if (!asset.level.equals("member") && !asset.level.equals("donor"))
            return false;

        long now = STimestamp.getCurEpoch();
        try {
            long end = STimestamp.getEpoch(asset.endDate);
            if (end >= now) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            log("Exception: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Counts the days from the asset's begin date to now, rounded up. Returns 0 when the account
     * is signed out, the level is not member or donor, the date cannot be parsed, or the begin is
     * at or before MIN_JOIN_AT or not earlier than now.
     */
    public int vipDays() {
        if (isEmpty())
            return 0;

        Asset asset = getCurAppAsset();
        if (asset == null)
            return 0;

        if (!asset.level.equals("member") && !asset.level.equals("donor"))
            return 0;

        long now = STimestamp.getCurEpoch();
        long begin;
        try {
            begin = STimestamp.getEpoch(asset.beginDate);
            if ((begin <= MIN_JOIN_AT) || (begin >= now))
                return 0;
        } catch (Exception ex) {
            log("Exception: " + ex.getMessage());
            return 0;
        }
        // round up to whole days
        return (int)((now - begin + 86399L) / 86400L);
    }

    /**
     * True only when a signed-in member or donor has an end epoch strictly before now; an
     * unparsable end date gives false here as well as in isVip.
     */
    public boolean vipExpired() {
        if (isEmpty())
            return false;

        Asset asset = getCurAppAsset();
        if (asset == null)
            return false;

        if (!asset.level.equals("member") && !asset.level.equals("donor"))
            return false;

        long now = STimestamp.getCurEpoch();
        try {
            long end = STimestamp.getEpoch(asset.endDate);
            if (end < now)
                return true;

            return false;
        } catch (Exception ex) {
            log("Exception: " + ex.getMessage());
            return false;
        }
    }

    @SuppressWarnings("unused")
    public String getVipValidityPeriodStr(Context context) {
        if (context == null)
            return "";

        if (isEmpty())
            return "";

        Asset asset = getCurAppAsset();
        if (asset == null)
            return "";

        long now = STimestamp.getCurEpoch();
        long end = STimestamp.NULL();
        try {
            end = STimestamp.getEpoch(asset.endDate);
        } catch (Exception ex) {
            log("Exception: " + ex.getMessage());
        }
        if (end <= MIN_JOIN_AT)
            return "";

        String endStr = STimestamp.getDateStringWithPattern(end, context.getString(R.string.slib_yyyymmmd_format));
        String format;
        if (now <= end) {
            format = context.getString(R.string.slib_amb_member_expire_date);
        } else {
            format = context.getString(R.string.slib_amb_member_expired_note);
        }

        return format.replace("X", endStr);
    }

    /**
     * Orders null entries first, then by ascending begin_at, and breaks ties by ascending end_at,
     * so the first element after sorting begins earliest.
     */
    public static class ConfigAssetsComparator implements Comparator<ConfigAsset> {
        private ConfigAssetsComparator() {}

        @Override
        public int compare(ConfigAsset a1, ConfigAsset a2) {
            if ((a1 == null) && (a2 == null))
                return 0;

            if (a1 == null)
                return -1;

            if (a2 == null)
                return 1;

            if (a1.begin_at == a2.begin_at)
                return Integer.compare(a1.end_at, a2.end_at);

            return (a1.begin_at < a2.begin_at) ? -1 : 1;
        }
    }

    @SuppressWarnings("unused")
    public void showAvatarImage(ImageView view) {
        if (view == null)
            return;

        if ((avatar == null) || avatar.isEmpty() || isEmpty()) {
            log("dbgmark url is null or empty or isEmpty: " + isEmpty());
            view.setImageResource(sDefAvatar);
            return;
        }

        try {
            Context context = view.getContext();
            int radius = (int) (context.getResources().getDimension(R.dimen.login_avatar_size) / 2F);

            List<Transformation<Bitmap>> transformations = new ArrayList<>();
            transformations.add(new CenterCrop());
            transformations.add(new RoundedCorners(radius));
            MultiTransformation<Bitmap> multi = new MultiTransformation<>(transformations);

            Glide.with(context)
                    .load(SAppInfo.getResUrl(context, avatar) + avatar)
                    .transform(multi)
                    .placeholder(sDefAvatar)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(view);
        } catch (Exception ex) {
            log("Exception: " + ex.getMessage());
        }
    }

    @SuppressWarnings("unused")
    public void update(SUsrAcc uAcc) {
        if ((uAcc == null) || (uAcc.id != id)) {
            return;
        }

        copy(uAcc);
    }
}
