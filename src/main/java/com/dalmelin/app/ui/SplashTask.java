/*
 * Startup work for the splash screen. Action 0 loads config, initializes the API, stops on a
 * maintenance flag and parses update info from the config. Any other action performs the handshake
 * and reports whether a session exists after refreshing it.
 */
package com.dalmelin.app.ui;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;

import app.core.ApiException;
import app.core.SecureApiClient;
import app.core.UpdateInfo;

public final class SplashTask implements Callable {
    public final byte action;
    public final SplashActivity activity;

    public SplashTask(SplashActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }
    /**
     * With a session, a refresh that fails with REFRESH_INVALID, DEVICE_REVOKED or UNAUTHORIZED
     * clears the store instead of failing. Other ApiExceptions propagate, and hasSession() is read
     * again afterwards.
     */
    @Override
    public final Object call() throws PackageManager.NameNotFoundException, IOException, GeneralSecurityException, ApiException {
        byte action = this.action;
        BaseActivity activity = this.activity;
        // Initialize errors are swallowed unless startupError is set. Only a maintenance flag
        // equal to Boolean.TRUE throws the MAINTENANCE error.
        if (action == 0) { activity.app.loadConfig(); try { activity.app.api.initialize(); } catch (Exception e) { if (activity.app.startupError != null) throw e; } Object maintenance = activity.app.config.remoteFlags.get("maintenance"); if (Boolean.TRUE.equals(maintenance)) { throw new ApiException("MAINTENANCE", 0); } return UpdateInfo.parse(activity.app.config); } else {
            ((SecureApiClient) activity.app.api.client).handshake(); if (activity.app.hasSession()) { try { ((SecureApiClient) activity.app.api.client).refreshSession(); } catch (ApiException exception) { String code = exception.code; if ("REFRESH_INVALID".equals(code) || code.equals("DEVICE_REVOKED") || "UNAUTHORIZED".equals(code)) activity.app.store.clear(); else throw exception; } } return Boolean.valueOf(activity.app.hasSession());
        }
    }
}
