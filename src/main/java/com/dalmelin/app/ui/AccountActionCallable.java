/*
 * Runs one of two account requests off the UI thread, picked by the mode byte set at construction.
 * Mode 0 treats the activity as a ForgotPasswordActivity and posts a password reset. Any other
 * mode treats it as a RegisterActivity and signs in through the API client. Each path returns
 * Boolean.TRUE only when the call finishes without throwing; client and JSON exceptions propagate
 * to the caller.
 */
package com.dalmelin.app.ui;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ApiException;

public final class AccountActionCallable implements Callable {
    public final byte mode;
    public final BaseActivity activity;
    public final String email;
    public final String code;
    public final String newPassword;

    public AccountActionCallable(BaseActivity baseActivity, String emailAddress,
                          String verificationCode, String password, byte type) {
        mode = type; activity = baseActivity;
        email = emailAddress; code = verificationCode; newPassword = password;
    }

    @Override public final Object call() throws
            IOException, GeneralSecurityException, ApiException, JSONException {
        byte type = this.mode;
        String password = this.newPassword;
        String verificationCode = this.code;
        String emailAddress = this.email;
        BaseActivity activity = this.activity;
        switch (type) {
            case 0:
                // The mode must match the activity's real type, or this cast (or the one in the
                // default branch) throws ClassCastException.
                final ForgotPasswordActivity forgotPassword = (ForgotPasswordActivity) activity;
                forgotPassword.app.apiClient.postJson("/auth/password/reset", new JSONObject()
                                .put("email", emailAddress.toLowerCase(Locale.ROOT).trim())
                                .put("code", verificationCode).put("new_password", password), false);
                return Boolean.TRUE;
            default:
                final RegisterActivity registerActivity = (RegisterActivity) activity;
                registerActivity.app.apiClient.signIn(emailAddress, verificationCode, password, true);
                return Boolean.TRUE;
        }
    }
}
