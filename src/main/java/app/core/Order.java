package app.core;

import java.util.Map;

public final class Order {
    public final String orderNo;
    public final long amountCents;
    public final String currency;
    public final String planCode;
    public final String status;
    public final String checkoutUrl;
    public final long expiresAt;

    public Order(Map<String, Object> map) {
        this.orderNo = JsonParser.requireString(map, "order_no");
        // order_no is required and must be 1 to 64 letters, digits, underscores or hyphens.
        // Anything else rejects the whole order.
        if (!this.orderNo.matches("[A-Za-z0-9_-]{1,64}")) throw new IllegalArgumentException("order");
        // Missing optional fields fall back to "pending", empty strings or zero.
        this.status = JsonParser.optString(map, "status", "pending");
        this.checkoutUrl = JsonParser.optString(map, "checkout_url", "");
        this.planCode = JsonParser.optString(map, "plan_code", "");
        this.currency = JsonParser.optString(map, "currency", "");
        this.amountCents = JsonParser.optLong(map, "amount_cents", 0);
        this.expiresAt = JsonParser.optLong(map, "expires_at", 0);
        Boolean.TRUE.equals(map.get("auto_renew"));
    }
}
