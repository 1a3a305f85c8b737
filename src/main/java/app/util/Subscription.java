/*
 * Builds a subscription summary from a JSON map. active and autoRenew are true only for a Boolean
 * TRUE, so a missing key or the string "true" reads as false. planCode and expiresAt default to
 * empty and 0.
 */
package app.util;

import java.util.Map;

public final class Subscription {
    public final boolean active;
    public final boolean autoRenew;
    public final String planCode;
    public final long expiresAt;

    public Subscription(Map<String, Object> data) {
        active = Boolean.TRUE.equals(data.get("active"));
        autoRenew = Boolean.TRUE.equals(data.get("auto_renew"));
        planCode = Json.optString(data, "plan_code", "");
        Json.optString(data, "subscription_status", "无");
        expiresAt = Json.optLong(data, "expires_at", 0);
    }
}
