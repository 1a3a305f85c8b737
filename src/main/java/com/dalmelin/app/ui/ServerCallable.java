/*
 * Makes one API request off the UI thread, picked by the mode byte; the string input is a device
 * id, an email or a redeem code. Mode 1 revokes a device for a ProfileActivity and returns the
 * response. Mode 0 requests an email code for an EmailCodeCooldown and returns true. Any other
 * mode posts a RedeemActivity code and returns the response. The target must be the class its mode
 * expects, or the cast throws ClassCastException.
 */
package com.dalmelin.app.ui;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ApiException;
import app.util.SecureVault;

public final class ServerCallable implements Callable {
    public final byte mode;
    public final Object target;
    public final String input;

    public ServerCallable(Object serverObject, String resourceUrl, byte type) {
        mode = type;
        target = serverObject; input = resourceUrl;
    }

    @Override public final Object call() throws
            IOException, GeneralSecurityException, ApiException, JSONException {
        Object object;
        byte type = mode;
        String token = input;
        Object target = this.target;
        switch (type) {
            case 1:
                    final ProfileActivity activity = (ProfileActivity) target;
                    // The id goes into the path as given, without trimming, and this request
                    // passes true as the last flag where the others pass false.
                    return activity.app.apiClient.postJson("/devices/" + token + "/revoke",
                            new JSONObject(), true);
            case 0: final JSONObject body;
                    // The cooldown's register flag picks the register-code or the forgot-password
                    // endpoint; both send the email lowercased and trimmed.
                    boolean isRegister = ((EmailCodeCooldown) target).register;
                    BaseActivity codeActivity = ((EmailCodeCooldown) target).activity;
                    if (isRegister) {
                        object = codeActivity.app.apiClient;
                        body = new JSONObject()
                                .put("email", token.toLowerCase(Locale.ROOT).trim());
                        ((SecureVault) object).postJson("/auth/register/code", body, false);
                    } else {
                        object = codeActivity.app.apiClient;
                        body = new JSONObject()
                                .put("email", token.toLowerCase(Locale.ROOT).trim());
                        ((SecureVault) object).postJson("/auth/password/forgot/code", body,false);
                    }
                    // true is autoboxed to Boolean.TRUE, the result of any successful code
                    // request.
                    object = true;
                    break;

            default:
                    final BaseActivity redeemActivity = (RedeemActivity) target;
                    object = redeemActivity.app.apiClient.postJson("/redeem", new JSONObject()
                            .put("code", token.trim().toUpperCase(Locale.ROOT)),false);
        } return object;
    }
}
