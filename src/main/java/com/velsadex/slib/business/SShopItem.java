/*
 * Holds one purchasable item, identified by id and SKU, with its price data, and builds display
 * strings for it. The price is an integer amount in hundredths that getPriceAmountString formats.
 * When the item is flagged to read its price from the platform and a priceString has been filled
 * in, that string is used instead. The name, label and description getters fill empty fields from
 * string resources chosen by SKU, so calling them changes the item. getMainSalesString puts these
 * values into a resource template, and makePayment wraps the item in a new SPayment.
 */
package com.velsadex.slib.business;

import android.content.Context;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;

import java.util.Locale;

public class SShopItem {

    public static final String SKU_WEEK_MEMBER = "WEEKMEMBER";
    public static final String SKU_MONTHLY_MEMBER = "MONTHLYMEMBER";
    public static final String SKU_ANNUAL_MEMBER = "ANNUALMEMBER";
    public static final String SKU_DONATION_A = "DONATIONA";
    public static final String SKU_DONATION_B = "DONATIONB";

    private static final String TAG = "SShopItem";
    static final boolean DEBUG = false;

    static private void log(String msg) {
    }

    public int id;
    public String sku;
    public String desc;     /*the middle description of the item*/
    public String label;    /*the end notes of the item, such as '/month'*/
    public String name;
    public long priceAmount;
    public String priceUnit;
    /*the value or gift rate the current item, example the annual member has 20% gift, at this case,
    * set the priceRate to 80, the rate is currency spec*/
    public int priceRate = 100;
    /*used to indicate the price amount and price unit should be read from the platform*/
    public boolean needReadPlatformPrice;
    /*use to filled the price string if the item is configured to read price from the platform*/
    public String priceString = "";

    /**
     * Strings become empty rather than null and priceRate returns to its 100 default, so isEmpty
     * reports true afterwards.
     */
    public void clear() {
        id = 0;
        sku = "";
        name = "";
        desc = "";
        label = "";
        priceAmount = 0;
        priceUnit = "";
        priceRate = 100;
        needReadPlatformPrice = false;
        priceString = "";
    }

    /**
     * Field-by-field copy of the references; a null source leaves this item unchanged.
     */
    public void copy(SShopItem item) {
        if (item == null) return;
        id = item.id;
        sku = item.sku;
        name = item.name;
        desc = item.desc;
        label = item.label;
        priceAmount = item.priceAmount;
        priceUnit = item.priceUnit;
        priceRate = item.priceRate;
        needReadPlatformPrice = item.needReadPlatformPrice;
        priceString = item.priceString;
    }

    public SPayment makePayment() {
        final SPayment payment = new SPayment();
        payment.setShopItem(this);
        return payment;
    }

    /**
     * An item needs both a positive id and a non-empty SKU, so id 3 with sku "" still counts as
     * empty.
     */
    public boolean isEmpty() {
        return id <= 0 || sku == null || sku.isEmpty();
    }

    /**
     * The platform string applies only when the flag is set and a non-empty string has been
     * stored; otherwise priceAmount is formatted.
     */
    public boolean isUsePriceString() {
        return needReadPlatformPrice && priceString != null && !priceString.isEmpty();
    }

    /**
     * Only rates strictly between 0 and 100 produce text. For a "zh" language the paid share is
     * shown, with multiples of ten shortened: 80 gives "8" and 85 stays "85". Other languages show
     * the discount instead, so 80 gives "20".
     */
    public String getRateString() {
        if (priceRate > 0 && priceRate < 100) {
            final int val;
            if (SAppInfo.getLang().startsWith("zh")) {
                val = (priceRate % 10 == 0) ? (priceRate / 10) : priceRate;
            } else {
                val = (100 - priceRate);
            }
            return "" + val;
        } else return "";
    }

