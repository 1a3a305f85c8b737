/*
 * Handles button clicks for three actions chosen by kind. Kind 0 passes a plan and a string to
 * PlansActivity.createOrder. Kind 1 requires a checked checkbox before it opens the payment
 * chooser. Any other kind handles the update dialog: the URL must pass the AppConfig.webHosts
 * check, then a recorded download is resumed or a new one is enqueued with the system
 * DownloadManager, and its id, file path, version, hash and URL are saved in UpdateManager.prefs.
 * The generic constructor takes target, data and extra, then kind, while the three-argument one
 * always builds kind 1.
 */
package app.core;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dalmelin.app.ui.BaseActivity;
import com.dalmelin.app.ui.PlansActivity;
import com.dalmelin.app.ui.UpdateManager;

import java.io.File;
import java.io.IOException;

import app.util.DeviceSigner;
import app.util.PlanInfo;
import app.util.SplashRunnable;
import app.util.UpdateInfo;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick, and the types of target, extra and data depend on it; an
     * object that doesn't match its kind fails with ClassCastException only when it is clicked.
     */
    public final byte kind;
    public final Object target;
    public final Object extra;
    public final Object data;

    /**
     * Always builds kind 1 from the activity, the consent checkbox and the plan to pay for.
     */
    public ActionClickListener(PlansActivity plansActivity, CheckBox checkBox, PlanInfo plan) {
        this.kind = 1;
        this.target = plansActivity;
        this.extra = checkBox;
        this.data = plan;
    }

    @Override
    public final void onClick(View view) {
        final byte kind = this.kind;
        final Object extra = this.extra;
        final Object data = this.data;
        final Object target = this.target;
        switch (kind) {
            case 0: {
                final PlansActivity plansActivity = (PlansActivity)target;
                final PlanInfo plan = (PlanInfo)data;
                // For kind 0, extra carries a String that goes to createOrder together with the
                // plan.
                final String s = (String)extra;
                plansActivity.createOrder(plan, s);
                return;
            }
            case 1: {
                final PlansActivity plansActivity = (PlansActivity)target;
                final CompoundButton compoundButton = (CheckBox)extra;
                final PlanInfo plan = (PlanInfo)data;
                // The checkbox is read at click time; while it is unchecked an error is shown and
                // the payment chooser stays closed.
                if (!compoundButton.isChecked()) {
                    plansActivity.showError("\u8bf7\u5148\u786e\u8ba4\u81ea\u52a8\u7eed\u8d39\u6388\u6743");
                }
                else {
                    plansActivity.showPaymentChooser(plan);
                }
                return;
            }
            default: {
                final UpdateManager updateManager = (UpdateManager)target;
                final BaseActivity activity = updateManager.activity;
                final UpdateInfo updateInfo = (UpdateInfo)data;
                final SplashRunnable splashTask = (SplashRunnable)extra;
                // When requiresUpdate is false the click goes straight to startDownload, and none
                // of the URL, preference or file steps below run.
                if (!updateInfo.requiresUpdate) {
                    updateManager.startDownload();
                }
                else {
                    final SharedPreferences sharedPreferences = updateManager.prefs;
                    final AppConfig appConfig = updateManager.app.checker;
                    final String downloadUrl = updateInfo.url;
                    final String version = updateInfo.version;
                    String str;
                    // The URL must pass the webHosts set before any download starts. Otherwise
                    // the rejection message below is shown.
                    if (new DeviceSigner(appConfig.webHosts).isAllowedUrl(downloadUrl)) {
                        // A saved "id" means a download was recorded earlier, so the "blocked"
                        // flag is removed and resumeDownload is called instead of enqueuing a
                        // second download.
                        if (sharedPreferences.contains("id")) {
                            final SharedPreferences.Editor edit = sharedPreferences.edit();
                            edit.remove("blocked").apply();
                            updateManager.resumeDownload();
                            Toast.makeText(activity, "\u66f4\u65b0\u4efb\u52a1\u5df2\u5b58\u5728\uff0c\u4e0b\u8f7d\u5b8c\u6210\u540e\u5c06\u6821\u9a8c\u5e76\u5b89\u88c5", Toast.LENGTH_LONG).show();
                        }
                        else {
                            // str holds the message that the catch below shows for any failure
                            // while preparing or enqueuing.
                            str = "\u65e0\u6cd5\u4e0b\u8f7d\u66f4\u65b0\uff0c\u8bf7\u786e\u8ba4\u7cfb\u7edf\u4e0b\u8f7d\u7ba1\u7406\u5668\u5df2\u542f\u7528\u3001\u5b58\u50a8\u7a7a\u95f4\u5145\u8db3\u540e\u91cd\u8bd5";
                            try {
                                final File externalFilesDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                                File directory;
                                // getExternalFilesDir can return null when shared storage is
                                // unavailable, so the "updates" folder under the cache directory
                                // is used instead.
                                if (externalFilesDir != null) {
                                    directory = externalFilesDir;
                                }
                                else {
                                    directory = new File(activity.getCacheDir(), "updates");
                                }
                                if (directory.exists() || directory.mkdirs()) {
                                    final StringBuilder fileName = new StringBuilder();
                                    fileName.append("DalmeLin-");
                                    // Characters other than letters, digits, dot, underscore and
                                    // dash become underscores, so version "2.1 beta/3" gives
                                    // "2.1_beta_3"; the millisecond timestamp keeps two downloads
                                    // of one version from sharing a file name.
                                    fileName.append(version.replaceAll("[^A-Za-z0-9._-]", "_"));
                                    fileName.append("-");
                                    fileName.append(System.currentTimeMillis());
                                    fileName.append(".apk");
                                    final File apkFile = new File(directory, fileName.toString());
                                    final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                                    request.setTitle("DalmeLin ".concat(version));
                                    request.setDescription("\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0\u5305\uff0c\u5b8c\u6210\u540e\u8bf7\u8fd4\u56de DalmeLin \u5b89\u88c5");
                                    request.setMimeType("application/vnd.android.package-archive");
                                    // The notification stays visible after completion, and the
                                    // download may use metered networks but not roaming.
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    request.setAllowedOverMetered(true);
                                    request.setAllowedOverRoaming(false);
                                    request.setDestinationUri(Uri.fromFile(apkFile));
                                    final DownloadManager downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
                                    if (downloadManager != null) {
                                        // The id returned here is stored as "id". The write below
                                        // calls clear() first, so keys from an earlier update such
                                        // as "blocked" are gone, and it uses commit() because
                                        // commit's boolean result decides whether this download is
                                        // kept.
                                        final long enqueue = downloadManager.enqueue(request);
                                        // the download is dropped again if its state cannot be saved
                                        if (!sharedPreferences.edit().clear().putLong("id", enqueue).putString("path", apkFile.getCanonicalPath()).putString("version", version).putString("hash", updateInfo.sha256).putString("url", downloadUrl).commit()) {
                                            downloadManager.remove(enqueue);
                                            throw new IOException("update state");
                                        }
                                        Toast.makeText(activity, "\u66f4\u65b0\u5df2\u5f00\u59cb\u4e0b\u8f7d\uff0c\u5b8c\u6210\u540e\u5c06\u6821\u9a8c\u5e76\u5b89\u88c5", Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        throw new IOException("download service unavailable");
                                    }
                                }
                                else {
                                    throw new IOException("download directory");
                                }
                            }
                            catch (Exception ex) {
                                // Every failure above ends here with the same message, including
                                // the IOExceptions for a missing directory, a missing download
                                // service or unsaved state, and the dialog handling below is
                                // skipped.
                                activity.showError(str);
                                return;
                            }
                        }
                        // Reached after a resume or a successful enqueue. When hasUpdate is false
                        // the dialog closes and the splash task, if any, runs; otherwise the
                        // dialog stays open.
                        if (!updateInfo.hasUpdate) {
                            updateManager.dialog.dismiss();
                            if (splashTask != null) {
                                splashTask.run();
                            }
                        }
                        return;
                    }
                    // Reached only when the URL fails the webHosts check.
                    str = "\u66f4\u65b0\u5730\u5740\u4e0d\u5728 HTTPS \u767d\u540d\u5355\u5185\uff0c\u5df2\u62d2\u7edd\u4e0b\u8f7d";
                    activity.showError(str);
                }
                return;
            }
        }
    }

    public ActionClickListener(Object target, Object data, Object extra, byte kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
        this.extra = extra;
    }
}
