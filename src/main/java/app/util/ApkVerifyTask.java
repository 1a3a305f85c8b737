/*
 * Checks a downloaded update APK before it may be installed. The source URL must pass
 * DeviceSigner's allowed-host check, and the file's SHA-256 must match. The archive must also
 * carry this app's package name, the expected version name, a version code above 17 and a version
 * above 1.0.16, with exactly one signer whose certificate hash matches
 * app.checker.certificateSha256. Any failed check or thrown exception leaves the file unverified.
 * The outcome is always posted to screen.handler as an UpdateInstallTask, so install handling runs
 * on the handler's thread.
 */
package app.util;

import android.content.pm.PackageManager;
import android.os.Build;

import com.dalmelin.app.AuroraFileProvider;
import com.dalmelin.app.ui.UpdateManager;

import java.io.File;
import java.security.MessageDigest;

public final class ApkVerifyTask implements Runnable {

    public final UpdateManager screen;
    public final String sourceUrl;
    public final File apkFile;
    public final String expectedSha256;
    public final String expectedVersion;
    /**
     * Carried through to UpdateInstallTask, which drops the result unless it equals the id saved
     * in preferences.
     */
    public final long downloadId;

    public ApkVerifyTask(UpdateManager screen, String sourceUrl, File apkFile, String expectedSha256, String expectedVersion, long downloadId) {
        this.screen = screen;
        this.sourceUrl = sourceUrl;
        this.apkFile = apkFile;
        this.expectedSha256 = expectedSha256;
        this.expectedVersion = expectedVersion;
        this.downloadId = downloadId;
    }

    @Override
    public void run() {
        final var sha256 = expectedSha256;
        final var expectedVersion = this.expectedVersion;
        final var screen = this.screen;
        final var app = screen.app;
        // A disallowed source URL skips every later check and reports the file as unverified.
        var verified = new DeviceSigner(app.checker.webHosts).isAllowedUrl(sourceUrl) ? apkFile : null;
        if (verified != null) {
            final var activity = screen.activity;
            try {
                AuroraFileProvider.uriForFile(activity, verified);
                // The content hash is checked before the package manager parses the archive, so a
                // mismatched file is never inspected further.
                if (!AuroraHelper.verifyFileSha256(verified, sha256)) {
                    verified = null;
                } else {
                    final var packageManager = activity.getPackageManager();
                    // From Android P on, signing certificates are requested, and older versions
                    // fall back to the signatures flag, matching how signers are read below.
                    final var packageInfo = packageManager.getPackageArchiveInfo(verified.getPath(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                    // All of these must hold. For example, version name 1.0.16 is always rejected,
                    // while 1.0.17 with code 18 passes if it equals expectedVersion. A null
                    // expectedVersion throws here, and the catch then rejects the file.
                    if (packageInfo == null
                            || !activity.getPackageName().equals(packageInfo.packageName)
                            || !expectedVersion.equals(packageInfo.versionName)
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode) <= 17L
                            || VersionUtils.compare(packageInfo.versionName, "1.0.16") <= 0) {
                        verified = null;
                    } else {
                        final var signingInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                ? packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners()
                                : packageInfo.signatures;
                        // More than one signer is rejected outright. The certificate's SHA-256 is
                        // compared as hex ignoring case, so an upper-case expected value still
                        // matches.
                        if (signingInfo == null || signingInfo.length != 1 || !CryptoUtil.toHex(MessageDigest.getInstance("SHA-256").digest(signingInfo[0].toByteArray())).equalsIgnoreCase(app.checker.certificateSha256)) {
                            verified = null;
                        }
                    }
                }
            } catch (Exception e) {
                // A missing algorithm, a parse error or any other failure is treated like a failed
                // check.
                verified = null;
            }
        }
        // Posted whether or not verification passed, and apkFile is passed even when it was
        // rejected.
        screen.handler.post(new UpdateInstallTask(screen, downloadId, verified != null, apkFile));
    }
}
