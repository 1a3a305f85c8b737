/*
 * Applies the outcome of a checkout-link request to a PaymentActivity: a fetched Order when kind
 * is 0, otherwise the failure. Both paths first clear the activity's querying flag and do nothing
 * more once the activity is finished, destroyed or finishing. The caller's boolean decides whether
 * a usable checkout URL is copied or opened in a browser. Expiry is judged against the clock from
 * AuroraHelper.sharedInstance.
 */
package app.util;

import com.dalmelin.app.ui.PaymentActivity;

import java.io.IOException;

import javax.net.ssl.SSLException;

public final class PaymentResultTask implements Runnable {
    public final byte kind;
    public final PaymentActivity context;
    public final Object value;
    public final boolean waiting;

    /**
     * The parameter order differs from the field order: kind comes last.
     */
    public PaymentResultTask(PaymentActivity paymentActivity, Object obj, boolean z, byte b) {
        this.kind = b;
        this.context = paymentActivity;
        this.value = obj;
        this.waiting = z;
    }

    @Override
    public final void run() {
        byte b = this.kind;
        ServerClock serverClock = AuroraHelper.sharedInstance;
        boolean z = this.waiting;
        switch (b) {
            case (byte) 0: {
                Order order = (Order) this.value;
                PaymentActivity paymentActivity = this.context;
                paymentActivity.querying = false;
                if (!paymentActivity.finished && !paymentActivity.isDestroyed() && !paymentActivity.isFinishing()) {
                    // The URL and expiry are stored on the activity and mirrored into its intent
                    // extras before the UI refresh, so later reads of those extras match this
                    // order.
                    paymentActivity.checkoutUrl = order.checkoutUrl;
                    paymentActivity.expiresAt = order.expiresAt;
                    paymentActivity.getIntent().putExtra("url", paymentActivity.checkoutUrl).putExtra("expires_at", paymentActivity.expiresAt);
                    paymentActivity.updateExpiryText();
                    paymentActivity.updateButtons(true);
                    // An order that has already expired on arrival shows the expired result
                    // instead of being copied or opened.
                    if (paymentActivity.expiresAt <= serverClock.now()) {
                        paymentActivity.showResult("\u8ba2\u5355\u5df2\u8fc7\u671f",
                                "\u8ba2\u5355\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u4e0b\u5355", false);
                    } else if (z) {
                        paymentActivity.copyCheckoutUrl();
                    } else {
                        paymentActivity.openInBrowser();
                    }
                }
                return;
            }
            default: {
                // Any kind other than 0 expects an Exception value; any other value would fail
                // this cast.
                Exception exception2 = (Exception) this.value;
                PaymentActivity paymentActivity2 = this.context;
                paymentActivity2.querying = false;
                if (paymentActivity2.finished || paymentActivity2.isDestroyed() || paymentActivity2.isFinishing()) {
                    return;
                }
                paymentActivity2.updateButtons(true);
                boolean isApiError = exception2 instanceof ApiException;
                // Only ApiException carries a code; other exceptions use an empty code, which
                // matches none of the code checks below.
                String code = isApiError ? ((ApiException) exception2).code : "";
                long expiresAt = paymentActivity2.expiresAt;
                // Expiry takes precedence over every other outcome; an expiresAt of 0 counts as
                // unknown, so only the server code can mark the order expired in that case.
                if ("ORDER_EXPIRED".equals(code) || (expiresAt > 0L && expiresAt <= serverClock.now())) {
                    paymentActivity2.showResult("\u8ba2\u5355\u5df2\u8fc7\u671f",
                            "\u8ba2\u5355\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u4e0b\u5355", false);
                    return;
                }
                // These three codes end the flow with a not-payable result and no fallback to the
                // stored link.
                if ("ORDER_NOT_PAYABLE".equals(code) || "NOT_FOUND".equals(code) || "FORBIDDEN".equals(code)) {
                    paymentActivity2.showResult("\u8ba2\u5355\u65e0\u6cd5\u652f\u4ed8",
                            "\u8ba2\u5355\u5df2\u7ed3\u675f\u6216\u65e0\u6743\u8bbf\u95ee\uff0c\u8bf7\u8fd4\u56de\u8ba2\u5355\u9875\u5237\u65b0\u3002",
                            false);
                    return;
                }
                // The fallback needs a known future expiry, so an expiresAt of 0 goes straight to
                // the error.
                if (paymentActivity2.expiresAt > serverClock.now()) {
                    // Temporary server or network trouble: fall back to the checkout URL already known
                    boolean useExistingUrl;
                    if (isApiError) {
                        useExistingUrl = "SERVER_ERROR".equals(code) || "PAYMENT_UNAVAILABLE".equals(code)
                                || "PAYMENT_PROVIDER_UNAVAILABLE".equals(code) || "MAINTENANCE".equals(code);
                    } else {
                        // SSLException subclasses, such as a failed pin check, are excluded, so a
                        // TLS failure outside ApiException never leads to reusing the old link.
                        useExistingUrl = exception2 instanceof IOException && !(exception2 instanceof SSLException);
                    }
                    // The stored URL must also pass isTrustedUrl before it is reused.
                    if (useExistingUrl && paymentActivity2.isTrustedUrl(paymentActivity2.checkoutUrl)) {
                        AuroraHelper.showToast(paymentActivity2,
                                "\u652f\u4ed8\u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff0c\u6b63\u5728\u4f7f\u7528\u5df2\u6709\u652f\u4ed8\u94fe\u63a5");
                        if (z) {
                            paymentActivity2.copyCheckoutUrl();
                        } else {
                            paymentActivity2.openInBrowser();
                        }
                        return;
                    }
                }
                // ApiException messages are shown as given; every other failure gets a fixed
                // message.
                paymentActivity2.statusView.setText("\u72b6\u6001\uff1a\u83b7\u53d6\u652f\u4ed8\u94fe\u63a5\u5931\u8d25");
                paymentActivity2.showError(isApiError ? exception2.getMessage()
                        : "\u83b7\u53d6\u652f\u4ed8\u94fe\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                return;
            }
        }
    }
}
