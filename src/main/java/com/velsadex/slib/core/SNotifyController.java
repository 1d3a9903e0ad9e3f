/*
 * Schedules and posts reminder notifications from a list of items stored as JSON through
 * SConfigsBase. check loads the configs, then lazily loads the list into the singleton. It asks
 * checkWithType about each item whose clock window contains the current clock, then either posts
 * it with sendNotify, drops it, or leaves it alone. The list is written back only when something
 * changed. save and del edit the in-memory list and persist it at once through saveList. The
 * mIsChecking flag makes a check call that arrives while another is running return without doing
 * anything.
 */
package com.velsadex.slib.core;

import android.content.Context;

import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
public class SNotifyController {
    public static final int VER = 1;

    /**
     * Selects the scheduling rule in checkWithType; any value not listed here falls into the
     * TYPE_ONCE branch there.
     */
    public static final int TYPE_ONCE              = 0;
    public static final int TYPE_REPEAT_DAYS       = 1;
    public static final int TYPE_REPEAT_WEEKS      = 2;
    public static final int TYPE_REPEAT_MONTHS     = 3;
    public static final int TYPE_REPEAT_YEARS      = 4;
    
    /**
     * Negative ids are reserved for these built-in members, and isEmpty ignores any item whose id
     * is negative.
     */
    public static final int ID_MEMBER_LAST_DAY     = -1;
    public static final int ID_MEMBER_LEFT_1       = -2;
    public static final int ID_MEMBER_LEFT_3       = -3;
    public static final int ID_MEMBER_LEFT_7       = -4;
    public static final int ID_MEMBER_LEFT_30      = -5;
    
    private static SNotifyController sInstance;
    private List<Item> mNotifyList = null;
    /**
     * Set at the start of check and cleared at its end, so a nested or concurrent check returns
     * early.
     */
    private boolean mIsChecking = false;
    private static final String TAG = SNotifyController.class.getSimpleName();
    static final boolean DEBUG = false && Env.DEBUG;

    /**
     * Gson serializes these public fields by name, so renaming a field stops stored lists from
     * restoring that value.
     */
    public static class Item {
        public int id;
        public int type;
        // interval for (repeat days / months / years), weekday flags for (repeat weeks)
        public int v;
        // dep for start
        public int d;
        // dep for end (null for none)
        public int e;
        // timestamp for last send
        public long last;
        // clock range in which the item may be sent
        public int c0;
        /**
         * Inclusive upper bound: check skips the item only when the clock is below c0 or above c1.
         */
        public int c1;
        public String title;
        public String cont;
        /**
         * Replaces each "XX" in the content text when the notification is built.
         */
        public String param = null;
        // -1 means default sound, a valid index means that tone is played
        public int tone = -1;

        /**
         * Leaves last untouched, so replacing an item through save keeps its last-sent time and it
         * is not sent twice on the same day.
         */
        public void copy(Item other) {
            id = other.id;
            type = other.type;
            v = other.v;
            d = other.d;
            e = other.e;
            c0 = other.c0;
            c1 = other.c1;
            title = other.title;
            cont = other.cont;
            param = other.param;
            tone = other.tone;
        }
    }

    /**
     * Optional hooks for icons and default texts; a string id of 0 keeps the item's own text.
     */
    public interface ResLoader {
        int getSmallIconId();
        int getLargeIconId();
        int getDefaultTitleStrId();
        int getDefaultContentStrId(String identifier);
    }
    private static ResLoader sResLoader = null;

    private SNotifyController() {
    }

    public static void check(Context context, Class<?> finalClass) {
        if (context == null) {
            return;
        } else if (getInstance().isChecking()) {
            log("[!] check: already checking, skip!");
            return;
        }
        getInstance().setIsChecking(true);

        // Configs must be loaded first, because load reads the list JSON and sendNotify reads the
        // notification settings from them.
        SConfigsBase.load(context);

        getInstance().load();

        // The same instant gives the day number, the clock value and the stored last-sent time, so
        // all three agree.
        long now = STimestamp.getCurEpoch();
        final int todayDep = STimestamp.getDepoch(now);
        int c = STimestamp.getClock(now);
        log(" ======today " + todayDep + "=====");
        List<Item> list = getInstance().mNotifyList;
        if (list != null) {
            log(" check notify list: " + list.size());
            boolean needSave = false;
            Iterator<Item> iterator = list.iterator();
            while (iterator.hasNext()) {
                Item item = iterator.next();
                // Items outside their window are left as they are, and even expired ones are only
                // removed during a check that falls inside the window.
                if (c < item.c0 || c > item.c1) {
                    continue;
                }
                // 1 means send now, 2 means remove; 0 (not due) and 3 (already sent today) both
                // leave the item in place.
                int result = checkWithType(item, todayDep);
                log(" chk " + item.id + ": (" + item.d + ") " + result + " last " + item.last);
                if (result == 1) {
                    sendNotify(context, item, finalClass);
                    item.last = now;
                    needSave = true;
                } else if (result == 2) {
                    log("remove at check <-- ");
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the list is being walked.
                    iterator.remove();
                    needSave = true;
                }
            }
            if (needSave) {
                log(" check saveList.");
                getInstance().saveList();
            }
        } else {
            log(" check notify list is null.");
        }

        getInstance().setIsChecking(false);
    }

