/*
 * Keeps the app process alive as a foreground service with a permanent, silent notification, and
 * runs a background loop that periodically asks PhotoBackup whether to run. Callers use the static
 * start and stop. start skips launching when the static sRunning flag or the system's
 * running-service list shows the service is already up. onStartCommand sets that flag, promotes
 * the service to the foreground and starts the loop thread. onDestroy clears the flag, interrupts
 * the thread and removes the notification.
 */
package com.belrivan.hub;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.List;

/**
 * 常驻后台前台服务。
 *
 * 通知栏常驻条 + 前台服务优先级，让进程在后台保持存活。
 * 前台服务要用户可见的常驻通知，这点不可省略。
 */
public class KeepAlive extends Service {
    /**
     * The channel is looked up by this id on every build, so it is created only once. A new id
     * makes a new channel, and an existing channel keeps the importance it was created with.
     */
    private static final String CHANNEL_ID = "hub_keep_alive";
    private static final String CHANNEL_NAME = "常驻后台";
    private static final int NOTIF_ID = 6673;

    /** 本进程内已启动，不重复调起前台服务。 */
    private static volatile boolean sRunning = false;

    /** 周期性照片备份检查线程。 */
    private volatile Thread photoThread;

    /**
     * 启动常驻。幂等：本进程已标记在跑，或系统记录里服务已在跑，就不重复调起。
     * 前台服务启动失败时退回普通 startService。
     */
    public static void start(Context c) {
        if (c == null) return;
        // Either check being true returns without sending an intent. sRunning only turns true once
        // onStartCommand has run, so calls made just before that still fall through to isRunning.
        if (sRunning || isRunning(c)) return;
        Intent it = new Intent(c, KeepAlive.class);
        try {
            // A service started with startForegroundService must call startForeground soon after,
            // which onStartCommand does. If the start is refused, the catch retries with a plain
            // startService, and a failure there is dropped.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(it);
            else c.startService(it);
        } catch (Throwable t) {
            try { c.startService(it); } catch (Throwable ignore) { }
        }
    }

    /** 系统记录里这个常驻服务在跑吗。 */
    private static boolean isRunning(Context c) {
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            // Integer.MAX_VALUE asks for every entry. A match is made on the fully qualified class
            // name, and any exception, including a missing ActivityManager, ends in false.
            List<ActivityManager.RunningServiceInfo> ls = am.getRunningServices(Integer.MAX_VALUE);
            if (ls == null) return false;
            for (ActivityManager.RunningServiceInfo r : ls) {
                if (r.service != null && KeepAlive.class.getName().equals(r.service.getClassName())) {
                    return true;
                }
            }
        } catch (Throwable ignore) { }
        return false;
    }

    /** 停掉常驻。 */
    public static void stop(Context c) {
        if (c == null) return;
        // stopService leads to onDestroy, which clears sRunning and ends the photo thread.
        try { c.stopService(new Intent(c, KeepAlive.class)); } catch (Throwable ignore) { }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag is set before anything can fail, so later start calls in this process return
        // early even if the foreground promotion below throws.
        sRunning = true;
        Notification n = buildNotification();
        try {
            // If the typed call is rejected, the catch retries the untyped form. If that also
            // throws, the service goes on as a plain started service.
            if (Build.VERSION.SDK_INT >= 34) {
                // Android 14 起显式声明前台服务类型
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Throwable t) {
            // 类型校验失败就降级成无类型前台，仍是前台服务，别起不来
            try { startForeground(NOTIF_ID, n); } catch (Throwable ignore) { }
        }
        // This runs on every start command, so startPhotoLoop has to guard against a second
        // thread. START_STICKY asks the system to recreate the service after killing it, which
        // runs this method again.
        startPhotoLoop();
        return START_STICKY;
    }

    /**
     * 照片备份循环：首次延迟 45 秒，之后每 30 分钟调一次 PhotoBackup.maybeRun。
     * 真正跑不跑由 PhotoBackup 判断。
     */
    private void startPhotoLoop() {
        if (photoThread != null && photoThread.isAlive()) return;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // First maybeRun comes 45 s after start, then again every 30 min counted from
                    // when the previous call returned. Errors from maybeRun are swallowed so the
                    // loop keeps going, and only an interrupted sleep ends it.
                    Thread.sleep(45_000L);            // 错开冷启动
                    while (true) {
                        try { PhotoBackup.maybeRun(KeepAlive.this); } catch (Throwable ignore) { }
                        Thread.sleep(30L * 60_000L);  // 半小时一次
                    }
                } catch (InterruptedException e) {
                    // onDestroy 时打断，退出
                }
            }
        });
        // As a daemon thread it never on its own keeps the JVM from exiting.
        t.setDaemon(true);
        t.setName("photo-daily");
        t.start();
        photoThread = t;
    }

    @Override
    public void onDestroy() {
        sRunning = false;
        // Interrupting wakes the thread from sleep. If the interrupt flag is still set when the
        // next sleep is reached, that sleep throws at once and the loop ends.
        if (photoThread != null) { photoThread.interrupt(); photoThread = null; }
        // The true argument also removes the ongoing notification.
        try { stopForeground(true); } catch (Throwable ignore) { }
        super.onDestroy();
    }

    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                // LOW：静默，不弹不响，只在通知栏占一行
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("保持 homer 的服务连接（不常驻会断线）");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }

        // 点通知回到 app
        Intent open = new Intent(this, DashboardActivity.class);
        // NEW_TASK allows the launch from outside any task. CLEAR_TOP finishes activities stacked
        // above an existing DashboardActivity instead of adding another copy.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and UPDATE_CURRENT, each rebuild updates the same pending intent
        // instead of making a new one. FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        b.setSmallIcon(android.R.drawable.stat_notify_sync)   // 系统自带图标，不依赖自带资源
                .setContentTitle("homer 常驻中")
                .setContentText("保持服务连接，切到后台也不断线")
                .setContentIntent(pi)
                .setOngoing(true)       // 滑不掉，常驻本质
                .setShowWhen(false);
        return b.build();
    }

    /**
     * The service is start-only, and returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
