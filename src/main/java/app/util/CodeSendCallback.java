/*
 * Handles the result of an email-code request for one EmailCodeCooldown: type 0 receives success,
 * and any other type receives the failure exception. Success and rate-limit failures store a new
 * resend deadline, every path refreshes the cooldown display, and then the user is told the
 * outcome.
 */
package app.util;

import android.os.SystemClock;

import com.dalmelin.app.ui.EmailCodeCooldown;

import app.core.ResultCallback;

public final class CodeSendCallback implements ResultCallback {
    public final byte type;
    public final EmailCodeCooldown cooldown;
    public CodeSendCallback(EmailCodeCooldown ecc, byte b) {
        this.type = b; this.cooldown = ecc;}

    @Override
    public final void accept(Object obj) {
        boolean isApi;
        switch (this.type) {
            case 0:
                // The deadline is kept in preferences under the purpose key as elapsedRealtime
                // plus 60 000 ms. That clock counts from boot, so changes to the wall clock do not
                // affect it.
                this.cooldown.prefs.edit().putLong(this.cooldown.purpose, SystemClock.elapsedRealtime() + 60000L).apply();
                this.cooldown.refreshCooldown();
                AuroraHelper.showToast(this.cooldown.activity, "若邮箱可接收邮件，验证码将发送至该邮箱，请查看收件箱和垃圾邮件");
                return;
            default:
                Exception e = (Exception)obj;
                isApi = e instanceof ApiException;
                if (!isApi) {
                    this.cooldown.refreshCooldown();
                } else {
                    ApiException apiEx = (ApiException)e;
                    String errorCode = apiEx.code;
                    if (!"RATE_LIMITED".equals(errorCode) && !"CODE_RATE_LIMITED".equals(errorCode)) {
                        this.cooldown.refreshCooldown();
                    } else {
                        // Wait at least 60 seconds before another code can be requested.
                        long cooldownMillis = (long)Math.max(60, apiEx.retryAfter) * 1000L;
                        // For example, a retryAfter of 120 gives a deadline 120 000 ms ahead,
                        // while a retryAfter of 0 or 30 gives 60 000 ms.
                        this.cooldown.prefs.edit().putLong(this.cooldown.purpose, SystemClock.elapsedRealtime() + cooldownMillis).apply();
                        this.cooldown.refreshCooldown();
                    }
                }
                EmailCodeCooldown cooldown = this.cooldown;
                // API errors show the server's own message, and any other exception shows a
                // generic network-failure text.
                String errorMsg = isApi ? e.getMessage() : "验证码发送失败，请检查网络后重试";
                cooldown.activity.showError(errorMsg);
                return;
        }
    }
}