    /**
     * Returns without posting anything when notifications are switched off in the configs.
     */
    private static void sendNotify(Context context, Item item, Class<?> finalClass) {
        if (context == null || item == null) {
            return;
        }
        if (!SConfigsBase.isNotificationOn()) {
            return;
        }
        int smallIconId, largeIconId;
        if (sResLoader != null) {
            smallIconId = sResLoader.getSmallIconId();
            largeIconId = sResLoader.getLargeIconId();
        } else {
            // Without a ResLoader, the library's own icon serves as both the small and the large
            // icon.
            smallIconId = largeIconId = R.drawable.ic_notification;
        }
        boolean useSound = true;
        boolean useVibrate = true;
        // Any other setting keeps both sound and vibration on.
        switch (SConfigsBase.getNotifyWays()) {
            case SConfigsBase.NOTIFY_SOUND:
                useSound = true;
                useVibrate = false;
                break;
            case SConfigsBase.NOTIFY_VIB:
                useSound = false;
                useVibrate = true;
                break;
            case SConfigsBase.NOTIFY_SILENCE:
                useSound = false;
                useVibrate = false;
                break;
        }
        int tone = -1;
        // An item tone inside the accepted range turns off the notification's own sound and plays
        // that tone through SNotifySounds, stopping any tone already playing first.
        if (useSound && item.tone >= 0 && item.tone < (SConfigsBase.getToneIdArray().length - 1)) {
            useSound = false;
            tone = item.tone;
        }
        if (tone >= 0) {
            SNotifySounds.getInstance().stop();
            SNotifySounds.getInstance().play(SConfigsBase.getToneId(tone));
        }
        SNotification notification = new SNotification(context, smallIconId, largeIconId, useSound, useVibrate);
        String title;
        String text;
        if (item.title != null) {
            title = item.title;
        } else {
            title = "";
        }
        // An empty or null title is replaced by the default title string when the loader gives a
        // non-zero id.
        if (sResLoader != null && title != null && title.isEmpty()) {
            int strId = sResLoader.getDefaultTitleStrId();
            if (strId != 0)
                //noinspection ConstantConditions
                title = context.getString(strId);
        }
        if (item.cont != null) {
            text = item.cont;
        } else {
            text = "";
        }
        // Content of zero or one character is handed to the loader as an identifier, so an item
        // with cont "a" can pick a default text resource.
        if (sResLoader != null && text != null && text.length() <= 1) {
            int strId = sResLoader.getDefaultContentStrId(text);
            if (strId != 0)
                //noinspection ConstantConditions
                text = context.getString(strId);
        }
        // For example, "XX days left" with param "3" becomes "3 days left".
        if (item.param != null)
            //noinspection ConstantConditions
            text = text.replace("XX", item.param);
        notification.send(title, text, finalClass);
    }

    public static void setResLoader(ResLoader resLoader) {
        sResLoader = resLoader;
    }

