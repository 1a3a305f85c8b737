/*
 * Background load for the home screen (kind 0, the only kind its callers use): the account from
 * /me (fetchProfile also syncs the server clock) and the saved node name, for UiUpdater 0.
 */
package com.dalmelin.app.ui;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;

import app.util.ApiException;
import app.util.Json;

public final class ActivityDataLoader implements Callable {
    public final byte kind;
    public final BaseActivity activity;

    public ActivityDataLoader(BaseActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object call() throws IOException, GeneralSecurityException, ApiException {
        return Json.mapOf("me", activity.app.apiClient.fetchProfile(),
                "node_name", activity.app.tokenStore.readSecret("node_name"));
    }
}
