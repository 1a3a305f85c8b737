package app.util;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

import com.dalmelin.app.vpn.KeepAliveService;

public abstract class VpnServiceHelper {
    public static void disableMetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void promoteToForeground(KeepAliveService service, Notification notification) {
        // Notification id 7. The special-use type must be declared in the manifest.
        service.startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
