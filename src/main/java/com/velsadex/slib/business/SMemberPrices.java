/*
 * Holds the membership and donation prices in hundredths of a currency unit, such as cents, for
 * USD and RMB. They are stored as Gson JSON through SConfigsBase together with the epoch time of
 * the save. load reads the stored JSON and falls back to the built-in defaults when nothing is
 * stored or any price is not positive. It also asks SPayController to refresh once the stored
 * timestamp is older than PRICE_AVAILABLE_TIME seconds. save and set both stamp the current epoch
 * time before storing. The getters pick the USD field when the unit is "$" and the RMB field for
 * any other unit.
 */
package com.velsadex.slib.business;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SMemberPrices {
    private static final String TAG = "SMemberPrices";
    static final boolean DEBUG = false;
    private static void log(String msg) {}

    /**
     * Epoch seconds of the last save. The defaults leave it at 0, so prices that fell back to
     * defaults always count as stale in load.
     */
    public int timestamp;
    public int usdWeekTrial = 20;       // USD 0.20
    public int usdAnnualMember = 399;   // USD 3.99
    public int rmbWeekTrial = 160;      // RMB 1.60
    public int rmbAnnualMember = 1990;  // RMB 19.90

    public int usdDonateA = 990;        // USD 9.90
    public int usdDonateB = 2000;       // USD 20.00
    public int rmbDonateA = 6660;       // RMB 66.60
    public int rmbDonateB = 15000;      // RMB 150.00

    public static String getPriceAmountString(int priceAmount) {
        return getPriceAmountString(priceAmount, false);
    }

    /**
     * Whole units come first, then tenths, then hundredths only when they are nonzero. For
     * example, 1990 becomes "19.9", 2000 becomes "20", 1605 becomes "16.05", and 20 becomes "0.2".
     */
    public static String getPriceAmountString(int priceAmount, boolean needPaymentUnit) {
        String priceString = "" + (priceAmount / 100);
        int i = priceAmount % 100;
        if (i > 0) {
            priceString += "." + (i / 10);
            i = i % 10;
            if (i > 0) {
                priceString += i;
            }
        }
        if (needPaymentUnit) {
            // The unit is prefixed, for example "$" plus "3.99".
            return SPayController.getInstance().paymentUnit() + priceString;
        } else {
            return priceString;
        }
    }

    /**
     * 28800 seconds is 8 hours.
     */
    private static final int PRICE_AVAILABLE_TIME = 28800;
    public static SMemberPrices decode(String jsonStr) {
        Gson gson = new Gson();
        return gson.fromJson(jsonStr, SMemberPrices.class);
    }

    public static String encode(SMemberPrices prices) {
        Gson gson = new Gson();
        return gson.toJson(prices);
    }

    public static SMemberPrices load(SActivityBase activity) {
        SMemberPrices prices = decode(SConfigsBase.getMemberPricesJson());
        // isEmpty is true when any one price is not positive, so a record that is partly bad is
        // replaced entirely by defaults.
        if (prices == null || prices.isEmpty()) {
            prices = new SMemberPrices();
        }

        int curEpoch = SDateTime.getEpochTime();
        // The refresh is only requested here; this call still returns the prices it already holds.
        if (prices.timestamp + PRICE_AVAILABLE_TIME < curEpoch) {
            SPayController.getInstance().updatePrices(activity);
        }

        return prices;
    }

    public static void save(String pricesJson) {
        SMemberPrices prices = SMemberPrices.decode(pricesJson);
        if (prices != null) {
            // Any timestamp inside the incoming JSON is overwritten with local time.
            prices.timestamp = SDateTime.getEpochTime();
            SConfigsBase.setMemberPricesJson(SMemberPrices.encode(prices));
        }
    }

    /**
     * The order is USD then RMB for each of annual, week trial, donation A and donation B. Arrays
     * shorter than 8 are rejected and extra entries are ignored.
     */
    public static void set(int[] prices) {
        if (prices == null || prices.length < 8) {
            log("updprices input prices wrong!");
            return;
        }

        SMemberPrices amounts = new SMemberPrices();
        amounts.usdAnnualMember = prices[0];
        amounts.rmbAnnualMember = prices[1];
        amounts.usdWeekTrial = prices[2];
        amounts.rmbWeekTrial = prices[3];
        amounts.usdDonateA = prices[4];
        amounts.rmbDonateA = prices[5];
        amounts.usdDonateB = prices[6];
        amounts.rmbDonateB = prices[7];
        amounts.timestamp = SDateTime.getEpochTime();
        SConfigsBase.setMemberPricesJson(encode(amounts));

        log("updprices all done.");
    }

    public int getAnnualMemberPriceAmount(String unit) {
        // unit must not be null, because equals is called on it.
        if (unit.equals("$")) {
            return usdAnnualMember;
        } else {
            return rmbAnnualMember;
        }
    }

    public int getDonatePriceAmount(boolean isB) {
        // Unlike the getters that take a unit, this one uses the current payment unit from
        // SPayController.
        if (SPayController.getInstance().paymentUnit().equals("$")) {
            if (isB) {
                return usdDonateB;
            } else {
                return usdDonateA;
            }
        } else {
            if (isB) {
                return rmbDonateB;
            } else {
                return rmbDonateA;
            }
        }
    }

    public int getDonationAPriceAmount(String unit) {
        if (unit.equals("$")) {
            return usdDonateA;
        } else {
            return rmbDonateA;
        }
    }

    public int getDonationBPriceAmount(String unit) {
        if (unit.equals("$")) {
            return usdDonateB;
        } else {
            return rmbDonateB;
        }
    }

    public int getMemberPriceAmount(boolean isAnnualMember) {
        if (SPayController.getInstance().paymentUnit().equals("$")) {
            if (isAnnualMember) {
                return usdAnnualMember;
            } else {
                return usdWeekTrial;
            }
        } else {
            if (isAnnualMember) {
                return rmbAnnualMember;
            } else {
                return rmbWeekTrial;
            }
        }
    }

    public int getWeekTrialPriceAmount(String unit) {
        if (unit.equals("$")) {
            return usdWeekTrial;
        } else {
            return rmbWeekTrial;
        }
    }

    /**
     * Only the eight prices are checked; timestamp is not.
     */
    public boolean isEmpty() {
        if (usdWeekTrial <= 0 || usdAnnualMember <= 0 || rmbWeekTrial <= 0
                || rmbAnnualMember <= 0 || usdDonateA <= 0 || usdDonateB <= 0
                || rmbDonateA <= 0 || rmbDonateB <= 0) {
            return true;
        } else {
            return false;
        }
    }
}
