/*
 * Background service that keeps notifications and widgets in step with the clock. onCreate loads
 * Configs, goes foreground with the service notification when the notification window setting is
 * on, registers a receiver for time and stop actions, and starts a background HandlerThread. Each
 * onStartCommand re-arms the SAlarmService and posts a message whose handler runs
 * DataController.checkForNotification on that thread. start() restarts the service in the mode
 * that suits the OS version and the setting.
 */
package com.velsadex.qcountdays;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SNotification;

public class MainService extends Service {
    private static final String TAG = "MainService";
    private static final boolean DEBUG = false;

    /**
     * Bound to the HandlerThread's looper in onCreate; Android calls onCreate before
     * onStartCommand, so it is set by the time messages are posted.
     */
    private ServiceHandler mServiceHandler;

    /**
     * The receiver matches this exact string, so senders must use this constant and its spelling
     * as it stands.
     */
    public static final String ACTION_STOP_FOREGROUND_SERVCIE =
            "ACTION_STOP_FOREGROUND_SERVCIE";
    /**
     * Extra holding a package name; the stop request is acted on only when it equals this app's
     * package.
     */
    public static final String EXTRA_FOREGROUND_PKG_NAME =
            "EXTRA_FOREGROUND_PKG_NAME";

    private BasicReceiver mBasicReceiver;
    private SAlarmService mAlarmService;

    @Override
    public void onCreate() {
        log("MainService onCreate.");
        super.onCreate();

        Configs.load(getBaseContext());

        // startForeground is called here in onCreate, so a service launched through
        // startForegroundService meets that requirement early; setForegroundNotifyEnabled records
        // that the notification is showing.
        if (Configs.isNotificationWindowOn()) {
            Notification notification =
                    DataController.getInstance(getBaseContext())
                    .getServiceNotification(getBaseContext());
            startForeground(SNotification.SERVICE_NOTIFICATION_ID,
                    notification);
            Configs.setForegroundNotifyEnabled(true);
        }

        registerBasicReceiver();

        mAlarmService = new SAlarmService();

        // A background-priority thread keeps notification checks off the main thread.
        HandlerThread thread = new HandlerThread("MainService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Looper serviceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(serviceLooper);
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message only triggers a notification check; msg.arg1 carries the start id but
            // is not read.
            DataController.checkForNotification(getBaseContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("MainService onStartCommand");
        if (mAlarmService != null) {
            mAlarmService.start(getBaseContext());
        }

        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        log("MainService onDestroy.");
        unregisterBasicReceiver();
        // Relies on onCreate having run, since mAlarmService is created there.
        mAlarmService.stop();
        // On Oreo and later the foreground notification is removed as the service goes away.
        if (SBuild.isOreo()) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        }
        super.onDestroy();
    }

    private void registerBasicReceiver() {
        if (mBasicReceiver == null) {
            mBasicReceiver = new BasicReceiver();
        }
        IntentFilter filter = new IntentFilter();
        // ACTION_TIME_TICK is only delivered to receivers registered in code, as this one is.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(SAlarmService.ACTION_MINUTE_TICK);
        filter.addAction(ACTION_STOP_FOREGROUND_SERVCIE);
        registerReceiver(mBasicReceiver, filter);
    }

    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    private class BasicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    // Each of the four cases ends by calling mAlarmService.start, so every handled
                    // event re-arms the alarm.
                    switch (action) {
                        case Intent.ACTION_TIME_TICK:
                            log("ACTION_TIME_TICK");
                            mAlarmService.start(getBaseContext());
                            break;
                        // A clock or date change can alter day counts, so notifications, the
                        // service notification and all widgets are refreshed together.
                        case Intent.ACTION_TIME_CHANGED:
                        case Intent.ACTION_DATE_CHANGED:
                            log("ACTION_TIME_CHANGED|ACTION_DATE_CHANGED");
                            DataController.checkForNotification(getBaseContext());
                            DataController.updateServiceNotification(getBaseContext());
                            DataController.updateAllWidgets(getBaseContext());
                            mAlarmService.start(getBaseContext());
                            break;
                        case SAlarmService.ACTION_MINUTE_TICK:
                            log("SAlarmService.ACTION_MINUTE_TICK");
                            DataController.checkForNotification(getBaseContext());
                            mAlarmService.start(getBaseContext());
                            break;
                        case ACTION_STOP_FOREGROUND_SERVCIE: {
                            log("ACTION_STOP_FOREGROUND_SERVCIE");
                            String pkg = intent.getStringExtra(
                                    EXTRA_FOREGROUND_PKG_NAME);
                            log("BasicReceiver getPackageName "
                                    + context.getPackageName()
                                    + " pkg " + pkg);
                            // Only a request carrying this app's own package name stops the
                            // service; any other value just re-arms the alarm.
                            if (pkg != null) {
                                if (pkg.equals(context.getPackageName())) {
                                    // Turns the setting off and sends an explicit broadcast to
                                    // SettingsActivity so the settings screen can reflect the
                                    // change.
                                    Configs.setNotificationWindowOn(false);
                                    Intent updateIntent = new Intent(
                                            "com.velsadex.qcountdays.action.ACTION_UPDATE_SETTINGS");
                                    updateIntent.setClass(context, SettingsActivity.class);
                                    context.sendBroadcast(updateIntent);

                                    Configs.setForegroundNotifyEnabled(false);
                                    // On Nougat and later the notification is detached, so it can
                                    // stay visible after the service stops; older versions remove
                                    // it with stopForeground(true).
                                    if (SBuild.isNougat()) {
                                        stopForeground(Service.STOP_FOREGROUND_DETACH);
                                    } else {
                                        stopForeground(true);
                                    }
                                    stopSelf();
                                }
                            }

                            mAlarmService.start(getBaseContext());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Stopping first makes every call a full restart, so onCreate reads Configs again and the
     * foreground choice matches the current setting.
     */
    public static void start(Context context) {
        try {
            context.stopService(new Intent(context, MainService.class));
            // When SBuild.isS() holds, the service starts only when the notification window is on,
            // and then as a foreground service; with the setting off it stays stopped. Oreo-level
            // versions fall back to a plain start, and older ones always use startService.
            if (SBuild.isS()) {
                if (Configs.isNotificationWindowOn()) {
                    ContextCompat.startForegroundService(context,
                            new Intent(context, MainService.class));
                }
            } else if (SBuild.isOreo()) {
                if (Configs.isNotificationWindowOn()) {
                    ContextCompat.startForegroundService(context,
                            new Intent(context, MainService.class));
                } else {
                    context.startService(
                            new Intent(context, MainService.class));
                }
            } else {
                context.startService(new Intent(context, MainService.class));
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    private static void log(String msg) {
    }
}
