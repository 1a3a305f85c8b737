package app.core;

import java.util.Map;

/**
 * Node entry built from a parsed map. Bad or out-of-range fields throw IllegalArgumentException.
 */
public final class NodeInfo
{
    public NodeInfo(Map n)
    {
        long nodeId = JsonParser.requireLong(n, "id");

        long nodeProbePort = JsonParser.requireLong(n, "probe_port");

        // The id must be 1..Integer.MAX_VALUE and the port 1..65535 before the int casts below can
        // be done without loss.
        if (nodeId <= 0L || nodeId > Integer.MAX_VALUE || nodeProbePort < 1L || nodeProbePort > 65535L)
        {
            throw new IllegalArgumentException("node limits");
        }
        this.id = (int)nodeId;
        this.probePort = (int)nodeProbePort;
        this.name = checkText(100, JsonParser.requireString(n, "name"), false);
        this.description = checkText(180, JsonParser.optString(n, "description", ""), true);
        this.probeHost = checkText(253, JsonParser.requireString(n, "probe_host"), false);
        // Only letters, digits, dots and hyphens are allowed, with no leading or trailing dot;
        // "a.b" passes, "a.b." is rejected.
        if (!this.probeHost.matches("[A-Za-z0-9.-]+") || this.probeHost.startsWith(".") || this.probeHost.endsWith("."))
        {
            throw new IllegalArgumentException("probe host");
        }
        String bandwidth = JsonParser.optString(n, "bandwidth_mbps", "");
        // A malformed bandwidth is blanked rather than rejected: "100" and "12.5" are kept, while
        // "1e3" or "12.345" become "".
        if (!bandwidth.matches("[0-9]{1,6}(\\.[0-9]{1,2})?"))
        {
            bandwidth = "";
        }
        this.bandwidthMbps = bandwidth;
        this.bandwidthNote = checkText(180, JsonParser.optString(n, "bandwidth_note", ""), true);
        this.bandwidthTestedAt = JsonParser.optLong(n, "bandwidth_tested_at", 0L);
        Object enabledV = n.get("enabled");
        // Only true or the number 1 counts as enabled.
        this.enabled = Boolean.TRUE.equals(enabledV) || (enabledV instanceof Long) && ((Long)enabledV).longValue() == 1L;
        this.isDefault = Boolean.TRUE.equals(n.get("default"));
        // A node without a sort value gets Long.MAX_VALUE.
        this.sortOrder = JsonParser.optLong(n, "sort", Long.MAX_VALUE);
    }

    public final int id;

    public final String name;

    public final String description;

    public final boolean enabled;

    public final boolean isDefault;

    public final long sortOrder;

    public final int probePort;

    public final String bandwidthMbps;

    public final String bandwidthNote;

    public final long bandwidthTestedAt;

    public final String probeHost;

    /**
     * Length is checked before trimming, so surrounding spaces count toward maxLength.
     */
    public static String checkText(int maxLength, String value, boolean allowEmpty)
    {
        if (value == null || value.length() > maxLength || (!allowEmpty && value.trim().isEmpty()))
        {
            throw new IllegalArgumentException("node text");
        }
        return value.trim();
    }
}