    /**
     * priceAmount is in hundredths. 1990 formats as "19.90" and is trimmed to "19.9", and 2000
     * formats as "20.00" and drops the last three characters to give "20". The trim counts
     * characters, so it works whatever decimal separator the default locale uses.
     */
    public static String getPriceAmountString(long priceAmount, boolean withUnit) {
        double val = priceAmount / 100.0;
        String ret = String.format(Locale.getDefault(), "%.2f", val);
        if (ret.endsWith("00")) {
            int len = ret.length();
            if (len > 3) ret = ret.substring(0, len - 3);
        } else if (ret.endsWith("0")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        // The currency unit comes from the SPayController singleton and goes before the number.
        return withUnit ? SPayController.getInstance().paymentUnit() + ret : ret;
    }

    /**
     * The platform string is returned as stored, so withUnit has no effect in that case.
     */
    public String getPriceAmountString(boolean withUnit) {
        if (isUsePriceString()) {
            return priceString;
        }
        return getPriceAmountString(priceAmount, withUnit);
    }

    /**
     * An empty name is replaced by the resource for the SKU and kept on the item. An unknown SKU
     * stores "", so the lookup runs again on the next call. A null context or SKU returns ""
     * without storing anything.
     */
    public String getNameString(Context context) {
        if (name == null || name.isEmpty()) {
            if (context == null || sku == null) return "";
            switch (sku) {
                case SKU_WEEK_MEMBER:
                    name = context.getString(R.string.slib_pay_week_trial_member);
                    break;

                case SKU_MONTHLY_MEMBER:
                    name = context.getString(R.string.slib_pay_monthly_member);
                    break;

                case SKU_ANNUAL_MEMBER:
                    name = context.getString(R.string.slib_pay_annual_member);
                    break;

                default:
                    name = "";
                    break;
            }
        }
        return name;
    }

    /**
     * Fills and keeps the period suffix the same way getNameString fills the name.
     */
    public String getLabelString(Context context) {
        if (label == null || label.isEmpty()) {
            if (context == null || sku == null) return "";
            switch (sku) {
                case SKU_WEEK_MEMBER:
                    label = context.getString(R.string.slib_week);
                    break;

                case SKU_MONTHLY_MEMBER:
                    label = context.getString(R.string.slib_month);
                    break;

                case SKU_ANNUAL_MEMBER:
                    label = context.getString(R.string.slib_year);
                    break;

                default:
                    label = "";
                    break;
            }
        }
        return label;
    }

    /**
     * Fills and keeps the description the same way getNameString fills the name.
     */
    public String getDescString(Context context) {
        if (desc == null || desc.isEmpty()) {
            if (context == null || sku == null) return "";
            switch (sku) {
                case SKU_WEEK_MEMBER:
                    desc = context.getString(R.string.slib_pay_week_trial_member);
                    break;

                case SKU_MONTHLY_MEMBER:
                    desc = context.getString(R.string.slib_pay_monthly_member_desc);
                    break;

                case SKU_ANNUAL_MEMBER:
                    desc = context.getString(R.string.slib_pay_annual_member_desc);
                    break;

                default:
                    desc = "";
                    break;
            }
        }
        return desc;
    }

    public String getMainSalesString(Context context) {
        if (context == null) return "";
        final String ret;
        String save;
        // A null or week SKU takes the week template and clears the item's own desc field. Any
        // other SKU fills desc and shows the discount from getRateString.
        if (sku == null || sku.equals(SShopItem.SKU_WEEK_MEMBER)) {
            ret = context.getString(R.string.slib_ad_dlg_week_member);
            desc = "";
            save = "";
        } else {
            ret = context.getString(R.string.slib_ad_dlg_vip_member);
            desc = getDescString(context);
            save = getRateString();
        }
        // Placeholders in the template: VV is the description, XX the price with its unit, and RR
        // the rate.
        return ret.replace("VV", desc)
                .replace("XX", getPriceAmountString(true))
                .replace("RR", save);
    }
}
