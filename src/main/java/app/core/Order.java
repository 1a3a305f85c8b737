/*
 * Builds an immutable order record from a parsed JSON map, requiring a well-formed order number
 * and filling absent optional fields with defaults.
 */
package app.core;

import java.util.Map;

import app.util.Json;

public final class Order {
    public final String orderNo;
    public final long amountCents;
    public final String currency;
    public final String planCode;
    public final String status;
    public final String checkoutUrl;
    public final long expiresAt;

    public Order(Map<String, Object> map) {
        this.orderNo = Json.getString(map, "order_no");
        // Order numbers must be 1 to 64 letters, digits, underscores or hyphens, so "A-1_b" passes
        // while an empty string or "a/b" throws.
        if (!this.orderNo.matches("[A-Za-z0-9_-]{1,64}")) throw new IllegalArgumentException("order");
        this.status = Json.optString(map, "status", "pending");
        this.checkoutUrl = Json.optString(map, "checkout_url", "");
        this.planCode = Json.optString(map, "plan_code", "");
        this.currency = Json.optString(map, "currency", "");
        this.amountCents = Json.optLong(map, "amount_cents", 0);
        this.expiresAt = Json.optLong(map, "expires_at", 0);
        Boolean.TRUE.equals(map.get("auto_renew"));
    }
}
