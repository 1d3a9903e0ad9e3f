/*
 * Posts notifications and decides whether to ask the user to allow them. Each instance fixes its
 * icons, its ring and vibrate choices and a notification id. send builds through build and posts
 * under that id, while get hands back the built Notification so the caller can post it. The static
 * methods combine the system state with the preferences stored in SConfigsBase: the runtime
 * POST_NOTIFICATIONS permission on Tiramisu and later, the per-app switch before that.
 * askingNotification lets check skip prompting while the prompt window is open.
 */
package com.velsadex.slib.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SPromptWindow;

public class SNotification {
    private static final boolean DEBUG = false;
    private static final String TAG = "SNotification";
    /**
     * Next id for ring and vibrate instances. It starts above SERVICE_NOTIFICATION_ID and grows by
     * one per instance, so such instances post under their own ids and do not replace one another.
     */
    private static int sId = 1000;
    public static int SERVICE_NOTIFICATION_ID = 999;

    private final Context mContext;
    private final int mIconSmall;
    private final int mIconLarge;
    private final boolean mNeedRing;
    private final boolean mNeedVib;
    private final int mId;

    /**
     * Silent instance with no vibration, bound to SERVICE_NOTIFICATION_ID, the only id for which
     * get returns a notification.
     */
    public SNotification(Context context, int iconSmall, int iconLarge) {
        this(context, iconSmall, iconLarge, false, false, SERVICE_NOTIFICATION_ID);
    }

    public SNotification(Context context, int iconSmall, int iconLarge, boolean ring, boolean vib) {
        this(context, iconSmall, iconLarge, ring, vib, sId++);
    }

    private SNotification(Context context, int iconSmall, int iconLarge, boolean ring, boolean vib, int id) {
        mContext = context;
        mIconSmall = iconSmall;
        mIconLarge = iconLarge;
        mNeedRing = ring;
        mNeedVib = vib;
        mId = id;
    }

    private static void log(String msg) {
        if (DEBUG) {
            SLog.d(TAG, msg);
        }
    }

    /**
     * On close, result 1 opens the system notification page and result 2 stores that the question
     * must not be shown again. Any result clears askingNotification. The flag is set after open,
     * so check reports true while the window is up.
     */
    private static void askEnableNotificationQuestion(SActivityBase activity) {
        SPromptWindow pw = new SPromptWindow(activity);
        pw.setupButtons(activity.getString(R.string.slib_enable_now), 0,
                activity.getString(R.string.slib_do_not_bother), 1);
        pw.setOnWindowClosed(result -> {
            if (result == 1) {
                SSysMenu.openNtfPage(activity);
            } else if (result == 2){
                SConfigsBase.setShowNotificationPermissionQuestion(false);
            }
            askingNotification = false;
        });
        pw.open(0, activity.getString(R.string.slib_notification_require_msg), null);
        askingNotification = true;
    }

