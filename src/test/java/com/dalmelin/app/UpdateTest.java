package com.dalmelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.dalmelin.app.ui.LoginActivity;
import com.dalmelin.app.ui.SplashActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util.AuroraHelper;
import app.util.CryptoUtil;
import stubs.ApiStandIn;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    App app;
    ApiStandIn api;

    @Before public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        api = Host.setUp(app);
    }

    @After public void restore() {
        api.latestVersion = "1.0.16";
        api.minVersion = "1.0.0";
    }

    /** Starts the app as a user would; the splash check offers the update in a dialog. */
    AlertDialog splashDialog() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Polls until a dialog exists instead of assuming the check has finished when setup()
        // returns.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static boolean shown(Button b) {
        // A null button and a hidden button both count as not shown, so the required-update test
        // holds whether the dialog leaves out the negative button or hides it.
        return b != null && b.getVisibility() == View.VISIBLE;
    }

    @Test public void newerVersionIsOfferedAndCanWait() throws Exception {
        // 1.0.17 is newer than the default latest version but the minimum stays 1.0.0, so the
        // update is offered and can be put off.
        api.latestVersion = "1.0.17";
        AlertDialog d = splashDialog();
        assertEquals("发现新版本", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().startsWith("版本 1.0.17\n"));
        assertEquals("立即更新", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(shown(d.getButton(AlertDialog.BUTTON_NEGATIVE)));
        assertEquals("稍后", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test public void requiredUpdateHasNoLater() throws Exception {
        api.latestVersion = "1.0.18";
        // Raising the minimum to 1.0.17 turns the same kind of offer into "必须更新": no negative
        // button and no cancelling.
        api.minVersion = "1.0.17";
        AlertDialog d = splashDialog();
        assertEquals("必须更新", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().startsWith("版本 1.0.18\n"));
        assertFalse(shown(d.getButton(AlertDialog.BUTTON_NEGATIVE)));
        assertFalse(shadowOf(d).isCancelable());
    }

    @Test public void downloadWithWrongHashIsRefusedAndRemoved() throws Exception {
        app.initialize();
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update-1.0.17.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "not the expected package".getBytes());
        String right = CryptoUtil.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())));
        // Swaps every occurrence of the first hex character, so the result is still 64 hex
        // characters but differs from the real digest. For example, a digest starting with 'a' has
        // each 'a' turned into '0'; one starting with '0' has each '0' turned into '1'.
        String wrong = right.replace(right.charAt(0), right.charAt(0) == '0' ? '1' : '0');
        // Checks the verifier directly on both digests before the screen flow is given the wrong
        // one.
        assertTrue(AuroraHelper.verifyFileSha256(apk, right));
        assertFalse(AuroraHelper.verifyFileSha256(apk, wrong));
        // A finished download recorded as UpdateManager keeps it; the next screen start verifies it.
        app.getSharedPreferences("apk_update", 0).edit().putLong("id", 7).putString("path", apk.getCanonicalPath())
                .putString("hash", wrong).putString("version", "1.0.17")
                .putString("url", "https://" + ApiStandIn.WEB_HOST + "/app.apk").putBoolean("ready", true).commit();
        // Starting the screen makes the app find the "ready" record and verify the stored file
        // against the stored hash.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Deletion of the file comes before the dialog is awaited, so both effects of a rejection
        // are seen.
        Host.await(() -> !apk.exists());
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("更新包校验不匹配或签名无效，已删除文件，请重新下载",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The rejected download's record is cleared along with the file.
        assertFalse(app.getSharedPreferences("apk_update", 0).contains("id"));
    }

    @Test public void verifiedDownloadOpensInstallerThroughFileProvider() throws Exception {
        app.initialize();
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update-1.0.17.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "the expected package".getBytes());
        String hash = CryptoUtil.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())));
        // Robolectric parses no archive: the package manager answers with this app's name and signer at 1.0.17.
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionName = "1.0.17";
        archive.setLongVersionCode(18);
        // The archive claims the installed app's own signing info, so package name, signer and
        // version all match what the app expects.
        archive.signingInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getCanonicalPath(), archive);
        // The shadow package manager reports that this app may request package installs.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        app.getSharedPreferences("apk_update", 0).edit().putLong("id", 8).putString("path", apk.getCanonicalPath())
                .putString("hash", hash).putString("version", "1.0.17")
                .putString("url", "https://" + ApiStandIn.WEB_HOST + "/app.apk").putBoolean("ready", true).commit();
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The record disappearing marks that verification has finished, so the started activity
        // can be read only after it.
        Host.await(() -> !app.getSharedPreferences("apk_update", 0).contains("id"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://" + com.dalmelin.app.AuroraFileProvider.AUTHORITY + "/downloads/update-1.0.17.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A verified package is kept for the installer, and no error dialog appears.
        assertTrue(apk.exists());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
