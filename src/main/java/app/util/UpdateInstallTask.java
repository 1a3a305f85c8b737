/*
 * Acts on the verification outcome from ApkVerifyTask on the update screen's handler. It clears
 * the downloading flag and ignores results whose download id is not the one saved under "id". It
 * reports a failed check; otherwise it marks the update ready and, while the screen is active,
 * launches the system installer. Without install permission, it sends the user to the
 * unknown-sources settings page once, using the "blocked" preference as the guard.
 */
package app.util;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.dalmelin.app.AuroraFileProvider;
import com.dalmelin.app.ui.UpdateManager;

import java.io.File;

public final class UpdateInstallTask implements Runnable {

    public final UpdateManager screen;
    public final long downloadId;
    public final boolean verified;
    public final File apkFile;

    public UpdateInstallTask(UpdateManager screen, long downloadId, boolean verified, File apkFile) {
        this.screen = screen;
        this.downloadId = downloadId;
        this.verified = verified;
        this.apkFile = apkFile;
    }

    @Override
    public void run() {
        final var apkFile = this.apkFile;
        // Cleared before any check, so even stale or failed results end the downloading state.
        UpdateManager.downloading.set(false);
        final var screen = this.screen;
        final var preferences = screen.prefs;
        // A result is dropped when no id is stored or the stored id differs. For example, stored
        // id 42 and downloadId 41 return here with nothing shown.
        if (!preferences.contains("id") || preferences.getLong("id", -1L) != downloadId) {
            return;
        }
        if (!verified) {
            screen.failUpdate("更新包校验不匹配或签名无效，已删除文件，请重新下载");
            return;
        }
        // Recorded even if the screen is no longer active and no installer is started.
        preferences.edit().putBoolean("ready", true).apply();
        if (screen.isActive()) {
            final var activity = screen.activity;
            if (!screen.isActive()) {
                return;
            }
            // The installer is launched only when the app may request package installs.
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                try {
                    final var uri = AuroraFileProvider.uriForFile(activity, apkFile);
                    final var intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive");
                    // ClipData carries the content URI along with FLAG_GRANT_READ_URI_PERMISSION
                    // so the installer can read the file.
                    intent.setClipData(ClipData.newRawUri("DalmeLin update", uri));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                    // Clears every update preference, including "id", "ready" and "blocked", once
                    // the installer has been started.
                    preferences.edit().clear().apply();
                } catch (Exception e) {
                    // Setting "blocked" keeps later runs without install permission from reopening
                    // the settings page.
                    preferences.edit().putBoolean("blocked", true).apply();
                    activity.showError("系统无法打开安装程序，请检查未知来源权限后再次点立即更新");
                }
            } else if (preferences.getBoolean("blocked", false)) {
            } else {
                // Reached only when "blocked" is unset, so the settings page opens at most once
                // until the preferences are cleared.
                preferences.edit().putBoolean("blocked", true).putBoolean("settings", true).apply();
                Toast.makeText(activity, "请允许 DalmeLin 安装未知应用，返回后自动继续安装", Toast.LENGTH_LONG).show();
                try {
                    // The package URI opens the unknown-sources setting for this app itself.
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception e) {
                    activity.showError("无法打开授权页，请在系统设置中允许本应用安装未知应用，再点立即更新");
                }
            }
        }
    }
}
