/*
 * Robolectric tests of where SplashActivity leads on start-up: login with no session or a rejected
 * refresh token, and home with a stored session. They also cover the update offer, a maintenance
 * notice, a stale bootstrap and a foreign signing certificate. setUp only wires the app to the
 * api. Tests needing a session call initialize and sign in themselves, while the rest let the
 * splash screen drive start-up. Switches set on api are reset in finally blocks so later tests see
 * the defaults.
 */
package com.dalmelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;


import com.dalmelin.app.ui.HomeActivity;
import com.dalmelin.app.ui.LoginActivity;
import com.dalmelin.app.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ApiStandIn;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    ApiStandIn api;
    App app;

    @Before public void setUp() throws Exception {
        app = (App) org.robolectric.RuntimeEnvironment.getApplication();
        api = Host.setUp(app);
    }

    @Test public void firstStartLandsOnLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // initialize is never called here, yet app.checker must be set once the splash screen has
        // moved on.
        assertNotNull(app.checker);
    }

    /**
     * Builds a splash screen, waits for it to start the next screen and returns that screen's
     * class name, removing the intent from the queue.
     */
    String nextAfterSplash() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test public void storedSessionLandsOnHome() throws Exception {
        String mail = "u" + System.nanoTime() + "@mail.example.com";
        api.addAccount(mail, "secret123");
        app.initialize();
        // The sign-in stores a session before the splash starts, so it must lead to HomeActivity
        // and stay logged in.
        app.apiClient.signIn(mail, "secret123", null, false);
        assertEquals(HomeActivity.class.getName(), nextAfterSplash());
        assertTrue(app.isLoggedIn());
    }

    @Test public void rejectedRefreshTokenLogsOutAndLandsOnLogin() throws Exception {
        app.initialize();
        // A refresh token the api cannot accept must log the app out and send the splash screen to
        // login.
        app.tokenStore.storeSecret("refresh_token", "not-a-token");
        assertEquals(LoginActivity.class.getName(), nextAfterSplash());
        assertFalse(app.isLoggedIn());
    }

    @Test public void newerVersionOffersUpdateAndLaterGoesOn() throws Exception {
        // Setting 1.0.17, above the 1.0.16 restored in finally, brings up the update dialog.
        // Nothing starts while it is open, and its negative button carries on to login.
        api.latestVersion = "1.0.17";
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("发现新版本", shadowOf(d).getTitle().toString());
            assertNull(shadowOf(splash).peekNextStartedActivity());
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Host.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
            assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            api.latestVersion = "1.0.16";
        }
    }

    AlertDialog splashDialog(SplashActivity splash) throws Exception {
        // Waits for a dialog or a started screen, so a splash that moves on fails fast at
        // assertNull instead of timing out.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(splash).peekNextStartedActivity() != null);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void maintenanceShowsServerMessageAndStops() throws Exception {
        api.maintenance = true;
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertEquals("服务维护中，请稍后再试", shadowOf(splashDialog(splash)).getMessage().toString());
        } finally {
            api.maintenance = false;
        }
    }

    @Test public void staleBootstrapIsNotTrusted() throws Exception {
        // With the api's clockOffset at -3600 the splash must stop at a dialog instead of moving
        // on.
        api.clockOffset = -3600;
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertNotNull(splashDialog(splash));
        } finally {
            api.clockOffset = 0;
        }
    }

    @Test public void foreignSigningCertificateBlocksStart() throws Exception {
        SigningInfo other = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(other).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        // Replaces the package's signing info with one certificate other than the app's. Start-up
        // must then stop at the security-check dialog, record errorMessage and leave initialized
        // false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = other;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("安全校验未通过", shadowOf(splashDialog(splash)).getTitle().toString());
        assertNotNull(app.errorMessage);
        assertFalse(app.initialized);
    }
}
