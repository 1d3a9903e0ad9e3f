/*
 * Base AppWidgetProvider that builds widgets from the SWidgets.Callback registered under id() and
 * keeps SWidgetItems in step with the widget host. onUpdate records each widget id, then submits a
 * task to SAsyncTask. For each widget, the task looks up the item id, asks the callback for JSON
 * and renders it through updateWidget; SAsyncTask's done callback then calls onLoadFinished.
 * onDeleted drops pairs, onRestored moves pairs from old to new ids, and onReceive routes the
 * library's update and click broadcasts.
 */
package com.velsadex.slib.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SizeF;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import com.velsadex.slib.core.SAsyncTask;
import com.velsadex.slib.utils.SScreen;

import java.util.List;
import java.util.Map;

public abstract class SWidgetProvider extends AppWidgetProvider {
    private static final boolean DEBUG = false;
    private static final String TAG = "SWidgetProvider";

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    /**
     * Used both as the key for SWidgets.getCallback and as the dispatch value in SWidgetItems, so
     * subclasses returning the same value share callbacks and pairs.
     */
    public abstract int id();

    private SAsyncTask mLoadingTask;

    /**
     * Set in onUpdate and read by the loading task, which therefore uses the context from the most
     * recent onUpdate.
     */
    private Context mContext;

