/*
 * Carries out one of three profile-screen actions picked by the action byte: an about dialog, a
 * diagnostics dialog built from the tunnel manager's fields, or the start of an update download.
 */
package com.dalmelin.app.ui;

import app.util.AuroraHelper;
import app.util.TunnelManager;

public final class ProfileInfoRunnable implements Runnable {
    public final byte action;
    public final ProfileActivity activity;

    public ProfileInfoRunnable(ProfileActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }
    @Override
    public final void run() {
        byte action = this.action;
        BaseActivity activity = this.activity;
        // Action 2 shows the tunnel's connection diagnostics. Any other action than 0 and 2 starts
        // the update download, which UpdateManager ignores while one is already running.
        if (action == 0) {
                // The dialog title appends the version held by app.checker.
                AuroraHelper.showAlert(activity, "Tunnelix " + activity.app.checker.version, "WireGuard 加密隧道；TLS、证书固定及 P-256/AES-GCM 应用层加密。设备签名私钥保存在 AndroidKeyStore，登录凭据和隧道私钥加密存储。连接状态与流量仅在本机显示。设备授权、网络状态及服务端权益均可能导致断开。请在合法用途内使用本服务。");
        } else if (action == 2) {
                TunnelManager vpn = activity.app.tunnelManager;
                // An empty diagnostics or lastError string is shown as a dash rather than left
                // blank.
                AuroraHelper.showAlert(activity, "连接诊断", "状态：" + vpn.statusText + "\n传输：" + (vpn.diagnostics.isEmpty() ? "—" : vpn.diagnostics) + "\n最近错误：" + (vpn.lastError.isEmpty() ? "—" : vpn.lastError));
        } else activity.updates.startDownload();
    }
}
