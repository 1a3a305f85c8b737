package com.dalmelin.app.ui;

import app.core.AppUtils;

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
        // Any action other than 0 starts the update download, which UpdateManager ignores while
        // one is already running.
        if (action == 0) {
                AppUtils.showDialog(activity, "Tunnelix " + activity.app.config.version, "WireGuard 加密隧道；TLS、证书固定及 P-256/AES-GCM 应用层加密。设备签名私钥保存在 AndroidKeyStore，登录凭据和隧道私钥加密存储。连接状态与流量仅在本机显示。设备授权、网络状态及服务端权益均可能导致断开。请在合法用途内使用本服务。");
        } else activity.updates.startDownload();
    }
}
