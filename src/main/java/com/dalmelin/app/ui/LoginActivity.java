/*
 * Builds the sign-in screen, or sends the user to SplashActivity when the app is not yet
 * initialized. Otherwise it adds an email field, a password field and three buttons, each backed
 * by its own LoginAction with a distinct code.
 */
package com.dalmelin.app.ui;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import app.core.LoginAction;
import app.util.AuroraHelper;

/** Existing-account sign-in, with entries for registration and password reset. */
public final class LoginActivity extends BaseActivity {
    public EditText emailInput;
    public EditText passwordInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout("欢迎回来");
        // The early return keeps the fields and buttons from being built on a screen that is
        // already being replaced.
        if (!app.initialized) {
            go(SplashActivity.class, true);
            return;
        }
        content.addView(AuroraHelper.createTextView(this, "登录后开启安全、稳定的私密网络", 16));
        // The email and password fields are kept in public fields, so other code that holds this
        // activity can read them.
        emailInput = AuroraHelper.createEditText(this, "邮箱",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordInput = AuroraHelper.createEditText(this, "密码（8–72 位）",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(emailInput);
        content.addView(passwordInput);
        action("登录", new LoginAction(this, (byte) 0));
        action("创建新账号", new LoginAction(this, (byte) 1));
        action("忘记密码？", new LoginAction(this, (byte) 2));
    }
}