    /**
     * Nothing is pushed when the context, SWidgets.configure.mainClass or the callback is missing,
     * or when there are neither mapping layouts nor a layout id.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, String json) {
        SWidgets.Callback callback = SWidgets.getCallback(id());
        log("luvjane callback " + (callback == null ? "is null" : "OK"));
        if (context != null && SWidgets.configure.mainClass != null && callback != null) {
            int holdResId = callback.getBodyResId();
            int layoutResId = callback.getLayoutId();
            List<SWidgets.MappingLayout> mappingLayouts = callback.getMappingLayouts();
            RemoteViews rv;
            // When SBuild.isS() holds and mapping layouts exist, one RemoteViews is built per
            // size, and the framework picks among them by widget size; otherwise the single
            // getLayoutId layout is used.
            if (SBuild.isS() && mappingLayouts != null && !mappingLayouts.isEmpty()) {
                Map<SizeF, RemoteViews> viewMapping = new ArrayMap<>();
                for (SWidgets.MappingLayout ml : mappingLayouts) {
                    RemoteViews _rv = new RemoteViews(context.getPackageName(), ml.layoutId);
                    callback.onUpdate(_rv, context, widgetId, json);
                    // A body resource id of 0 means no click intent is attached.
                    if (holdResId != 0) {
                        SWidgets.setupHomeClickPendingIntent(context, _rv, holdResId, id(), widgetId);
                    }
                    viewMapping.put(new SizeF(ml.w, ml.h), _rv);
                }
                rv = new RemoteViews(viewMapping);
            } else if (layoutResId != 0) {
                rv = new RemoteViews(context.getPackageName(), layoutResId);
                callback.onUpdate(rv, context, widgetId, json);
                if (holdResId != 0) {
                    SWidgets.setupHomeClickPendingIntent(context, rv, holdResId, id(), widgetId);
                }
            } else return;

            try {
                // A host failure is only logged, so the loading loop goes on to the remaining
                // widgets.
                appWidgetManager.updateAppWidget(widgetId, rv);
            } catch (Exception e) {
                Log.i(TAG, "[EXEX] updateAppWidget FAIL: " + e.getMessage());
            }
        }
    }

    private Runnable getLoadingRunnable(final int[] widgetIds) {
        // A null id array yields a null task, so onUpdate submits nothing.
        if (widgetIds == null) return null;

        return () -> {
            SWidgets.Callback callback = SWidgets.getCallback(id());
            AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
            int dispatch = id();

            for (int id : widgetIds) {
                // Without a callback, updateWidget still runs with empty JSON but returns early,
                // since it also needs the callback.
                if (callback == null) {
                    updateWidget(mContext, manager, id, "");
                } else {
                    int itemId = SWidgetItems.getInstance().getItemId(dispatch, id);
                    // The stored item id (0 if none) goes to loadJson, and the views are built
                    // whenever its listener delivers JSON.
                    callback.loadJson(mContext, id, itemId, json -> {
                        updateWidget(mContext, manager, id, json);
                    });
                }
            }
        };
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        log("misjane onDeleted " + appWidgetIds.length);

        // Each removed widget's pair is deleted, and the list is saved on every match.
        for (int widgetId : appWidgetIds) {
            SWidgetItems.getInstance().delete(id(), widgetId);
        }
    }

    @Override
    public void onDisabled(Context context){
        super.onDisabled(context);
        log("misjane onDisabled");
    }

    @Override
    public void onEnabled(Context context){
        super.onEnabled(context);
        log("misjane onEnabled");
    }

    @Override
    public void onReceive(@NonNull Context context, Intent intent){
        log("misjane onReceive Intent: "+intent.getAction());
        log("luvjane onReceive Intent: "+intent.getAction());
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) return;
        // Matched by prefix, because these actions carry a colon and further text after the
        // SWidgets constant.
        if (action.startsWith(SWidgets.ACTION_UPDATE + ":")) {
            log("luvjane ACTION_UPDATE received.");
            int widgetId = intent.getIntExtra(SWidgets.EXTRA_WIDGET_ID, 0);
            log("luvjane id ==> " + widgetId);
            int itemId = 0;
            // Without a widget id extra, the item id stays 0 and is passed to notifyUpdate
            // unchanged.
            if (widgetId > 0) {
                itemId = SWidgetItems.getInstance().getItemId(id(), widgetId);
                log("luvjane ACTION_UPDATE itemId: " + itemId);
            }
            SWidgets.notifyUpdate(context, id(), itemId);
        } else if (action.startsWith(SWidgets.ACTION_CLICK + ":")) {
            log("luvjane ACTION_CLICK received.");
            SWidgets.Callback callback = SWidgets.getCallback(id());
            if (callback == null) return;
            long actId = intent.getLongExtra(SWidgets.EXTRA_ACT_ID, 0);
            log("luvjane recevied actId: " + actId);
            callback.onClick(context, actId);
        } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
            //Do nothing
        } else {
            // Every other action triggers a general notifyUpdate, including appwidget deleted,
            // disabled, restored and options-changed broadcasts that super.onReceive already
            // dispatched.
            SWidgets.notifyUpdate(context);
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        AppWidgetManager am = AppWidgetManager.getInstance(context);
        if (am == null) return;
        // Ids are paired by index; new ids beyond the old array's length get no pair moved but are
        // still marked restored.
        for (int i = 0; i < newWidgetIds.length; i++) {
            int newWidgetId = newWidgetIds[i];
            if (i < oldWidgetIds.length) {
                int oldWidgetId = oldWidgetIds[i];
                log("hatejane RESTORE " + oldWidgetId);
                SWidgetItems.getInstance().update(id(), oldWidgetId, newWidgetId, 0);
            }
            Bundle newOptions = am.getAppWidgetOptions(newWidgetId);
            // OPTION_APPWIDGET_RESTORE_COMPLETED tells the host that the restore of this widget
            // has been handled.
            newOptions.putBoolean(AppWidgetManager.OPTION_APPWIDGET_RESTORE_COMPLETED, true);
            am.updateAppWidgetOptions(newWidgetId, newOptions);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log("luvjane onUpdate here 0");
        log("misjane onUpdate " + appWidgetIds.length);
        log("luvjane onUpdate " + appWidgetIds.length);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        SScreen.load(context);
        for (int widgetId : appWidgetIds) {
            // With oldId 0, update moves a placeholder left by add onto this widget id, or leaves
            // an already recorded id unchanged.
            SWidgetItems.getInstance().update(id(), 0, widgetId, 0);
        }

        mContext = context;
        // One SAsyncTask is kept per provider instance and reused across onUpdate calls.
        if (mLoadingTask == null) mLoadingTask = new SAsyncTask();

        Runnable task = getLoadingRunnable(appWidgetIds);
        if (task != null) {
            mLoadingTask.submit(task, new SAsyncTask.Callback() {
                @Override
                public void done(Object obj) {
                    SWidgets.Callback callback = SWidgets.getCallback(SWidgetProvider.this.id());
                    if (callback != null) callback.onLoadFinished(mContext);
                }
            });
        }
    }
}
