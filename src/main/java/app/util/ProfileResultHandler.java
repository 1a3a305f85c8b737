/*
 * Handles the result of a background profile operation according to the byte code given at
 * construction. Code 0 opens PaymentActivity with the returned portal_url, 1 shows a reset toast,
 * and 2 shows when paid access ends and reloads the account. Code 3 clears WebView cookies and
 * storage and then goes to LoginActivity, and any other code reloads the account. The expected
 * result type depends on the code, a Map or a Boolean, and a mismatch throws ClassCastException.
 */
package app.util;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import app.core.ResultCallback;

import com.dalmelin.app.ui.LoginActivity;
import com.dalmelin.app.ui.PaymentActivity;
import com.dalmelin.app.ui.ProfileActivity;

import java.util.Map;

public final class ProfileResultHandler implements ResultCallback {

    // 1 reset
    public final byte action;
    public final ProfileActivity activity;

    public ProfileResultHandler(ProfileActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void accept(Object result) {
        final var activity = this.activity;
        switch (action) {
            case 0 -> {
                final var response = (Map) result;
                final var intent = new Intent(activity, PaymentActivity.class);
                intent.putExtra("url", Json.getString(response, "portal_url"));
                activity.startActivity(intent);
            }
            case 1 -> {
                Boolean done = (Boolean) result;
                AuroraHelper.showToast(activity, "隧道密钥已重置");
            }
            case 2 -> {
                final var response = (Map) result;
                // A missing current_period_end falls back to 0 before being formatted.
                AuroraHelper.showAlert(activity, "已取消后续续费", "权益保留至 " + AuroraHelper.formatDateTime(Json.optLong(response, "current_period_end", 0L)));
                activity.loadAccount();
            }
            case 3 -> {
                Boolean done = (Boolean) result;
                // WebView clearing failures are swallowed so the move to the login screen still
                // happens.
                try {
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                    WebStorage.getInstance().deleteAllData();
                } catch (RuntimeException ignored) {
                }
                // Passes true to go, unlike the false used for the other screen changes.
                activity.go(LoginActivity.class, true);
            }
            default -> {
                final var response = (Map) result;
                activity.loadAccount();
            }
        }
    }
}