    /**
     * Returns true while a notification prompt is in progress. On Tiramisu and later SPermissions
     * may issue the runtime request and reports it through askingNotificationPermission. Earlier
     * versions show the app's own prompt only when notifications are off and the user has not
     * opted out.
     */
    public static boolean check(SActivityBase activity) {
        if (askingNotification) {
            return true;
        }
        if (SBuild.isTiramisu()) {
            SPermissions.hasNotificationPermission(activity);
            return SPermissions.askingNotificationPermission;
        } else {
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(activity);
            if (!managerCompat.areNotificationsEnabled() && SConfigsBase.needShowNotificationPermissionQuestion()) {
                askEnableNotificationQuestion(activity);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the state without prompting.
     */
    public static boolean hasPermission(SActivityBase activity) {
        if (SBuild.isTiramisu()) {
            return SPermissions.hasNotificationWithoutAsk(activity);
        } else {
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(activity);
            return managerCompat.areNotificationsEnabled();
        }
    }

    public static boolean isEnabled(SActivityBase activity) {
        return hasPermission(activity) && SConfigsBase.isNotificationOn();
    }

    /**
     * The setting is stored first. Turning it on opens the prompt whenever the system still blocks
     * notifications, ignoring the opt-out preference; turning it off never prompts.
     */
    public static void setEnabled(SActivityBase activity, boolean on) {
        SConfigsBase.setNotificationOn(on);
        if (on) {
            if (SBuild.isTiramisu()) {
                if (!SPermissions.hasNotificationWithoutAsk(activity)) {
                    askEnableNotificationQuestion(activity);
                }
            } else {
                NotificationManagerCompat managerCompat = NotificationManagerCompat.from(activity);
                if (!managerCompat.areNotificationsEnabled()) {
                    askEnableNotificationQuestion(activity);
                }
            }
        }
    }

    private static boolean askingNotification = false;

    /**
     * Clears every notification this app has posted, not only the one under mId.
     */
    public void cancel() {
        if (mContext == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            Log.e(TAG, "系统不支持创建NotificationManager!");
            return;
        }
        manager.cancelAll();
    }

    public void send(String title, String content) {
        send(title, content, null);
    }

    public void send(String title, String content, Class<?> activityCls) {
        send(title, content, null, activityCls);
    }

    /**
     * views, when given, replaces the standard layout, and activityCls is opened on tap. Posting
     * again from the same instance replaces its earlier notification, because mId is reused.
     */
    public void send(String title, String content, RemoteViews views, Class<?> activityCls) {
        if (mContext == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            Log.e(TAG, "系统不支持创建NotificationManager!");
            return;
        }

        Notification notification = build(title, content, views, activityCls, false);
        if (notification != null) {
            manager.notify(mId, notification);
        }
    }

    /**
     * async selects the window channel and marks the notification ongoing.
     */
    public Notification get(String title, String content, Class<?> activityCls, RemoteViews views, boolean async) {
        if (mId != SERVICE_NOTIFICATION_ID) {
            return null;
        }
        return build(title, content, views, activityCls, async);
    }

    private Notification build(String title, String content, RemoteViews views, Class<?> activityCls, boolean async) {
        if (mContext == null) {
            return null;
        }
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            Log.e(TAG, "系统不支持创建NotificationManager!");
            return null;
        }

        NotificationCompat.Builder builder;

        String channelId = async ? "channel_notify_window" : "channel_normal";
        if (SBuild.isOreo()) {
            String channelName = async ? mContext.getString(R.string.slib_notification_window) : mContext.getString(R.string.slib_notification);

            // Importance is passed only when a channel is created, so an existing channel keeps
            // it. For example, if a silent instance creates channel_normal first, that channel
            // stays LOW even for a later ring instance.
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            boolean isNew = channel == null;
            if (isNew) {
                channel = new NotificationChannel(channelId, channelName, mNeedVib || mNeedRing ?
                        NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
            }
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (mNeedRing) {
                channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }
            channel.setDescription(channelName);
            channel.enableLights(mNeedVib || mNeedRing);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(mNeedVib);
            if (mNeedVib) {
                channel.setVibrationPattern(new long[]{100L, 200L, 100L, 200L, 100L});
            }
            if (isNew) {
                manager.createNotificationChannel(channel);
            }
            builder = new NotificationCompat.Builder(mContext, channelId);
        } else {
            builder = new NotificationCompat.Builder(mContext, channelId);
            // Before Oreo the sound and vibration come from builder defaults: ring and vib give
            // DEFAULT_ALL, ring alone gives DEFAULT_SOUND, vib alone gives DEFAULT_VIBRATE, and
            // neither gives 0.
            builder.setDefaults(mNeedRing && mNeedVib ? Notification.DEFAULT_ALL : (mNeedRing ? Notification.DEFAULT_SOUND : (mNeedVib ? Notification.DEFAULT_VIBRATE : 0)));
        }

        builder.setSmallIcon(mIconSmall)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mIconLarge))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(content)
                .setAutoCancel(true)
                .setOngoing(async)
                .setWhen(System.currentTimeMillis());

        if (activityCls != null) {
            // The extra tells the opened activity that a notification tap started it. Request code
            // 0 with the same class gives an equal PendingIntent, and its extras are constant.
            Intent intent = new Intent();
            intent.setClass(mContext, activityCls);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra("EXTRA_START_ACTIVITY_WAY", "START_BY_NOTIFICATION_CLICK");
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        if (views != null) {
            builder.setCustomContentView(views);
        }
        return builder.build();
    }
}
