package app.core;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Plan {
    public final String code;
    public final String name;
    public final String currency;
    public final String badge;
    public final long durationSeconds;
    public final long priceCents;
    public final boolean autoRenew;
    public final List features;

    /**
     * Missing required keys fail in MapUtils. A negative price or a duration of 0 or less throws
     * IllegalArgumentException("plan").
     */
    public Plan(Map map) {
        this.code = MapUtils.requireString(map, "code");
        this.name = MapUtils.requireString(map, "name");
        this.currency = MapUtils.requireString(map, "currency");
        this.badge = MapUtils.optString(map, "badge", "");
        this.durationSeconds = MapUtils.requireLong(map, "duration_seconds");
        this.priceCents = MapUtils.requireLong(map, "price_cents");
        // Only a Boolean true enables auto-renew. Absent, null or the string "true" count as
        // false.
        this.autoRenew = Boolean.TRUE.equals(map.get("auto_renew"));
        // A features value that is not a List gives an empty list.
        List emptyList = map.get("features") instanceof List ? MapUtils.toList(map.get("features")) : Collections.emptyList();
        this.features = emptyList;
        if (this.priceCents >= 0) {
            if (this.durationSeconds > 0) {
                return;
            }
        }
        throw new IllegalArgumentException("plan");
    }

    public final String formatPrice() {
        Locale locale = Locale.CHINA;
        // For example, 1999 cents with currency "CNY" gives "CNY 19.99". Locale.CHINA keeps '.' as
        // the decimal separator.
        Double costMoney = this.priceCents / 100.0d;
        String suffix = this.autoRenew ? " / \u671f" : "";
        return String.format(locale, "%s %.2f%s", this.currency, costMoney, suffix);
    }
}
