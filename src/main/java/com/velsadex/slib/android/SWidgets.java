/*
 * Builds the intents that link home-screen widgets to the app, for one or more widget providers
 * chosen by an integer index. The static configure object supplies the provider classes, callbacks
 * and main activity that every helper reads. Index 0 uses the standard provider and the main
 * callback, and indices 1 to n use the extProviders and extCallbacks entries. Click and update
 * intents are broadcast to the provider class. A home click instead starts the main activity with
 * a random action tag, which homeEnterCheck compares with the last stored tag so that each click
 * is handled once.
 */
package com.velsadex.slib.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.SPromptWindow;

import java.util.List;

public class SWidgets {
    private static final String TAG = SWidgets.class.getSimpleName();
    private static final boolean DEBUG = false;

    public final static String ACTION_OPEN_HOME = "slib.action.ACTION_OPEN_HOME";
    public final static String ACTION_UPDATE = "slib.action.APPWIDGET_UPDATE";
    public final static String ACTION_CLICK = "slib.action.APPWIDGET_CLICK";
    public final static String ACTION_NEW_WIDGET = "slib.action.APPWIDGET_NEW";

    public final static String EXTRA_ID = "SWidgets.EXTRA_ID";
    public final static String EXTRA_WIDGET_ID = "SWidgets.EXTRA_WIDGET_ID";
    public final static String EXTRA_ITEM_ID = "SWidgets.EXTRA_ITEM_ID";
    public final static String EXTRA_ACT_ID = "SWidgets.EXTRA_ACT_ID";
    public final static String EXTRA_JSON = "SWidgets.EXTRA_JSON";
    public final static String EXTRA_NEW_ID = "SWidgets.EXTRA_NEW_ID";

    /**
     * Shared, mutable state read by every helper below, so it must be filled in before any widget
     * intent is built.
     */
    public static Configure configure = new Configure();

    /**
     * Pairs a width and a height with a layout resource id, the element type of
     * Callback.getMappingLayouts.
     */
    public static final class MappingLayout {
        public float w;
        public float h;
        public int layoutId;
        public MappingLayout(float w, float h, int layoutId) {
            this.w = w;
            this.h = h;
            this.layoutId = layoutId;
        }
    }

    public interface LoadJsonCallback {
        void onDone(String jsonStr);
    }

    public interface Callback {
        void onLoadFinished(Context context);
        int getLayoutId();

        int getBodyResId();
        List<MappingLayout> getMappingLayouts();

        void loadJson(Context context, int widgetId, int itemId, LoadJsonCallback fc);
        void onUpdate(RemoteViews rv, Context context, int widgetId, String jsonStr);
        void onClick(Context context, long actId);
    }

    public static class Configure {
        public Class<?> mainClass;
        public Class<?>[] extProviders;
        public Callback callback;
        public Callback[] extCallbacks;
    }

    public interface HomeCheckHandler {
        void onDone(int index, int widgetId, int itemId);
    }

    private static void log(String text) {
        if(DEBUG)
            Log.d(TAG, text);
    }

    /**
     * extProviders is indexed from 1. Index 0, a negative index or one past the array's length
     * falls back to SStdWidgetProvider. With two extra providers, index 2 returns extProviders[1]
     * and index 3 returns the standard provider.
     */
    private static Class<?> getProviderClass(final int index) {
        if(configure.extProviders != null && index > 0 && index <= configure.extProviders.length)
            return configure.extProviders[index - 1];
        return SStdWidgetProvider.class;
    }

    /**
     * Uses the same 1-based rule as getProviderClass, falling back to configure.callback, which is
     * null if it was never set.
     */
    public static Callback getCallback(final int index) {
        if(configure.extCallbacks != null && index > 0 && index <= configure.extCallbacks.length)
            return configure.extCallbacks[index - 1];
        return configure.callback;
    }

