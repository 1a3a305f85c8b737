/*
 * Wraps two platform calls that need API level 29 or later. One marks the VPN as unmetered; the
 * other starts the keep-alive service in the foreground with notification id 7 and a fixed
 * service-type value.
 */
package app.core;

import android.app.Notification;
import android.net.VpnService;

import com.dalmelin.app.vpn.KeepAliveService;

public abstract class VpnCompat {
    public static void disableMetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void startForegroundCompat(KeepAliveService keepAliveService, Notification notification) {
        keepAliveService.startForeground(7, notification, 1073741824);
    }
}
