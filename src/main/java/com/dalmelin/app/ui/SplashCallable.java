/*
 * Runs the splash screen's two background steps, selected by kind. Kind 0 initializes the app and
 * fetches the bootstrap. It then turns the checker's data into an UpdateInfo, or throws a
 * MAINTENANCE ApiException when the overrides set "maintenance" to true. Any other kind performs
 * the backend handshake and, for a logged-in user, refreshes the session, then answers
 * isLoggedIn().
 */
package com.dalmelin.app.ui;

import android.content.pm.PackageManager;

import app.util.ApiService;
import app.util.ApiException;
import app.util.UpdateInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.Callable;

public final class SplashCallable implements Callable {
    public final byte kind;
    public final SplashActivity activity;

    public SplashCallable(SplashActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object call() throws PackageManager.NameNotFoundException, IOException, GeneralSecurityException, ApiException {
        switch (this.kind) {
            case 0:
                activity.app.initialize();
                try {
                    activity.app.apiClient.fetchBootstrap();
                } catch (Exception e) {
                    if (activity.app.errorMessage != null) {
                        throw e;
                    }
                }
                Map config = activity.app.checker.overrides;
                if (Boolean.TRUE.equals(config.get("maintenance"))) {
                    throw new ApiException("MAINTENANCE", 0);
                }
                return UpdateInfo.fromResponse(activity.app.checker);
            default:
                ((ApiService) activity.app.apiClient.backend).handshake();
                if (activity.app.isLoggedIn()) {
                    try {
                        ((ApiService) activity.app.apiClient.backend).refreshSession();
                    } catch (ApiException e) {
                        String code = e.code;
                        // These three codes end the session locally: the tokens are dropped and
                        // the result comes from isLoggedIn() after that logout. Any other code is
                        // rethrown to the caller.
                        if (!code.equals("REFRESH_INVALID") && !code.equals("DEVICE_REVOKED") && !code.equals("UNAUTHORIZED")) {
                            throw e;
                        }
                        activity.app.tokenStore.logout();
                    }
                }
                return activity.app.isLoggedIn();
        }
    }
}