    private static PendingIntent getWidgetPendingIntent(final Context context, final int index,
                                                        final int widgetId, final String action,
                                                        final long actId) {
        if(context == null)
            return null;
        final Class<?> cls = getProviderClass(index);
        final Intent intent = new Intent(context, cls);
        // Putting widgetId and actId into the action keeps each widget's and each button's intent
        // distinct, for example "slib.action.APPWIDGET_CLICK:17:3". Intent equality ignores
        // extras, so with the shared request code 0 these intents would otherwise map to one
        // PendingIntent.
        intent.setAction(action + ":" + widgetId + ":" + actId);
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        intent.putExtra(EXTRA_ACT_ID, actId);
        // An immutable PendingIntent, so the sender cannot fill in or change its extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Runs the handler only for an ACTION_OPEN_HOME intent whose random tag differs from the
     * stored one. If the same intent is seen again, its tag matches and nothing happens.
     */
    public static void homeEnterCheck(final SActivityBase act, final HomeCheckHandler hc) {
        if(act != null) {
            final Intent intent = act.getIntent();
            if(intent != null) {
                final String action = intent.getAction();
                final Bundle extras = intent.getExtras();
                if(action != null &&
                        action.startsWith(ACTION_OPEN_HOME + ":") &&
                        extras != null) {
                    final String lastRandom = SConfigsBase.getLastWidgetEnterRandom();
                    // skip the "ACTION_OPEN_HOME:" prefix to get the random tag
                    final String newRandom = action.substring((ACTION_OPEN_HOME + ":").length());
                    if(!newRandom.equals(lastRandom)) {
                        // The new tag is stored before the handler runs, so the handler runs at
                        // most once for each tag.
                        SConfigsBase.setLastWidgetEnterRandom(newRandom);

                        // Missing extras read as 0, which selects the main provider index.
                        final int index = extras.getInt(EXTRA_ID, 0);
                        final int widgetId = extras.getInt(EXTRA_WIDGET_ID, 0);
                        final int itemId = extras.getInt(EXTRA_ITEM_ID, 0);
                        if(hc != null)
                            hc.onDone(index, widgetId, itemId);
                    }
                }
            }
        }
    }

    /**
     * Uses the update action with an actId of 0. The provider receives it through
     * getWidgetPendingIntent's explicit class.
     */
    public static PendingIntent makeNotifyPendingIntent(final Context context, final int index,
                                                        final int widgetId) {
        return getWidgetPendingIntent(context, index, widgetId, ACTION_UPDATE, 0);
    }

    /**
     * Targets the main provider, index 0.
     */
    public static boolean desktop(final Context context, final int itemId) {
        return desktop(context, 0, itemId);
    }

    public static boolean desktop(final Context context, final int index, final int itemId) {
        if(context == null)
            return false;

        final Class<?> cls = getProviderClass(index);
        // Pin requests need Android O or later. On older versions the method returns false, and
        // the putOnDesktop callers then show a prompt.
        if(SBuild.isOreo()) {
            final AppWidgetManager awm = context.getSystemService(AppWidgetManager.class);
            if(awm.isRequestPinAppWidgetSupported()) {
                final ComponentName myProvider = new ComponentName(context, cls);
                // An itemId of 0 or less pins a widget without passing an item to SWidgetItems.
                if(itemId > 0)
                    SWidgetItems.getInstance().add(index, itemId);
                // The result reports whether the pin request could be made, not whether the user
                // accepted it.
                return awm.requestPinAppWidget(myProvider, null, null);
            } else
                return false;
        } else
            return false;
    }

    public static void notifyUpdate(final Context context) {
        notifyUpdate(context, 0, 0);
    }

    /**
     * With itemId 0, or when no widget ids are found for the item, every widget of the provider is
     * updated. Otherwise only the widget ids returned for that item are updated.
     */
    public static void notifyUpdate(final Context context, final int index, final int itemId) {
        if(context == null)
            return;

        final Intent intent = new Intent();
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        final Class<?> cls = getProviderClass(index);
        final ComponentName componentName = new ComponentName(context, cls);
        int[] ids = null;
        if(itemId > 0) {
            ids = SWidgetItems.getInstance().getWidgetIds(index, itemId);
            log("ids len: " + (ids == null ? "null" : ("" + ids.length)));
        }
        // A null or empty lookup result falls back to all widget ids that AppWidgetManager reports
        // for the provider component.
        if(ids == null || ids.length <= 0) {
            final AppWidgetManager awm = AppWidgetManager.getInstance(context);
            ids = awm.getAppWidgetIds(componentName);
        } else
            log("ids[0]: " + ids[0]);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // The explicit component limits the broadcast to this provider.
        intent.setComponent(componentName);
        context.sendBroadcast(intent);
    }

    public static void setupHomeClickPendingIntent(final Context context, final RemoteViews rv,
                                                   int viewId, int index, final int widgetId) {
        // A viewId of 0 is treated as "no view to bind".
        if(context == null || rv == null || viewId == 0)
            return;

        final int itemId = SWidgetItems.getInstance().getItemId(index, widgetId);
        final Intent intent = new Intent(context, configure.mainClass);
        // NEW_TASK is required to start an activity from outside an activity. CLEAR_TASK makes the
        // main activity start fresh with this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The 8-character random suffix makes each built intent distinct and is the tag that
        // homeEnterCheck checks.
        intent.setAction(SWidgets.ACTION_OPEN_HOME + ":" + SText.getRandomString(8));
        final Bundle bundle = new Bundle();
        bundle.putInt(SWidgets.EXTRA_ID, index);
        bundle.putInt(SWidgets.EXTRA_WIDGET_ID, widgetId);
        bundle.putInt(SWidgets.EXTRA_ITEM_ID, itemId);
        intent.putExtras(bundle);
        // Every home click shares request code 10401. The unique action keeps their PendingIntents
        // apart.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 10401,
                intent, PendingIntent.FLAG_IMMUTABLE, bundle);
        rv.setOnClickPendingIntent(viewId, pendingIntent);
    }

