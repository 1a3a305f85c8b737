/*
 * Builds an immutable node description from one parsed JSON object. Required data is checked
 * against limits and text lengths, and bad values throw IllegalArgumentException, while optional
 * fields fall back to defaults. isAvailable combines the enabled flag with the server's latency
 * value.
 */
package app.util;

import java.util.Map;

public final class PlanNode
{
    public PlanNode(Map n)
    {
        long nodeId = Json.getLong(n, "id");

        long nodeProbePort = Json.getLong(n, "probe_port");

        // Bounds are checked on the long values before the int casts, so id stays within 1 to
        // 2147483647 and the port within 1 to 65535.
        if (nodeId <= 0L || nodeId > Integer.MAX_VALUE || nodeProbePort < 1L || nodeProbePort > 65535L)
        {
            throw new IllegalArgumentException("node limits");
        }
        this.id = (int)nodeId;
        this.probePort = (int)nodeProbePort;
        this.name = checkText(100, Json.getString(n, "name"), false);
        this.description = checkText(180, Json.optString(n, "description", ""), true);
        this.probeHost = checkText(253, Json.getString(n, "probe_host"), false);
        // Only letters, digits, dots and hyphens are allowed, with no leading or trailing dot.
        if (!this.probeHost.matches("[A-Za-z0-9.-]+") || this.probeHost.startsWith(".") || this.probeHost.endsWith("."))
        {
            throw new IllegalArgumentException("probe host");
        }
        String bandwidth = Json.optString(n, "bandwidth_mbps", "");
        // An unparseable bandwidth is dropped rather than rejected: "100.5" is kept, while "1e3"
        // or "100.555" becomes empty.
        if (!bandwidth.matches("[0-9]{1,6}(\\.[0-9]{1,2})?"))
        {
            bandwidth = "";
        }
        this.bandwidthMbps = bandwidth;
        this.bandwidthNote = checkText(180, Json.optString(n, "bandwidth_note", ""), true);
        this.bandwidthTestedAt = Json.optLong(n, "bandwidth_tested_at", 0L);
        Object enabledV = n.get("enabled");
        // Accepts Boolean true or a Long equal to 1; any other value, including the string "true",
        // means disabled.
        this.enabled = Boolean.TRUE.equals(enabledV) || (enabledV instanceof Long) && ((Long)enabledV).longValue() == 1L;
        this.isDefault = Boolean.TRUE.equals(n.get("default"));
        // A node without a sort value gets Long.MAX_VALUE.
        this.sort = Json.optLong(n, "sort", Long.MAX_VALUE);
        // The server's connectivity probe in ms; a missing value is -1 (no measurement).
        this.latencyMs = Json.optLong(n, "latency_ms", -1L);
        // The node's transport settings ("transport" object, read by TunnelSettings); absent means
        // the default udp settings.
        Object transportV = n.get("transport");
        this.transport = transportV instanceof Map ? new TunnelSettings(Json.asMap(transportV)) : new TunnelSettings();
    }

    public final int id;

    public final String name;

    public final String description;

    public final boolean enabled;

    public final boolean isDefault;

    public final long sort;

    public final long latencyMs;

    public final TunnelSettings transport;

    public final int probePort;

    public final String bandwidthMbps;

    public final String bandwidthNote;

    public final long bandwidthTestedAt;

    public final String probeHost;

    /**
     * Usable only when enabled and the server has a latency measurement for it (latencyMs >= 0).
     */
    public boolean isAvailable()
    {
        return this.enabled && this.latencyMs >= 0L;
    }

    public static String checkText(int maxLength, String value, boolean allowEmpty)
    {
        // Length is measured before trimming, so 100 letters plus a trailing space exceed the name
        // limit of 100 even though the trimmed value fits.
        if (value == null || value.length() > maxLength || (!allowEmpty && value.trim().isEmpty()))
        {
            throw new IllegalArgumentException("node text");
        }
        return value.trim();
    }
}
