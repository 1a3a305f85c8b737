/*
 * Drives the in-app APK update. A bootstrap check offers the update in a dialog, and the chosen
 * download's state lives in the "apk_update" preferences (id, path, hash, version, url, ready,
 * blocked). resumeDownload hands a finished download to ApkVerifyTask. Checks run on app.executor
 * through UpdateCheckTask, and errors are shown only while isActive() holds, which needs started
 * set and stopped unset. failUpdate resets the preferences, the DownloadManager entry and the
 * downloaded file together.
 */
package com.dalmelin.app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dalmelin.app.App;
import com.dalmelin.app.AuroraFileProvider;

import app.util.ApkVerifyTask;
import app.util.DialogActionListener;
import app.util.PaymentRunnable;
import app.util.SplashRunnable;
import app.core.ActionClickListener;
import app.core.CancelAction;
import app.util.UpdateCheckTask;
import app.util.UpdateInfo;
import app.util.UpdateState;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateManager {
    public final BaseActivity activity;
    public final App app;
    public final SharedPreferences prefs;
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PaymentRunnable updateCallback = new PaymentRunnable(this, (byte) 2);
    /**
     * While this is non-null and not done, startDownload ignores further requests.
     */
    public UpdateState updateState;
    /**
     * Kept so that a later showUpdateDialog dismisses the previous dialog before building a new
     * one.
     */
    public AlertDialog dialog;
    /**
     * Within this class only scheduleCheck sets this, and never back to false, so each instance
     * starts the automatic check at most once.
     */
    public boolean scheduled;
    public boolean started;
    public boolean stopped;
    /**
     * Static, so it is shared by every UpdateManager in the process. While it is true,
     * resumeDownload starts no further ApkVerifyTask.
     */
    public static final AtomicBoolean downloading = new AtomicBoolean();

    public UpdateManager(BaseActivity activity) {
        this.activity = activity;
        this.app = activity.app;
        this.prefs = activity.getSharedPreferences("apk_update", 0);
    }

    public final boolean isActive() {
        if (!this.started || this.stopped || this.activity.isFinishing() || this.activity.isDestroyed()) {
            return false;
        }
        return true;
    }

    public final void scheduleCheck() {
        if (this.scheduled) {
            return;
        }
        this.scheduled = true;
        this.app.executor.execute(new UpdateCheckTask(this, (byte) 0));
    }

    /**
     * The update entry the user starts ("检查更新", or "重试检查" in the dialog): a download already
     * recorded under "id" is resumed with "blocked" cleared; otherwise the bootstrap is checked
     * again and any update is offered in the dialog, whose "立即更新" enqueues the download. It is
     * ignored while an earlier check is still running.
     */
    public final void startDownload() {
        if (this.prefs.contains("id")) {
            // Clearing "blocked" lets resumeDownload verify a ready download again; a ready
            // download that is blocked is otherwise skipped.
            this.prefs.edit().remove("blocked").apply();
            resumeDownload();
            // The toast appears even when resumeDownload returned early, for example while another
            // verification is running.
            Toast.makeText(this.activity, "更新任务已存在，下载完成后将校验并安装", Toast.LENGTH_LONG).show();
            return;
        }
        if (this.updateState != null && !this.updateState.done) {
            return;
        }
        this.app.executor.execute(new UpdateCheckTask(this, (byte) 1));
    }

    public final void failUpdate(String message) {
        BaseActivity activity = this.activity;
        SharedPreferences prefs = this.prefs;
        // The id and path are read before clear() because clearing removes them. The -1 default
        // means no download is stored, and it skips the DownloadManager removal.
        long downloadId = prefs.getLong("id", -1L);
        String path = prefs.getString("path", "");
        prefs.edit().clear().apply();
        try {
            DownloadManager downloadManager = activity.getSystemService(DownloadManager.class);
            if (downloadManager != null && downloadId >= 0) {
                downloadManager.remove(downloadId);
            }
        } catch (Exception e) {
        }
        try {
            File file = new File(path);
            AuroraFileProvider.uriForFile(activity, file);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
        // The cleanup above always runs; only the error message depends on the activity being
        // started and alive.
        if (isActive()) {
            activity.showError(message);
        }
    }

    public final void resumeDownload() {
        // Nothing is done until the app is initialized, a download id is stored and no
        // verification is running.
        if (!isActive() || !this.app.initialized || !this.prefs.contains("id") || downloading.get()) {
            return;
        }
        long downloadId = this.prefs.getLong("id", -1L);
        // Until "ready" is set, the DownloadManager row decides: a missing row or STATUS_FAILED
        // discards the update; any other status besides STATUS_SUCCESSFUL returns and waits for a
        // later resume.
        if (!this.prefs.getBoolean("ready", false)) {
            try {
                DownloadManager downloadManager = this.activity.getSystemService(DownloadManager.class);
                if (downloadManager == null) {
                    throw new IOException("download service unavailable");
                }
                Cursor query = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                // Only a successful download goes on to verification
                boolean successful = false;
                try {
                    if (query == null || !query.moveToFirst()) {
                        failUpdate("更新任务已被移除，请重新检查更新");
                    } else {
                        int columnIndexOrThrow = query.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                        int status = query.getInt(columnIndexOrThrow);
                        if (status == DownloadManager.STATUS_FAILED) {
                            failUpdate("更新下载失败，请检查网络和存储空间后重试");
                        }
                        // For STATUS_FAILED, failUpdate has already cleared the preferences and
                        // successful stays false, so the return below ends the call.
                        successful = status == DownloadManager.STATUS_SUCCESSFUL;
                    }
                } catch (Throwable th) {
                    if (query != null) {
                        try {
                            query.close();
                        } catch (Throwable suppressed) {
                            th.addSuppressed(suppressed);
                        }
                    }
                    throw th;
                }
                if (query != null) {
                    query.close();
                }
                if (!successful) {
                    return;
                }
            } catch (Exception e) {
                failUpdate("无法读取更新任务，请重新检查更新");
                return;
            }
        } else if (this.prefs.getBoolean("blocked", false)) {
            return;
        }
        try {
            File file = new File(this.prefs.getString("path", ""));
            String hash = this.prefs.getString("hash", "");
            String version = this.prefs.getString("version", "");
            String url = this.prefs.getString("url", "");
            // compareAndSet claims the shared flag atomically, so two calls racing here start only
            // one ApkVerifyTask.
            if (downloading.compareAndSet(false, true)) {
                this.app.executor.execute(new ApkVerifyTask(this, url, file, hash, version, downloadId));
            }
        } catch (Exception e) {
            failUpdate("无法读取更新任务，请重新检查更新");
        }
    }

    public final void showUpdateDialog(UpdateInfo updateInfo, SplashRunnable splashRunnable) {
        // Unlike isActive(), this check does not require started, so the dialog can appear before
        // started is set.
        if (this.stopped || this.activity.isFinishing() || this.activity.isDestroyed()) {
            return;
        }
        boolean z = updateInfo.requiresUpdate;
        boolean z2 = updateInfo.hasUpdate;
        // With neither flag set there is nothing to offer, so the splash continuation, if any,
        // runs directly.
        if (!z && !z2) {
            if (splashRunnable != null) {
                splashRunnable.run();
                return;
            }
            return;
        }
        Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        StringBuilder sb = new StringBuilder("版本 ");
        sb.append(updateInfo.version);
        if (!updateInfo.formatSize().isEmpty()) {
            sb.append("\n大小 ");
            sb.append(updateInfo.formatSize());
        }
        // hasUpdate makes the update mandatory. It sets the title "必须更新", removes the "稍后" button
        // and makes the dialog non-cancellable.
        if (z2) {
            sb.append("\n当前版本已停止支持，请更新后继续使用。");
        }
        sb.append("\n下载完成后校验安装包。首次安装更新需要允许本应用“安装未知应用”。");
        // Without requiresUpdate, the positive button becomes "重试检查" and the text says the
        // server's update address or checksum data is invalid.
        if (!z) {
            sb.append("\n服务端更新地址或校验信息无效，请重试检查。");
        }
        // Example: requiresUpdate true with hasUpdate false gives the title "发现新版本", the buttons
        // "立即更新" and "稍后", and a cancellable dialog whose cancel runs splashRunnable.
        AlertDialog.Builder positiveButton = new AlertDialog.Builder(this.activity).setTitle(z2 ? "必须更新" : "发现新版本").setMessage(sb.toString()).setPositiveButton(z ? "立即更新" : "重试检查", null);
        if (!z2) {
            positiveButton.setNegativeButton("稍后", new DialogActionListener(splashRunnable, (byte) 3));
        }
        AlertDialog create = positiveButton.create();
        this.dialog = create;
        boolean z3 = !z2;
        create.setCancelable(z3);
        this.dialog.setCanceledOnTouchOutside(z3);
        if (!z2 && splashRunnable != null) {
            this.dialog.setOnCancelListener(new CancelAction(splashRunnable));
        }
        this.dialog.show();
        // The positive listener is attached after show() because the button (-1, BUTTON_POSITIVE)
        // exists only then. Setting it on the button itself keeps the dialog from dismissing on
        // its own when clicked.
        this.dialog.getButton(-1).setOnClickListener(new ActionClickListener(this, updateInfo, splashRunnable, (byte) 2));
    }
}
