/*
 * Runs one profile-screen background operation, chosen by the kind byte given at construction. The
 * operations are opening the subscription portal, loading the profile with the device list,
 * storing null under "wg_private", cancelling the subscription, or logging out. The network
 * operations return the server's response. The local operations return Boolean.TRUE.
 */
package com.dalmelin.app.ui;

import com.dalmelin.app.App;

import app.util.ApiService;
import app.util.ApiException;
import app.util.Json;
import app.util.SecureVault;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class ProfileCallable implements Callable {
    public final byte kind;
    public final ProfileActivity activity;

    public ProfileCallable(ProfileActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object call() throws IOException, GeneralSecurityException, ApiException {
        switch (this.kind) {
            case 0:
                return activity.app.apiClient.postJson("/subscriptions/portal", new JSONObject(), false);
            case 1:
                // The two requests run in order, profile first. If either one throws, no map is
                // built and the exception leaves call().
                return Json.mapOf("me", activity.app.apiClient.fetchProfile(), "devices", activity.app.apiClient.getJson("/devices"));
            case 2:
                activity.app.tokenStore.storeSecret("wg_private", null);
                return Boolean.TRUE;
            case 3:
                return activity.app.apiClient.postJson("/subscriptions/cancel", new JSONObject(), false);
            default:
                try {
                    SecureVault apiClient = activity.app.apiClient;
                    ApiService backend = (ApiService) apiClient.backend;
                    App app = (App) apiClient.context;
                    // The finally block resets the backend session and the stored tokens even when
                    // the logout request fails. The outer catch swallows any Exception from all
                    // three steps, so logout still answers TRUE.
                    try {
                        apiClient.postJson("/auth/logout", new JSONObject(), false);
                    } finally {
                        backend.resetSession();
                        app.tokenStore.logout();
                    }
                } catch (Exception e) {
                }
                return Boolean.TRUE;
        }
    }
}
