/*
 * Handles a profile task result according to the action byte: opening the payment portal,
 * confirming a tunnel key reset, reporting a cancelled renewal, finishing logout, or reloading the
 * account. Cases 0 and 2 cast the result to a Map, and the other cases ignore it.
 */
package app.core;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import com.dalmelin.app.ui.LoginActivity;
import com.dalmelin.app.ui.PaymentActivity;
import com.dalmelin.app.ui.ProfileActivity;

import java.util.Map;

import app.util.AuroraHelper;
import app.util.Json;

public final class ProfileResultHandler implements ResultCallback
{
    public ProfileResultHandler(ProfileActivity activity, byte action)
    {
        this.action = action;
        this.activity = activity;
    }

    public final byte action;

    public final ProfileActivity activity;

    @Override
    public void accept(Object result)
    {
        byte action = this.action;
        ProfileActivity activity = this.activity;
        switch (action) {
            case 0:
                Map portal = (Map) result;
                // Only the URL is passed, unlike the order extras that PaymentLauncher supplies.
                Intent intent = new Intent(activity, PaymentActivity.class);
                intent.putExtra("url", Json.getString(portal, "portal_url"));
                activity.startActivity(intent);
                return;
            case 1:
                AuroraHelper.showToast(activity, "隧道密钥已重置");
                return;
            case 2:
                Map subscription = (Map) result;
                // A subscription without current_period_end is formatted as 0.
                AuroraHelper.showAlert(activity, "已取消后续续费", "权益保留至 " + AuroraHelper.formatDateTime(Json.optLong(subscription, "current_period_end", 0L)));
                activity.loadAccount();
                return;
            case 3:
                // A runtime failure while clearing WebView cookies and storage is ignored, so the
                // user still reaches the login screen.
                try {
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                    WebStorage.getInstance().deleteAllData();
                } catch (RuntimeException e) {
                }
                activity.go(LoginActivity.class, true);
                return;
            default:
                activity.loadAccount();
                return;
        }
    }
}
