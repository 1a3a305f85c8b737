/*
 * The sign-in that LoginAction 0 runs in the background: an existing account signs in with email
 * and password (no email code, not registering). It returns TRUE for ActionConsumer 1; a failure
 * propagates as an exception.
 */
package com.dalmelin.app.ui;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;

import org.json.JSONException;

import app.util.ApiException;

public final class LoginOrCreateOrderCallable implements Callable {
    public final LoginActivity activity;
    public final String email;
    public final String password;

    public LoginOrCreateOrderCallable(LoginActivity activity, String email, String password) {
        this.activity = activity;
        this.email = email;
        this.password = password;
    }

    @Override public final Object call() throws IOException, GeneralSecurityException, ApiException, JSONException {
        // signIn lowercases and trims the email and stores the refresh token.
        activity.app.apiClient.signIn(email, password, null, false);
        return Boolean.TRUE;
    }
}
