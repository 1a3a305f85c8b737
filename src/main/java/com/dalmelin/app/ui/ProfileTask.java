/*
 * Background work for the profile screen, chosen by the action byte. Action 0 loads the current
 * user and the device list, 1 stores null under wg_private, 2 cancels the subscription, and 3 logs
 * out and clears local session data. Any other value requests the subscription portal.
 */
package com.dalmelin.app.ui;

import com.dalmelin.app.App;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;

import app.core.ApiException;
import app.core.JsonParser;
import app.core.SecureApiClient;

import org.json.JSONObject;

public final class ProfileTask implements Callable {
    public final byte action;
    public final ProfileActivity activity;

    public ProfileTask(ProfileActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }
    @Override
    public final Object call() throws IOException, GeneralSecurityException, ApiException {
    byte action = this.action;
        ProfileActivity activity = this.activity;
        if (action == 0) {
            // Both requests run in turn; if either throws, the exception propagates and no map is
            // returned.
            return JsonParser.mapOf("me", activity.app.api.getCurrentUser(), "devices", activity.app.api.getList("/devices"));
        } else if (action == 2) {
            return activity.app.api.post("/subscriptions/cancel", new JSONObject(), false);
        } else if (action == 1) {
            activity.app.store.put("wg_private", null); return Boolean.TRUE;
        } else if (action == 3) {
            // Local session data is cleared even when the logout request fails
            try {
                // These casts sit outside the inner try, so if one fails the outer catch swallows
                // it and neither clearSession nor store.clear runs.
                SecureApiClient client = (SecureApiClient) activity.app.api.client;
                App owner = (App) activity.app.api.app;
                try {
                    activity.app.api.post("/auth/logout", new JSONObject(), false);
                } finally {
                    client.clearSession();
                    owner.store.clear();
                }
            } catch (Exception ignored) {}
            // TRUE is returned whatever happened above.
            return Boolean.TRUE;
        } else {
            return activity.app.api.post("/subscriptions/portal", new JSONObject(), false);
        }
    }
}
