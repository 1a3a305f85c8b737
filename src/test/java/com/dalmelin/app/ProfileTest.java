/*
 * Robolectric tests of the account screens: redeeming a code, the profile's account, plan, expiry
 * and device rows, and logout. They also cover revoking another device, resetting the tunnel key,
 * cancelling auto-renew, and a revoked device being sent back to login. setUp signs in a fresh
 * account. Each test builds an activity, waits until isTaskRunning is false and acts on views
 * found by their exact text. It then checks the api's account records, the app's tokenStore, the
 * latest dialog or toast and the next started activity.
 */
package com.dalmelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmelin.app.ui.LoginActivity;
import com.dalmelin.app.ui.ProfileActivity;
import com.dalmelin.app.ui.RedeemActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import app.util.AuroraHelper;
import app.util.SecureVault;
import stubs.ApiStandIn;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    App app;
    ApiStandIn api;
    String email;

    @Before public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        api = Host.setUp(app);
        app.initialize();
        email = "prof" + System.nanoTime() + "@example.com";
        api.addAccount(email, "Passw0rd1");
        app.apiClient.signIn(email, "Passw0rd1", null, false);
    }

    /**
     * Returns the first TextView in pre-order whose whole text equals text, or null; the loop
     * stops at the first hit.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        View b = null;
        for (int i = 0; b == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            b = find(((ViewGroup) root).getChildAt(i), text);
        return b;
    }

    /**
     * String.valueOf turns a null message into "null", so a dialog without one fails assertEquals
     * with a readable value.
     */
    static String latestMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test public void redeemCodeOnceThenServerRefusesAndShortCodeIsRejected() throws Exception {
        RedeemActivity r = Robolectric.buildActivity(RedeemActivity.class).setup().get();
        View redeem = find(r.content, "立即兑换");
        // Clicking normalises the input before any task runs: " welcome-30 " becomes WELCOME30,
        // trimmed, without the hyphen and upper-cased.
        r.codeInput.setText(" welcome-30 ");
        redeem.performClick();
        assertEquals("WELCOME30", r.codeInput.getText().toString());
        Host.await(() -> !r.isTaskRunning());
        assertEquals("兑换成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("month", api.accounts.get(email).planCode);

        r.codeInput.setText("WELCOME30");
        redeem.performClick();
        Host.await(() -> !r.isTaskRunning());
        assertEquals("该账号已使用过此兑换码", latestMessage());

        // This input is refused locally: no task starts and the invalid-code message shows at
        // once.
        r.codeInput.setText("a-b c");
        redeem.performClick();
        assertFalse(r.isTaskRunning());
        assertEquals("请输入有效兑换码", latestMessage());
    }

    @Test public void profileShowsAccountPlanExpiryAndDevices() throws Exception {
        // The expiry is 864000 past api.now(), ten days if it counts seconds.
        long expires = api.now() + 10 * 86400L;
        api.setEntitlement(email, "year", expires, false);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Host.await(() -> !p.isTaskRunning());
        // Three lines: the account email, the plan name for "year", and the expiry formatted by
        // AuroraHelper.formatDateTime.
        assertEquals("账号：" + email + "\n套餐：年付套餐\n到期：" + AuroraHelper.formatDateTime(expires),
                p.accountText.getText().toString());
        assertNotNull(find(p.actionsLayout, "已登录设备"));
        assertNotNull(find(p.actionsLayout, SecureVault.deviceModel() + "（本机）"));
    }

    @Test public void logoutReturnsToLoginAndForgetsTokens() throws Exception {
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Host.await(() -> !p.isTaskRunning());
        assertTrue(app.isLoggedIn());
        find(p.content, "退出登录").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Host.await(() -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.isLoggedIn());
        assertNull(app.tokenStore.readSecret("refresh_token"));
    }

    /** Confirms the dialog the button opens and runs the main looper. */
    static void confirm(View button, String positive) {
        button.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The positive label is checked before clicking, so a different dialog fails the test
        // instead of being confirmed.
        assertEquals(positive, d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void anotherDeviceIsRevokedAndLeavesTheList() throws Exception {
        // Keeps this device's id and Build.MODEL so both can be restored after the second sign-in.
        String own = app.tokenStore.readSecret("device_id"), other = "second-" + System.nanoTime(), model = Build.MODEL;
        // The shared tokenStore's device_id and the model are swapped so the api registers a
        // second device under model "Second"; finally restores both even if that sign-in throws.
        app.tokenStore.storeSecret("device_id", other);
        ShadowBuild.setModel("Second");
        try {
            new SecureVault(app, (byte) 1).signIn(email, "Passw0rd1", null, false); // the same account on a second device
        } finally {
            ShadowBuild.setModel(model);
            app.tokenStore.storeSecret("device_id", own);
        }
        // Signs in again under the restored device id, so the session the profile uses is this
        // device's.
        app.apiClient.signIn(email, "Passw0rd1", null, false);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Host.await(() -> !p.isTaskRunning());
        // The revoke row names the other device by Build.MANUFACTURER and the model set above.
        String revoke = "撤销设备：" + Build.MANUFACTURER + " Second";
        assertNotNull(find(p.actionsLayout, SecureVault.deviceModel() + "（本机）"));
        confirm(find(p.actionsLayout, revoke), "撤销");
        Host.await(() -> !p.isTaskRunning());
        // Only the other device is revoked on the api, its row disappears, and this device's row
        // stays.
        assertTrue(api.accounts.get(email).devices.get(other).revoked);
        assertFalse(api.accounts.get(email).devices.get(own).revoked);
        assertNull(find(p.actionsLayout, revoke));
        assertNotNull(find(p.actionsLayout, SecureVault.deviceModel() + "（本机）"));
    }

    @Test public void tunnelKeyResetWaitsForDisconnectThenClearsKey() throws Exception {
        app.tokenStore.storeSecret("wg_private", "old-key");
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Host.await(() -> !p.isTaskRunning());
        // With state set to 5 the reset is refused without starting a task and the key stays.
        // finally restores state 1, under which the same confirm clears the key and shows a toast.
        app.tunnelManager.state = 5;
        try {
            confirm(find(p.content, "重置设备隧道密钥"), "重置");
            assertFalse(p.isTaskRunning());
            assertEquals("请先断开 VPN", latestMessage());
            assertEquals("old-key", app.tokenStore.readSecret("wg_private"));
        } finally {
            app.tunnelManager.state = 1;
        }
        confirm(find(p.content, "重置设备隧道密钥"), "重置");
        Host.await(() -> !p.isTaskRunning());
        assertNull(app.tokenStore.readSecret("wg_private"));
        assertEquals("隧道密钥已重置", ShadowToast.getTextOfLatestToast());
    }

    @Test public void cancellingAutoRenewKeepsAccessToPeriodEnd() throws Exception {
        long expires = api.now() + 20 * 86400L;
        // The last argument turns auto-renew on, which the account text shows as a suffix.
        api.setEntitlement(email, "month_auto", expires, true);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Host.await(() -> !p.isTaskRunning());
        assertTrue(p.accountText.getText().toString().endsWith("（自动续费）"));
        confirm(find(p.content, "取消自动续费"), "确认取消");
        Host.await(() -> !p.isTaskRunning());
        // Cancelling only stops renewal: autoRenew is false on the api, the dialog names the
        // unchanged expiry, and the account text now ends with that expiry instead of the suffix.
        assertFalse(api.accounts.get(email).autoRenew);
        assertEquals("已取消后续续费", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("权益保留至 " + AuroraHelper.formatDateTime(expires), latestMessage());
        assertTrue(p.accountText.getText().toString().endsWith("到期：" + AuroraHelper.formatDateTime(expires)));
    }

    /** The screen's task ended the session: message shown, tokens forgotten on the executor, login opened. */
    void sentToLogin(ProfileActivity p, String message) throws Exception {
        // Both conditions are awaited together, so the message and the login intent are read only
        // after the task has ended.
        Host.await(() -> !p.isTaskRunning() && shadowOf(p).peekNextStartedActivity() != null);
        assertEquals(message, latestMessage());
        assertEquals(LoginActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertTrue(p.isFinishing());
        Host.await(() -> !app.isLoggedIn());
        assertNull(app.tokenStore.readSecret("refresh_token"));
    }

    @Test public void revokedDeviceIsSentToLoginOnRefresh() throws Exception {
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Host.await(() -> !p.isTaskRunning());
        assertNull(shadowOf(p).peekNextStartedActivity());
        // Revokes this device directly in the api's record; the next refresh must end the session
        // with the revoked-device message.
        api.accounts.get(email).devices.get(app.tokenStore.readSecret("device_id")).revoked = true;
        ((app.util.ApiService) app.apiClient.backend).resetSession(); // the refresh itself is refused
        find(p.content, "刷新账号与设备").performClick();
        sentToLogin(p, "此设备已被撤销，请重新登录");
    }
}
