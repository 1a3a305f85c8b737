/*
 * Handles the positive button of two profile-screen confirmation dialogs. Kind 0 queues the
 * key-clearing task, and any other kind disconnects the tunnel and queues the logout task. Each
 * queued task pairs a ProfileCallable kind with the ProfileResultHandler kind that receives its
 * result: 2 with 1, and 4 with 3.
 */
package com.dalmelin.app.ui;

import android.content.DialogInterface;

import app.util.ProfileResultHandler;
import app.util.TunnelManager;

public final class ProfileDialogListener implements android.content.DialogInterface.OnClickListener {
    public final byte kind;
    public final ProfileActivity activity;

    public ProfileDialogListener(ProfileActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                // Clearing the key is refused after a failed tunnel teardown or while the tunnel state is
                // anything other than 1 or 7.
                if (activity.app.tunnelManager.teardownFailed || (activity.app.tunnelManager.state != TunnelManager.DISCONNECTED && activity.app.tunnelManager.state != TunnelManager.ERROR)) {
                    activity.showError("请先断开 VPN");
                    break;
                } else {
                    activity.task(new ProfileCallable(activity, (byte) 2), new ProfileResultHandler(activity, (byte) 1));
                    break;
                }
            default:
                // The tunnel is told to disconnect right on the click, before the logout request
                // is queued, so the disconnect does not wait on that network call.
                activity.app.tunnelManager.disconnect("已退出登录");
                activity.task(new ProfileCallable(activity, (byte) 4), new ProfileResultHandler(activity, (byte) 3));
                break;
        }
    }
}
