/*
 * Reads one plan from a parsed JSON map and formats its price for display. Required keys go
 * through Json.getString and Json.getLong. Optional keys fall back to an empty string, false or an
 * empty list.
 */
package app.util;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PlanInfo {
    public final String code;
    public final String name;
    public final String currency;
    public final String badge;
    public final long durationSeconds;
    public final long amountCents;
    public final String interval;
    public final boolean lifetime;
    public final boolean autoRenew;
    public final List features;

    /**
     * Missing required keys fail in Json. A negative price or a duration of 0 or less throws
     * IllegalArgumentException("plan").
     */
    public PlanInfo(Map map) {
        this.code = Json.getString(map, "code");
        this.name = Json.getString(map, "name");
        this.currency = Json.getString(map, "currency");
        this.badge = Json.optString(map, "badge", "");
        this.durationSeconds = Json.getLong(map, "duration_seconds");
        this.amountCents = Json.getLong(map, "price_cents");
        // The billing period ("hour", "day", "week", "month", ...), empty when absent; only a
        // Boolean true marks a lifetime plan.
        this.interval = Json.optString(map, "interval", "");
        this.lifetime = Boolean.TRUE.equals(map.get("lifetime"));
        this.autoRenew = Boolean.TRUE.equals(map.get("auto_renew"));
        // A features value that is absent or isn't a List gives an empty list rather than an
        // error.
        List emptyList = map.get("features") instanceof List ? Json.asList(map.get("features")) : Collections.emptyList();
        this.features = emptyList;
        if (this.amountCents >= 0) {
            if (this.durationSeconds > 0) {
                return;
            }
        }
        throw new IllegalArgumentException("plan");
    }

    public final String formatPrice() {
        Locale locale = Locale.CHINA;
        // Cents are divided by 100 and printed with two decimals in the China locale after the
        // currency code, so 1999 cents in CNY give "CNY 19.99", and auto-renewing plans get an
        // extra suffix.
        Double costMoney = this.amountCents / 100.0d;
        String suffix = this.autoRenew ? " / \u671f" : "";
        return String.format(locale, "%s %.2f%s", this.currency, costMoney, suffix);
    }
}