    /**
     * Returns 0 for not due, 1 to send, 2 to remove, or 3 when the item was already sent today or
     * later.
     */
    private static int checkWithType(Item item, int todayDep) {
        if (item == null) {
            return 0;
        } else if (todayDep < item.d) {
            return 0;
        }
        // Past a set end day, the item is expired and is removed.
        if (!STimestamp.isDepNull(item.e) && todayDep > item.e) {
            return 2;
        }
        int lastDep = STimestamp.depNull();
        if (!STimestamp.ISNULL(item.last)) {
            lastDep = STimestamp.getDepoch(item.last);
        }
        // A once item whose last send falls after today (for example, after the clock was moved
        // back) is removed.
        if (todayDep < lastDep && item.type == TYPE_ONCE) {
            return 2;
        }
        // Sent today already, so repeated check calls on the same day do not post again.
        if (todayDep <= lastDep) {
            return 3;
        }
        // Keeps the modulo below from dividing by zero; the corrected value is stored the next
        // time saveList runs.
        if (item.v <= 0) {
            item.v = 1;
        }
        switch (item.type) {
            case TYPE_ONCE:
            default:
                // A once item that reaches here after its start day was never sent, so it is
                // dropped.
                if (todayDep == item.d) {
                    return 1;
                } else {
                    return 2;
                }
            case TYPE_REPEAT_DAYS: {
                // With d=100 and v=3, days 100, 103 and 106 fire: (106-100)%3 == 0.
                if ((todayDep - item.d) % item.v == 0) {
                    return 1;
                }
            }   break;
            case TYPE_REPEAT_WEEKS: {
                // v holds weekday flags here; if all flags are set, the item fires every day
                // without looking up the weekday.
                if (STimestamp.isAllWeekdayFlag(item.v)) {
                    return 1;
                } else {
                    int weekday = STimestamp.getDepochWeekday(todayDep);
                    if (STimestamp.chkWeekdayFlag(item.v, weekday)) {
                        return 1;
                    }
                }
            }   break;
            case TYPE_REPEAT_MONTHS: {
                int steps = STimestamp.checkSameDayOfMonth(item.d, todayDep, true);
                // A non-negative step count marks a matching day; with v=3, only steps 0, 3, 6 and
                // so on fire.
                if (steps >= 0 && (item.v <= 1 || steps % item.v == 0)) {
                    return 1;
                }
            }   break;
            case TYPE_REPEAT_YEARS: {
                int years = STimestamp.checkSameDateOfYear(item.d, todayDep);
                // Same rule as months, counted in years; v of 1 or less fires every matching year.
                if (years >= 0 && (item.v <= 1 || years % item.v == 0)) {
                    return 1;
                }
            }   break;
        }

        return 0;
    }

    public static SNotifyController getInstance() {
        if (sInstance == null) {
            sInstance = new SNotifyController();
        }
        return sInstance;
    }

    private void setIsChecking(boolean isChecking) {
        mIsChecking = isChecking;
    }

    public boolean isChecking() {
        return mIsChecking;
    }

    /**
     * Parses only while the list is null, so stored JSON changed elsewhere is not reread; on a
     * parse exception the list stays null.
     */
    public void load() {
        if (mNotifyList == null) {
            String json = SConfigsBase.getNotifyListJson();
            Gson gson = new Gson();
            Item[] array = null;
            try {
                array = gson.fromJson(json, Item[].class);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
                return;
            }
            // Copied into an ArrayList because Arrays.asList is fixed-size, while check and del
            // remove items.
            mNotifyList = new ArrayList<>(Arrays.asList(array));
        }
    }

    /**
     * True when there is no list, or every item has a negative built-in id.
     */
    public boolean isEmpty() {
        boolean empty = true;
        if (mNotifyList != null && !mNotifyList.isEmpty()) {
            for (Item item : mNotifyList) {
                if (item.id < 0) {
                    continue;
                }
                empty = false;
                break;
            }
        }
        return empty;
    }

    /**
     * An item with an existing id overwrites that entry's fields through copy; otherwise it is
     * appended. Either way, the whole list is persisted.
     */
    public void save(Item item) {
        if (item == null) {
            return;
        }
        if (mNotifyList != null) {
            boolean found = false;
            for (Item exist : mNotifyList) {
                if (exist.id == item.id) {
                    exist.copy(item);
                    found = true;
                    break;
                }
            }
            if (!found) {
                mNotifyList.add(item);
            }
        } else {
            mNotifyList = new ArrayList<>();
            mNotifyList.add(item);
        }
        saveList();
    }

    /**
     * Writes the entire list over the stored JSON; an empty list is stored as "[]".
     */
    private void saveList() {
        List<Item> list = mNotifyList;
        if (list == null) {
            return;
        }
        if (!list.isEmpty()) {
            log(" saveList： " + list.get(0).last);
        }
        Item[] array;
        try {
            //noinspection RedundantArrayCreation
            array = list.toArray(new Item[0]);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return;
        }
        Gson gson = new Gson();
        String json = gson.toJson(array);
        SConfigsBase.setNotifyListJson(json);
    }

    /**
     * Removes only the first item with a matching id, and saves only when one is found.
     */
    public void del(int id) {
        if (mNotifyList != null) {
            Iterator<Item> iterator = mNotifyList.iterator();
            while (iterator.hasNext()) {
                Item exist = iterator.next();
                if (exist != null) {
                    if (exist.id == id) {
                        log("remove at del <-- ");
                        iterator.remove();
                        saveList();
                        break;
                    }
                }
            }
        }
    }

    private static void log(String msg) {
        if (DEBUG)
            Env.log(TAG, msg);
    }
}
