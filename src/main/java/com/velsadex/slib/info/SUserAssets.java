/*
 * Parses a JSON array of user asset records into a list sorted by start time, then answers
 * membership questions from that list. Three types (VIP, WKVIP, DVIP) count as membership, and
 * DONOR is checked on its own. Queries about the present call getVipValidityPeriod, which joins
 * back-to-back membership records into one window around the given time. History queries such as
 * hasAsset and vipName ignore time and look at every record. The list is filled once in the
 * constructor and only read after that.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SUserAssets {
    private static final String TAG = "SUserAssets";
    private static final boolean DEBUG = false;

    private static final String ASSET_TYPE_VIP = "VIP";
    private static final String ASSET_TYPE_WK_VIP = "WKVIP";
    private static final String ASSET_TYPE_DAY_VIP = "DVIP";
    private static final String ASSET_TYPE_DONOR = "DONOR";

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    /**
     * One asset record as Gson builds it; the field names match the JSON keys, and begin_at and
     * end_at are compared against values from SDateTime.getEpochTime().
     */
    public static class Asset {
        String type;
        String unit;
        int    value;
        int    begin_at;
        int    end_at;

        private Asset() {}
    }

    public static class SComparator implements Comparator<Asset>
    {
        private SComparator() {}

        /**
         * Orders by begin_at ascending and breaks ties by end_at ascending; null entries sort
         * before all others. The merging in getVipValidityPeriod and the first/latest lookups rely
         * on this order.
         */
        @Override
        public int compare(Asset o1, Asset o2) {
            if (o1 == null && o2 == null)
                return 0;
            else if (o1 == null)
                return -1;
            else if (o2 == null)
                return 1;
            else  if (o1.begin_at == o2.begin_at)
                return Integer.compare(o1.end_at, o2.end_at);
            else if (o1.begin_at < o2.begin_at)
                return -1;
            else
                return 1;
        }
    }

    /**
     * Result of getVipValidityPeriod: the joined membership window and the highest-ranked type in
     * it, or an empty type with begin and end of 0 when no window covers the queried time.
     */
    public static class ValidityPeriod {
        String type;
        int    begin;
        int    end;

        private ValidityPeriod() {}
    }

    private final List<Asset> mAssets = new ArrayList<>();

    public SUserAssets(String assetJson) {
        log("assetJson: " + assetJson);
        Gson gson = new Gson();
        try {
            mAssets.clear();
            // A parse error jumps to the catch while the list is still empty from the clear above;
            // a null result, as Gson gives for null input, also leaves it empty.
            Asset[] assets = gson.fromJson(assetJson, Asset[].class);
            if (assets == null)
                return;
            mAssets.addAll(Arrays.asList(assets));
            log("misqinqin mAssets " + mAssets.size());
            if (mAssets.size() > 0)
                log("misqinqin mAssets[0] " + mAssets.get(0).type);
            // Sorting here lets every other method treat list order as time order.
            Collections.sort(mAssets, new SComparator());
        } catch (Exception e) {
            log("Exception: " + e);
        }
    }

    /**
     * Returns the earliest-starting asset of the given type whose inclusive begin_at..end_at range
     * contains depoch; a null or empty type or a non-positive depoch gives null.
     */
    private Asset getAsset(String type, int depoch) {
        if (type == null || type.isEmpty() || depoch <= 0)
            return null;
        for (Asset asset : mAssets) {
            if (asset.type.equals(type) && depoch >= asset.begin_at && depoch <= asset.end_at)
                return asset;
        }
        return null;
    }
    /**
     * Earliest-starting membership record of any of the three member types, or null; vipDays
     * counts from its begin_at.
     */
    private Asset getFirstMemberAsset() {
        for (int i = 0; i < mAssets.size(); i++) {
            Asset asset = mAssets.get(i);
            if (asset.type.equals(ASSET_TYPE_VIP) || asset.type.equals(ASSET_TYPE_WK_VIP) || asset.type.equals(ASSET_TYPE_DAY_VIP)) {
                return asset;
            }
        }
        return null;
    }
    /**
     * Scans from the end, so it returns the membership record with the latest begin_at (latest
     * end_at on ties), or null if the user never had one.
     */
    private Asset getLatestMemberAsset() {
        for (int i = mAssets.size() - 1; i >= 0; i--) {
            Asset asset = mAssets.get(i);
            if (asset.type.equals(ASSET_TYPE_VIP) || asset.type.equals(ASSET_TYPE_WK_VIP) || asset.type.equals(ASSET_TYPE_DAY_VIP)) {
                return asset;
            }
        }
        return null;
    }
    /**
     * True if any record of this type exists, whatever its time range, so expired trials still
     * count.
     */
    private boolean hasAsset(String type) {
        if (type == null || type.isEmpty())
            return false;
        for (Asset asset : mAssets) {
            if (asset.type.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public boolean alreadyTriedTempVip() {
        return hasAsset(ASSET_TYPE_DAY_VIP);
    }
    public boolean alreadyTriedWeekVip() {
        return hasAsset(ASSET_TYPE_WK_VIP);
    }
    /**
     * Maps the window covering now to "vip" for VIP or WKVIP, "temp" for DVIP, and an empty string
     * otherwise.
     */
    public String getVipType() {
        ValidityPeriod vp = getVipValidityPeriod(SDateTime.getEpochTime());
        if (vp != null && vp.type != null) {
            if (vp.type.equals(ASSET_TYPE_VIP) || vp.type.equals(ASSET_TYPE_WK_VIP))
                return "vip";
            if (vp.type.equals(ASSET_TYPE_DAY_VIP))
                return "temp";
        }
        return "";
    }
    /**
     * Walks the membership records in sorted order. The window grows while each record starts no
     * later than one unit after the current end. At a gap, it stops if depoch already lies in the
     * current window; otherwise it starts a new window. The type is ranked VIP over WKVIP over
     * DVIP. Example: DVIP 100-200, WKVIP 201-300, VIP 500-600 with depoch 250. The first record
     * sets 100-200 DVIP, and the second extends it to 100-300 WKVIP. The third follows a gap while
     * 250 lies inside 100-300, so the result is WKVIP 100-300.
     */
    public ValidityPeriod getVipValidityPeriod(int depoch) {
        ValidityPeriod vp = new ValidityPeriod();
        vp.type = "";
        vp.begin = 0;
        vp.end = 0;
        for (int i = 0; i < mAssets.size(); i++) {
            Asset asset = mAssets.get(i);
            if (asset.type.equals(ASSET_TYPE_VIP) || asset.type.equals(ASSET_TYPE_WK_VIP) || asset.type.equals(ASSET_TYPE_DAY_VIP)) {
                // A vp.begin of 0 marks the first membership record; a begin_at equal to vp.end +
                // 1 counts as contiguous, not as a gap.
                if (vp.begin == 0 || asset.begin_at > vp.end + 1) {
                    if (depoch >= vp.begin && depoch <= vp.end)
                        break;
                    else {
                        vp.begin = asset.begin_at;
                    }
                }
                vp.end = asset.end_at;
                if (vp.type.isEmpty())
                    vp.type = asset.type;
                else if (asset.type.equals(ASSET_TYPE_VIP))
                    vp.type = ASSET_TYPE_VIP;
                else if (asset.type.equals(ASSET_TYPE_WK_VIP) && !vp.type.equals(ASSET_TYPE_VIP))
                    vp.type = ASSET_TYPE_WK_VIP;
            }
        }
        // A depoch outside the last window built gives the empty result; this includes a time
        // before the first record or after the last.
        if (depoch < vp.begin || depoch > vp.end) {
            vp.type = "";
            vp.begin = 0;
            vp.end = 0;
        }
        return vp;
    }
    /**
     * Formats the window covering now as begin ~ end, using the localized date pattern or a fixed
     * fallback when context is null; gives an empty string when no window covers now.
     */
    public String getVipValidityPeriodStr(Context context) {
        int epoch = SDateTime.getEpochTime();
        ValidityPeriod vp = getVipValidityPeriod(epoch);
        if (vp != null && vp.begin > 0 && vp.end > 0) {
            String pattern;
            if (context == null)
                pattern = "yyyy-M-d";
            else
                pattern = context.getString(R.string.slib_yyyymmmd_format);
            if (epoch <= vp.end) {
                return SDateTime.getDateStringWithPattern(vp.begin, pattern) + " ~ "+ SDateTime.getDateStringWithPattern(vp.end, pattern);
            } else {
                if (context == null)
                    return "";
                else
                    return context.getString(R.string.slib_amb_member_expired_note).replace("X", SDateTime.getDateStringWithPattern(vp.end, pattern));
            }
        }
        return "";
    }
    public boolean isDonor() {
        return hasAsset(ASSET_TYPE_DONOR);
    }
    public boolean isTempVip() {
        ValidityPeriod vp = getVipValidityPeriod(SDateTime.getEpochTime());
        return vp != null && vp.type.equals(ASSET_TYPE_DAY_VIP);
    }
    public boolean isVip() {
        ValidityPeriod vp = getVipValidityPeriod(SDateTime.getEpochTime());
        return vp != null && (vp.type.equals(ASSET_TYPE_VIP) || vp.type.equals(ASSET_TYPE_WK_VIP));
    }
    /**
     * Counts calendar days, inclusive, from the first membership ever begun, using
     * SDateTime.getDepoch day numbers. A first record beginning on day 100 with today on day 104
     * gives 5; with no membership record the result is 0.
     */
    public int vipDays() {
        int depoch = SDateTime.getDepoch(SDateTime.getEpochTime());
        Asset asset = getFirstMemberAsset();
        if (asset != null) {
            return (depoch - SDateTime.getDepoch(asset.begin_at)) + 1;
        } else
            return 0;
    }
    /**
     * Checks only the latest-starting membership record: not expired while now is at or before its
     * end_at; with no membership records it reports expired.
     */
    public boolean vipExpired() {
        int epoch = SDateTime.getEpochTime();
        Asset asset = getLatestMemberAsset();
        if (asset != null && epoch <= asset.end_at)
            return false;
        else
            return true;
    }
    /**
     * Picks a name from any membership ever held, ranked VIP, then WKVIP, then DVIP, whether or
     * not it is still valid.
     */
    public String vipName(Context context) {
        if (context == null)
            return "";
        if (hasAsset(ASSET_TYPE_VIP)) {
            return context.getString(R.string.slib_pay_annual_member);
        } else if (hasAsset(ASSET_TYPE_WK_VIP)) {
            return context.getString(R.string.slib_pay_week_trial_member);
        } else if (hasAsset(ASSET_TYPE_DAY_VIP)) {
            return context.getString(R.string.slib_pay_temp_member);
        } else
            return "";
    }
    public boolean vipNotMemberYet() {
        Asset asset = getLatestMemberAsset();
        return asset == null;
    }
}
