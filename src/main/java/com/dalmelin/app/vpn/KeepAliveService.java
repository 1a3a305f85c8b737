package com.dalmelin.app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dalmelin.app.App;

import app.util.AuroraHelper;
import app.util.TunnelManager;
import app.util.VpnServiceHelper;

/**
 * Foreground service that holds the status notification while the controller is connecting or connected;
 * any other state stops it.
 */
public final class KeepAliveService extends Service {
    public static void start(Context context) {
        context.startForegroundService(new Intent(context, KeepAliveService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, KeepAliveService.class));
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // IMPORTANCE_LOW, so the notification makes no sound. Creating an existing channel
        // again is a no-op, so this can run on every create.
        NotificationChannel notificationChannel = new NotificationChannel("aurora_vpn_status", "VPN 连接状态", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // STOP_FOREGROUND_REMOVE, so the notification goes with the service.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int i, int i2) {
        App app = (App) getApplication();
        if (intent != null && "disconnect".equals(intent.getAction())) {
            app.tunnelManager.disconnect("已从通知断开");
            return START_NOT_STICKY;
        }
        int state = app.tunnelManager.state;
        Notification createStatusNotification = AuroraHelper.createStatusNotification(this, app.tunnelManager.statusText, true);
        // API 34 and above require a foreground service type, so that path goes through
        // VpnServiceHelper.promoteToForeground instead. A start through startForegroundService
        // reaches the foreground even when the state no longer needs the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            VpnServiceHelper.promoteToForeground(this, createStatusNotification);
        } else {
            startForeground(7, createStatusNotification);
        }
        if (state != TunnelManager.CONNECTED && state != TunnelManager.CONNECTING) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Called when a time-limited foreground service type runs out; disconnecting and stopping with
     * this start id ends the service.
     */
    @Override // android.app.Service
    public void onTimeout(int i, int i2) {
        ((App) getApplication()).tunnelManager.disconnect("系统停止了连接服务");
        stopSelf(i);
    }
}
