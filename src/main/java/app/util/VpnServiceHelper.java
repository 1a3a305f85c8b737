package app.util;

import android.app.Notification;
import android.net.VpnService;

import com.dalmelin.app.vpn.KeepAliveService;

public abstract class VpnServiceHelper {
    public static void disableMetered(VpnService.Builder paramBuilder) {
        paramBuilder.setMetered(false);
    }

    public static void promoteToForeground(KeepAliveService paramKeepAliveService, Notification paramNotification) {
        // Notification id 7. 1 << 30 is FOREGROUND_SERVICE_TYPE_SPECIAL_USE, which the manifest
        // must declare.
        paramKeepAliveService.startForeground(7, paramNotification, 1 << 30);
    }
}