    public static void setupClickPendingIntent(final Context context, final int index,
                                               final int widgetId, RemoteViews rv,
                                               int viewId, final long actId) {
        final PendingIntent pendingIntent = getWidgetPendingIntent(context, index, widgetId,
                ACTION_CLICK, actId);
        // A null context yields no PendingIntent and leaves the view unbound.
        if(pendingIntent == null)
            return;
        rv.setOnClickPendingIntent(viewId, pendingIntent);
    }

    /**
     * Tries to pin the main widget and, if pinning is unavailable, shows a prompt with only an OK
     * button.
     */
    public static void putOnDesktop(SActivityBase act) {
        if(!desktop(act, 0)) {
            final SPromptWindow pw = new SPromptWindow(act);
            pw.setupButtons(act.getString(R.string.slib_ok), 0, null, 0);
            pw.setOnWindowClosed((result) -> {});
            pw.open(0, null, act.getString(R.string.slib_inapp_wdgt_not_support));
        }
    }

    /**
     * Same flow as the one-argument version for a given provider and item, with its own message.
     */
    public static void putOnDesktop(SActivityBase act, int index, int itemId) {
        if(!desktop(act, index, itemId)) {
            final SPromptWindow pw = new SPromptWindow(act);
            pw.setupButtons(act.getString(R.string.slib_ok), 0, null, 0);
            pw.setOnWindowClosed((result) -> {});
            pw.open(0, null, act.getString(R.string.slib_wdgt_item_not_support));
        }
    }

    /**
     * Accepts an activity or a ViewGroup as the prompt's host. Any other type, or null, shows
     * nothing.
     */
    public static void showOnDesktopFaq(Object act) {
        SPromptWindow pw = null;
        Context ctx = null;
        if(act instanceof SActivityBase) {
            pw = new SPromptWindow((SActivityBase) act);
            ctx = (SActivityBase) act;
        } else if(act instanceof ViewGroup) {
            pw = new SPromptWindow((ViewGroup) act);
            ctx = ((ViewGroup) act).getContext();
        }

        if(pw != null && ctx != null) {
            pw.setupButtons(ctx.getString(R.string.slib_ok), 0, null, 0);
            pw.setOnWindowClosed((result) -> {});
            pw.open(0, ctx.getString(R.string.slib_desktop_widget), ctx.getString(R.string.slib_inapp_wdgt_faq));
        }
    }
}
