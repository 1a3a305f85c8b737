/*
 * The lease returned by /vpn/activate: this device's peer id and tunnel address, the node's
 * public key and endpoint, the values TunnelManager.buildConfig writes into the WireGuard config,
 * the lease expiry in server seconds, and the node's transport settings ("transport" object,
 * read by TunnelSettings; absent means none). The text values go into the config verbatim, so the
 * config parser is what validates them.
 */
package app.util;

import java.util.Map;

public final class ActivatedPeer {
    public final String peerId;
    public final String address;
    public final String dns;
    public final long mtu;
    public final String publicKey;
    public final String endpoint;
    public final String allowedIPs;
    public final long keepalive;
    public final long expiresAt;
    public final TunnelSettings settings;

    public ActivatedPeer(Map<String, Object> response) {
        peerId = Json.getString(response, "peer_id");
        address = Json.getString(response, "address");
        dns = Json.optString(response, "dns", "1.1.1.1");
        mtu = Json.optLong(response, "mtu", 1280);
        publicKey = Json.getString(response, "server_public_key");
        endpoint = Json.getString(response, "endpoint");
        allowedIPs = Json.optString(response, "allowed_ips", "0.0.0.0/0, ::/0");
        keepalive = Json.optLong(response, "persistent_keepalive", 25);
        expiresAt = Json.getLong(response, "expires_at");
        Object transport = response.get("transport");
        settings = transport instanceof Map ? new TunnelSettings(Json.asMap(transport)) : new TunnelSettings();
    }
}
