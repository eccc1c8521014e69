/*
 * Service that posts an ongoing notification on each start command and moves itself to the
 * foreground. It allows no binding, and when it is destroyed it leaves the foreground and removes
 * the notification.
 */
package com.veldatix.screenrecord2.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.veldatix.screenrecord2.R;

/**
 * 录屏工具栏打开期间的前台服务，带一条常驻通知
 */
public class FrogroudService extends Service {
    private static final String CHANNEL_ID = "record";
    private static final int NOTIFICATION_ID = 4483;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // From API 26 on, a notification needs a channel. Creating the same channel id again on
        // later starts does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.record_service_running))
                .setOngoing(true);
        // Using the same id on every start replaces the one notification instead of stacking new
        // ones.
        startForeground(NOTIFICATION_ID, builder.build());
        // If the system kills the process, the service is not restarted until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
