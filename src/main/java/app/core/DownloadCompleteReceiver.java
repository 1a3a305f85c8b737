/*
 * Calls resumeDownload on the owning UpdateManager when a download-complete broadcast carries the
 * download id stored in its prefs.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmelin.app.ui.UpdateManager;

public final class DownloadCompleteReceiver extends BroadcastReceiver {
    public final UpdateManager owner;

    public DownloadCompleteReceiver(UpdateManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The defaults -2 and -1 differ, so a missing extra never matches a missing stored id.
        if ("android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction()) && intent.getLongExtra("extra_download_id", -2) == this.owner.prefs.getLong("id", -1)) {
            this.owner.resumeDownload();
        }
    }
}
