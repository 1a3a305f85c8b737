/*
 * Password reset: the email, a code row from EmailCodeCooldown (purpose "forgot") and the new
 * password twice. ForgotPasswordTask 0 checks and submits the form through AccountActionCallable
 * mode 0, and ForgotPasswordTask 1 goes back to the login screen.
 */
package com.dalmelin.app.ui;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import app.util.AuroraHelper;
import app.util.ForgotPasswordTask;

public final class ForgotPasswordActivity extends BaseActivity {
    public EditText emailInput;
    public EditText newPasswordInput;
    public EditText confirmPasswordInput;
    public EmailCodeCooldown resetController;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout("重置密码");
        // Like registration, the reset needs the initialized app; otherwise the splash screen
        // takes over and nothing is built.
        if (!app.initialized) { go(SplashActivity.class, true); return; }
        emailInput = AuroraHelper.createEditText(this, "邮箱",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        content.addView(emailInput);
        // The code row goes directly under the email field.
        resetController = new EmailCodeCooldown(this, emailInput, false);
        newPasswordInput = AuroraHelper.createEditText(this, "新密码：8–72 位，含字母和数字",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordInput = AuroraHelper.createEditText(this, "确认新密码",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(newPasswordInput);
        content.addView(confirmPasswordInput);
        action("重置密码", new ForgotPasswordTask(this, (byte) 0));
        action("返回登录", new ForgotPasswordTask(this, (byte) 1));
    }

    @Override public void onDestroy() {
        // Stops the cooldown ticks of a screen that is going away.
        if (resetController != null) resetController.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
