/*
 * Decides, each time it is asked, whether badge dots ("red dots") should show for registered
 * features and menu items, and pushes the result to either a callback or an SRedDotTextView in the
 * host activity. Registrations live in a SparseArray keyed by code. Menu items use the low eight
 * bits (1 to 255), and feature codes use only the bits above. A menu registration stores feature
 * bits in its flags. update, called from onResume, walks every entry and compares the stored FAQ
 * and auth-work check timestamps from SConfigsBase against fixed renew thresholds. A dot shows
 * while the last check is at or before its threshold.
 */
package com.velsadex.slib.platform;

import android.util.Log;
import android.util.SparseArray;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SRedDotTextView;

public class SRedDotManager {
    private final static String TAG = "SRedDotManager";
    private final static boolean DEBUG = false;

    private static final int FAQ_RENEW_EPOCH = 1591574400;
    private static final int AUTH_WORK_RENEW_EPOCH = 1638342000;

    public static final int RED_DOT_MENU_START = 0x1;
    public static final int RED_DOT_CODE_FAQ = 0x00010000;
    public static final int RED_DOT_CODE_AUTH_WORK = 0x00020000;
    public static final int RED_DOT_MENU_TAB = 200;

    public static final int RED_DOT_MENU_1 = 1;
    public static final int RED_DOT_MENU_2 = RED_DOT_MENU_1 + 1;

    /**
     * Separates the two key spaces: menu items keep only these bits, and feature codes have them
     * cleared.
     */
    private static final int RED_DOT_MENU_MASK = 0xFF;

    private final SActivityBase mHost;
    /**
     * One entry per key: registering a key again replaces its earlier Info.
     */
    private final SparseArray<Info> mRegList = new SparseArray<>();

    public interface EventHandler {
        void onUpdate(boolean need);
    }

    public SRedDotManager(SActivityBase host) {
        mHost = host;
    }

    private boolean needAuthWorkRdShown() {
        long authCt = SConfigsBase.getAuthWorkCheckTimestamp();
        return (authCt <= AUTH_WORK_RENEW_EPOCH);
    }

    private boolean needFaqRdShown() {
        long faqCT = SConfigsBase.getFaqCheckTimestamp();
        return (faqCT <= FAQ_RENEW_EPOCH);
    }

    private void onAuthWorkResume(Info info) {
        setRedDot(info, needAuthWorkRdShown());
    }

    private void onFaqResume(Info info) {
        setRedDot(info, needFaqRdShown());
    }

    private void onMenusResume(Info info) {
        // A menu item combines several features. With flags = RED_DOT_CODE_FAQ |
        // RED_DOT_CODE_AUTH_WORK (0x00030000), the dot shows if either feature still needs
        // attention.
        boolean needFaq = ((info.flags & RED_DOT_CODE_FAQ) == RED_DOT_CODE_FAQ) && needFaqRdShown();
        if (needFaq)
            log("option 1");
        boolean needAuthWorkFromDataSource = ((info.flags & RED_DOT_CODE_AUTH_WORK) == RED_DOT_CODE_AUTH_WORK) && needAuthWorkRdShown();
        if (needAuthWorkFromDataSource)
            log("option 2");
        setRedDot(info, needFaq || needAuthWorkFromDataSource);
    }

    private void setRedDot(Info info, boolean need) {
        if (info == null)
            return;
        log("setRedDot");
        // A callback wins over a view id; the view path runs only with a host, a non-zero id and a
        // view that exists in the layout.
        if (info.handler != null) {
            log("info.handler");
            info.handler.onUpdate(need);
        } else if (mHost != null && info.resId != 0 && mHost.findViewById(info.resId) != null) {
            log("v instanceof SRedDotTextView");
            ((SRedDotTextView) mHost.findViewById(info.resId)).setRedDot(need);
        }
    }

    public void onResume() {
        log("onResume IN");
        update();
    }

    public void register(int code, EventHandler eventHandler) {
        // Menu bits are dropped first, so 0x000100FF registers as 0x00010000, and a code made only
        // of menu bits becomes 0 and is ignored.
        code &= ~RED_DOT_MENU_MASK;
        if (code == 0 || eventHandler == null)
            return;
        register(code, 0, 0, eventHandler);
    }

    public void registerMenu(int menuItem, int code, int view_id) {
        // Only the low byte is kept, so 0x101 becomes menu item 1. The feature code is stored as
        // flags and the menu item is the key.
        menuItem &= RED_DOT_MENU_MASK;
        code &= ~RED_DOT_MENU_MASK;
        if (menuItem == 0 || code == 0)
            return;
        register(menuItem, code, view_id, null);
    }

    public void update() {
        log("update");
        for (int i = 0; i < mRegList.size(); i++) {
            int key = mRegList.keyAt(i);
            Info info = mRegList.valueAt(i);

            log("onResume check ==>> " + key);
            // Keys equal to one feature code, or in the menu range 1 to 255, are evaluated. Any
            // other stored key, such as two feature bits registered together through register(),
            // gets no update.
            switch (key) {
                case RED_DOT_CODE_FAQ:
                    onFaqResume(info);
                    break;
                case RED_DOT_CODE_AUTH_WORK:
                    onAuthWorkResume(info);
                    break;
                default:
                    if (key >= RED_DOT_MENU_START && key <= RED_DOT_MENU_MASK) {
                        log("RED_DOT_CODE_MENUs");
                        onMenusResume(info);
                    }
                    break;
            }
        }
    }

    public void register(int code, int view_id) {
        // A view-based registration needs a non-zero view id, because setRedDot uses it to find an
        // SRedDotTextView in the host.
        code &= ~RED_DOT_MENU_MASK;
        if (code == 0 || view_id == 0)
            return;
        register(code, 0, view_id, null);
    }

    public void registerMenu(int menuItem, int code, EventHandler eventHandler) {
        menuItem &= RED_DOT_MENU_MASK;
        code &= ~RED_DOT_MENU_MASK;
        if (menuItem == 0 || code == 0)
            return;
        register(menuItem, code, 0, eventHandler);
    }

    private void register(int code, int flags, int view_id, EventHandler eventHandler) {
        Info info = new Info();
        info.flags = flags;
        info.resId = view_id;
        info.handler = eventHandler;
        mRegList.put(code, info);
    }

    private static void log(String msg) {
        if (!DEBUG)
            return;
        Log.i(TAG, msg);
    }

    /**
     * The private constructor means entries are created only by register; handler and resId are
     * alternatives, and flags is used only for menu keys.
     */
    public static class Info {
        int flags;
        int resId;
        EventHandler handler;

        private Info() {
        }
    }
}
