/*
 * Builds an order record from a parsed JSON map. It throws if order_no is not 1 to 64 letters,
 * digits, underscores or hyphens. The other fields take defaults when their keys are absent.
 */
package app.util;

import java.util.Map;

public final class Order {
    public final String orderNo;
    public final String status;
    public final String checkoutUrl;
    public final String payProvider;
    public final String planCode;
    public final String currency;
    public final long amountCents;
    public final long expiresAt;

    public Order(Map<String, Object> data) {
        orderNo = Json.getString(data, "order_no");
        // matches() requires the whole string to fit the pattern, so "AB-12" passes while "AB 12"
        // or a 65-character number throws.
        if (!orderNo.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("order");
        }
        // A missing status becomes pending and a missing expiry becomes 0, so ActionClickListener
        // treats such an order as payable with no expiry check.
        status = Json.optString(data, "status", "pending");
        checkoutUrl = Json.optString(data, "checkout_url", "");
        payProvider = Json.optString(data, "pay_provider", "waffo");
        planCode = Json.optString(data, "plan_code", "");
        currency = Json.optString(data, "currency", "");
        amountCents = Json.optLong(data, "amount_cents", 0);
        expiresAt = Json.optLong(data, "expires_at", 0);
        Boolean.TRUE.equals(data.get("auto_renew"));
    }
}
