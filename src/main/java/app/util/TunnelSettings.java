/*
 * Holds the tunnel transport mode and the TCP parameters read from a config map, replacing missing
 * or out-of-range values with defaults: udp mode and port 443.
 */
package app.util;

import java.util.Map;

public final class TunnelSettings {

    public final String mode;
    public final int tcpPort;
    public final String tcpPin;
    public final String tcpToken;

    public TunnelSettings() {
        mode = "udp";
        tcpPort = 443;
        tcpPin = "";
        tcpToken = "";
    }

    public TunnelSettings(Map config) {
        final var configuredMode = Json.optString(config, "mode", "udp");
        // Only "auto", "tcp" and "udp" are kept; any other mode becomes "udp".
        mode = "auto".equals(configuredMode) || "tcp".equals(configuredMode) || "udp".equals(configuredMode) ? configuredMode : "udp";
        final var port = Json.optLong(config, "tcp_port", 443L);
        // A port outside 1 to 65535, such as 70000, falls back to 443.
        tcpPort = port >= 1L && port <= 65535L ? (int) port : 443;
        tcpPin = Json.optString(config, "tcp_pin", "");
        tcpToken = Json.optString(config, "tcp_token", "");
    }

    public boolean isValid() {
        // Requires a 44-character pin and a 64-digit hex token, so the default instance, with
        // empty strings, is never valid.
        return tcpPort > 0 && tcpPin.length() == 44 && tcpToken.matches("[0-9a-fA-F]{64}");
    }
}
