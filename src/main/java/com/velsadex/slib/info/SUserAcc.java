/*
 * Holds the signed-in user's account in memory, mirrored field by field in SConfigsBase. load
 * copies each stored field in and rebuilds SUserAssets from the stored JSON. save writes the
 * fields back, while saveInfo writes only the profile fields and leaves out id, token, type, siid
 * and sitoken. Display getters prefer the si values over the account's own values when type is
 * non-empty and not "em" and the si value is set. The VIP and donor queries delegate to assets and
 * return fixed fallbacks when the account is empty or assets are not loaded.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SUserAcc {
    private static final String TAG = "SUserAcc";
    private static final boolean DEBUG = false;
    private static void log(String msg) {}

    public long id;
    public String token;
    public String type;  //si type
    public String siid;
    public String sitoken;
    public String siname;
    public int sigender;
    public String siavatar;
    public String uname;
    public String email;
    public String phone;
    public int gender;
    public int birthday;
    public String signature;
    public String avatar;
    public String scode;
    public String ext;

    public int timestamp;
    public String params;

    /**
     * This is null until load or loadAssets runs, and again after clear.
     */
    private SUserAssets assets;

    /**
     * The default avatar is static and shared by every instance. It serves both as the fallback
     * image and as the Glide placeholder.
     */
    private static int sDefAvatar = R.drawable.img_login_head;

    public static void setDefAvatar(int defAvatar) {
        sDefAvatar = defAvatar;
    }

    public static int getDefAvatar() {
        return sDefAvatar;
    }

    /**
     * This reads the stored id, not an instance field, so it can differ from an instance that has
     * not been saved.
     */
    public static long getId() {
        return SConfigsBase.getUserAccId();
    }

    public static void setUserAccAssetsJson(String json) {
        SConfigsBase.setUserAccAssetsJson(json);
    }

    public void load() {
        this.id = SConfigsBase.getUserAccId();
        this.token = SConfigsBase.getUserAccToken();
        this.type = SConfigsBase.getUserAccSiType();
        this.siid = SConfigsBase.getUserAccSiId();
        this.sitoken = SConfigsBase.getUserAccSiToken();
        this.siname = SConfigsBase.getUserAccSiName();
        this.sigender = SConfigsBase.getUserAccSiGender();
        this.siavatar = SConfigsBase.getUserAccSiAvatar();
        this.uname = SConfigsBase.getUserAccUname();
        this.email = SConfigsBase.getUserAccEmail();
        this.phone = SConfigsBase.getUserAccPhone();
        this.gender = SConfigsBase.getUserAccGender();
        this.birthday = SConfigsBase.getUserAccBirthday();
        this.signature = SConfigsBase.getUserAccSignature();
        this.avatar = SConfigsBase.getUserAccAvatar();
        this.scode = SConfigsBase.getUserAccScode();
        // ext and timestamp are not persisted, so load resets them and save does not write them.
        this.ext = null;
        this.timestamp = 0;
        loadAssets();
    }

    public void loadAssets() {
        String assetsJson = SConfigsBase.getUserAccAssetsJson();
        assets = new SUserAssets(assetsJson);
    }

    public void save() {
        SConfigsBase.setUserAccId(this.id);
        SConfigsBase.setUserAccToken(this.token);
        SConfigsBase.setUserAccSiType(this.type);
        SConfigsBase.setUserAccSiId(this.siid);
        SConfigsBase.setUserAccSiToken(this.sitoken);
        SConfigsBase.setUserAccSiName(this.siname);
        SConfigsBase.setUserAccSiGender(this.sigender);
        SConfigsBase.setUserAccSiAvatar(this.siavatar);
        SConfigsBase.setUserAccUname(this.uname);
        SConfigsBase.setUserAccEmail(this.email);
        SConfigsBase.setUserAccPhone(this.phone);
        SConfigsBase.setUserAccGender(this.gender);
        SConfigsBase.setUserAccBirthday(this.birthday);
        SConfigsBase.setUserAccSignature(this.signature);
        SConfigsBase.setUserAccAvatar(this.avatar);
        SConfigsBase.setUserAccScode(this.scode);
    }

    public void saveInfo() {
        SConfigsBase.setUserAccSiName(this.siname);
        SConfigsBase.setUserAccSiGender(this.sigender);
        SConfigsBase.setUserAccSiAvatar(this.siavatar);
        SConfigsBase.setUserAccUname(this.uname);
        SConfigsBase.setUserAccEmail(this.email);
        SConfigsBase.setUserAccPhone(this.phone);
        SConfigsBase.setUserAccGender(this.gender);
        SConfigsBase.setUserAccBirthday(this.birthday);
        SConfigsBase.setUserAccSignature(this.signature);
        SConfigsBase.setUserAccAvatar(this.avatar);
        SConfigsBase.setUserAccScode(this.scode);
    }

    public boolean isEmpty() {
        // A null token and an empty token both count as empty.
        if (id <= 0 || token == null || token.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the stored assets JSON is changed right away, to "[]". The other stored fields stay as
     * they are until save is called.
     */
    public void clear() {
        this.id = 0;
        this.token = "";
        this.type = "";
        this.siid = "";
        this.sitoken = "";
        this.siname = "";
        this.sigender = 0;
        this.siavatar = "";
        this.uname = "";
        this.email = "";
        this.phone = "";
        this.gender = 0;
        this.birthday = 0;
        this.signature = "";
        this.avatar = "";
        this.scode = "";

        setUserAccAssetsJson("[]");
        assets = null;
    }

    public boolean isSiGender() {
        // type must not be null. After clear it is "", so the si checks return false.
        return !type.isEmpty() && !type.equals("em") && sigender > 0;
    }

    public boolean isSiUname() {
        return !type.isEmpty() && !type.equals("em") && !siname.isEmpty();
    }

    public String getUname() {
        if (isSiUname()) {
            return siname;
        } else {
            return uname;
        }
    }

    public String getGender(Context context) {
        if (context == null) {
            return "";
        }

        int gender = this.gender;
        if (isSiGender()) {
            gender = sigender;
        }
        // 1 maps to male, 2 to female, and any other value to N/A.
        return context.getString(gender == 1 ? R.string.slib_male : gender == 2 ? R.string.slib_female : R.string.slib_na);
    }

    public String getBirthday() {
        if (birthday <= 0) {
            return "";
        }

        SimpleDateFormat sf = (SimpleDateFormat) DateFormat.getInstance();
        sf.applyPattern("yyyy-MM-dd");
        String birth = "";
        try {
            // The cast to long comes before multiplying by 1000, so the millisecond value cannot
            // overflow int.
            long millis= (long) SDateTime.getDayBeginEpoch(birthday) * 1000;
            birth = sf.format(millis);
        } catch (Exception e) {
            log("Exception: " + e);
        }
        return birth;
    }

    public void setBirthday(int y,int m,int d) {
        try {
            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based, so m is 0 for January. Only the date is set, and the
            // time of day stays at the current time.
            calendar.set(y, m, d);
            // The stored value is the depoch of the chosen date; getBirthday turns it back into a
            // day start with getDayBeginEpoch.
            birthday = SDateTime.getDepoch((int) (calendar.getTimeInMillis() / 1000));
        } catch (Exception e) {
            log("Exception: " + e);
        }
    }

    public boolean isSiAvatar() {
        return !type.isEmpty() && !type.equals("em") && !siavatar.isEmpty();
    }

    public String getAvatarUrl(Context context) {
        String avatar = this.avatar;
        if (isSiAvatar()) {
            avatar = siavatar;
        }
        String avatarUrl = "";
        if (avatar != null && !avatar.isEmpty()) {
            // The URL is the resource base from getResUrl followed by the avatar path.
            avatarUrl = SAppInfo.getResUrl(context, avatar);
            avatarUrl += avatar;
        }
        return avatarUrl;
    }

    public void showAvatarImage(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        String avatar = this.avatar;
        if (isSiAvatar()) {
            avatar = siavatar;
        }

        // The default image is also shown when the account is empty, even if an avatar string
        // exists.
        if (avatar == null || avatar.isEmpty() || isEmpty()) {
            log("jdoe url is null or empty or isEmpty: " + isEmpty());
            imageView.setImageResource(sDefAvatar);
        } else {
            try {
                Context context = imageView.getContext();
                // The corner radius is half of the login_avatar_size dimension in pixels.
                // CenterCrop runs first, so the cropped image is what gets rounded.
                int radius = (int) (context.getResources().getDimension(R.dimen.login_avatar_size) / 2);
                List<Transformation<Bitmap>> transformationList = new ArrayList<>();
                transformationList.add(new CenterCrop());
                transformationList.add(new RoundedCorners(radius));
                RequestOptions options = new RequestOptions().transform(new MultiTransformation<Bitmap>(transformationList))
                        .placeholder(sDefAvatar);
                String url = SAppInfo.getResUrl(context, avatar);
                url += avatar;
                Glide.with(context).load(url).apply(options)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView);
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
    }

    public boolean alreadyTriedTempVip() {
        if (!isEmpty() && assets != null) {
            return assets.alreadyTriedTempVip();
        } else {
            return false;
        }
    }

    public boolean alreadyTriedWeekVip() {
        if (!isEmpty() && assets != null) {
            return assets.alreadyTriedWeekVip();
        } else {
            return false;
        }
    }

    public boolean isVip() {
        if (!isEmpty() && assets != null) {
            return assets.isVip();
        } else {
            return false;
        }
    }

    public boolean isDonor() {
        if (!isEmpty() && assets != null) {
            return assets.isDonor();
        } else {
            return false;
        }
    }

    public boolean isTempVip() {
        if (!isEmpty() && assets != null) {
            return assets.isTempVip();
        } else {
            return false;
        }
    }

    public String getVipType() {
        if (!isEmpty() && assets != null) {
            return assets.getVipType();
        } else {
            return "";
        }
    }

    public String getVipValidityPeriodStr(Context context) {
        if (!isEmpty() && assets != null) {
            return assets.getVipValidityPeriodStr(context);
        } else {
            return "";
        }
    }

    public int vipDays() {
        if (!isEmpty() && assets != null) {
            return assets.vipDays();
        } else {
            return 0;
        }
    }

    public String vipName(Context context) {
        if (!isEmpty() && assets != null) {
            return assets.vipName(context);
        } else {
            return "";
        }
    }

    /**
     * Unlike the other queries, an empty account or missing assets here yields true.
     */
    public boolean vipNotMemberYet() {
        if (!isEmpty() && assets != null) {
            return assets.vipNotMemberYet();
        } else {
            return true;
        }
    }

    public boolean vipExpired() {
        if (!isEmpty() && assets != null) {
            return assets.vipExpired();
        } else {
            return false;
        }
    }
}
