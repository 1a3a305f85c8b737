/*
 * Robolectric tests of sign-in, registration, email-code cooldown and password reset, each driven
 * through the real screens. setUp gets the api object from Host, which the tests seed with
 * accounts and read emailed codes from, and initializes the app before any screen is built. The
 * helpers click buttons by label and wait on background work through Host.await, either for the
 * next started activity or for a new alert dialog whose message is compared.
 */
package com.dalmelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalmelin.app.ui.ForgotPasswordActivity;
import com.dalmelin.app.ui.HomeActivity;
import com.dalmelin.app.ui.LoginActivity;
import com.dalmelin.app.ui.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ApiStandIn;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    ApiStandIn api;
    App app;

    @Before public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        api = Host.setUp(app);
        app.initialize();
    }

    /**
     * A new address on each call, so an account or code from one test is not found by another.
     */
    static String email() { return "u" + System.nanoTime() + "@mail.example.com"; }

    /**
     * Depth-first search for the first Button whose text equals the label; null if none matches.
     */
    static Button button(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    static String next(Activity a) throws Exception {
        // Waits for the background task to start a screen, then pops that intent and returns its
        // class name.
        Host.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.getComponent().getClassName();
    }

    static String alertAfter(Activity a, String label) throws Exception {
        // May be null when no dialog has shown yet; the wait below only needs a different latest
        // dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button(((ViewGroup) a.findViewById(android.R.id.content)), label).performClick();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test public void registerWithEmailedCodeSignsInAndGoesHome() throws Exception {
        String mail = email();
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        r.emailInput.setText(mail);
        r.emailCodeHelper.sendButton.performClick();
        // The second argument is true for the registration code and false for the reset code, as
        // these tests use it.
        Host.await(() -> api.emailCode(mail, true) != null);
        r.emailCodeHelper.codeField.setText(api.emailCode(mail, true));
        r.passwordInput.setText("secret123");
        r.confirmPasswordInput.setText("secret123");
        r.termsCheckBox.setChecked(true);
        button(r.content, "注册并登录").performClick();
        assertEquals(HomeActivity.class.getName(), next(r));
        assertTrue(app.isLoggedIn());
    }

    /**
     * Reopening the screen must restore the cooldown, so the send button stays disabled with its
     * countdown text.
     */
    @Test public void codeCooldownKeepsSendDisabledAfterReopen() throws Exception {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        r.emailInput.setText(email());
        r.emailCodeHelper.sendButton.performClick();
        Host.await(() -> !r.isTaskRunning());
        r.finish();
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertFalse(again.emailCodeHelper.sendButton.isEnabled());
        assertTrue(again.emailCodeHelper.sendButton.getText().toString().endsWith("秒后重试"));
    }

    @Test public void signInGoesHomeAndWrongPasswordShowsServerMessage() throws Exception {
        String mail = email();
        api.addAccount(mail, "secret123");
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        l.emailInput.setText(mail);
        l.passwordInput.setText("wrongpass1");
        // A wrong password must show the server's message and leave the app signed out.
        assertEquals("邮箱或密码不正确", alertAfter(l, "登录"));
        assertFalse(app.isLoggedIn());
        l.passwordInput.setText("secret123");
        button(l.content, "登录").performClick();
        assertEquals(HomeActivity.class.getName(), next(l));
        assertTrue(app.isLoggedIn());
    }

    @Test public void resetWithEmailedCodeLetsNewPasswordSignIn() throws Exception {
        String mail = email();
        api.addAccount(mail, "oldpass123");
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        f.emailInput.setText(mail);
        f.resetController.sendButton.performClick();
        Host.await(() -> api.emailCode(mail, false) != null);
        f.resetController.codeField.setText(api.emailCode(mail, false));
        f.newPasswordInput.setText("newpass456");
        f.confirmPasswordInput.setText("newpass456");
        assertEquals("密码已重置，请用新密码登录", alertAfter(f, "重置密码"));
        // The reset is checked by signing in straight through the API client with the new
        // password.
        app.apiClient.signIn(mail, "newpass456", null, false);
        assertTrue(app.isLoggedIn());
    }

    /**
     * Each step fixes one field, so every alert shows that the checks run in order: email, code,
     * password, confirmation, terms.
     */
    @Test public void registerValidationStopsAtFirstBadField() throws Exception {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        r.emailInput.setText("not-an-email");
        assertEquals("请输入有效邮箱", alertAfter(r, "注册并登录"));
        r.emailInput.setText(email());
        r.emailCodeHelper.codeField.setText("12a");
        assertEquals("请输入 6 位数字验证码", alertAfter(r, "注册并登录"));
        r.emailCodeHelper.codeField.setText("123456");
        r.passwordInput.setText("onlyletters");
        assertEquals("密码需为 8–72 位且包含字母和数字", alertAfter(r, "注册并登录"));
        r.passwordInput.setText("secret123");
        r.confirmPasswordInput.setText("secret124");
        assertEquals("两次输入的密码不一致", alertAfter(r, "注册并登录"));
        r.confirmPasswordInput.setText("secret123");
        assertEquals("请先阅读并同意服务条款和隐私说明", alertAfter(r, "注册并登录"));
        // No request is started while validation fails.
        assertFalse(r.isTaskRunning());
    }
}
