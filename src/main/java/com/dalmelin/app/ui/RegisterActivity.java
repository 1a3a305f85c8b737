/*
 * Builds the registration form: an email field, the EmailCodeCooldown code row, password and
 * confirmation fields, a terms checkbox, and three RegisterAction rows. The rows view the terms,
 * submit, and return to login. If the app is not yet initialized, it sends the user to the splash
 * screen. onDestroy clears the cooldown handler so queued ticks stop updating this screen's views.
 */
package com.dalmelin.app.ui;

import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import app.util.AuroraHelper;
import app.util.RegisterAction;

public final class RegisterActivity extends BaseActivity {
    public EditText emailInput;
    public EditText passwordInput;
    public EditText confirmPasswordInput;
    public CheckBox termsCheckBox;
    public EmailCodeCooldown emailCodeHelper;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout("创建账号");
        if (!app.initialized) { go(SplashActivity.class, true); return; }
        emailInput = AuroraHelper.createEditText(this, "邮箱",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordInput = AuroraHelper.createEditText(this, "密码：8–72 位，含字母和数字", InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordInput = AuroraHelper.createEditText(this, "确认密码", InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(emailInput);
        // Created after the email field and before the password fields, because its constructor
        // appends the code row to content where it is called.
        emailCodeHelper = new EmailCodeCooldown(this, emailInput, true);
        content.addView(passwordInput);
        content.addView(confirmPasswordInput);
        termsCheckBox = new CheckBox(this);
        termsCheckBox.setText("我已阅读并同意服务条款和隐私说明");
        termsCheckBox.setTextColor(0xffe8eef8);
        content.addView(termsCheckBox);
        action("查看服务条款与隐私说明", new RegisterAction( this, (byte) 0));
        action("注册并登录", new RegisterAction( this, (byte) 1));
        action("返回登录",new RegisterAction( this, (byte) 2));
    }

    @Override public void onDestroy() {
        if (emailCodeHelper != null) emailCodeHelper.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
