/*
 * One parsed [Peer] section; the allowed IPs are copied, so later builder changes do not show here.
 */
package app.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Equality covers all five fields; the keys are compared by their own equals.
 */
public final class WgPeer {
    public final Set<AllowedIp> allowedIps;
    public final Optional<EndpointParser> endpoint;
    public final Optional<Integer> persistentKeepalive;
    public final Optional<ByteKey> preSharedKey;
    public final ByteKey publicKey;

    public WgPeer(WgPeerBuilder builder) {
        // Insertion order of the allowed IPs is kept, and writes to the set throw
        // UnsupportedOperationException.
        allowedIps = Collections.unmodifiableSet(new LinkedHashSet<>(builder.allowedIps));
        endpoint = builder.endpoint;
        persistentKeepalive = builder.persistentKeepalive;
        preSharedKey = builder.preSharedKey;
        // A [Peer] section with no public key fails here with NullPointerException.
        publicKey = Objects.requireNonNull(builder.publicKey, "Peers must have a public key");
    }

    @Override
    public boolean equals(Object other) {
        // instanceof also rejects null.
        if (!(other instanceof WgPeer)) return false;
        WgPeer peer = (WgPeer) other;
        return allowedIps.equals(peer.allowedIps) && endpoint.equals(peer.endpoint)
                && persistentKeepalive.equals(peer.persistentKeepalive)
                && preSharedKey.equals(peer.preSharedKey) && publicKey.equals(peer.publicKey);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals so equal peers hash alike.
        return Objects.hash(allowedIps, endpoint, persistentKeepalive, preSharedKey, publicKey);
    }

    /** Shows the public key and the endpoint, never the preshared key. */
    @Override
    public String toString() {
        // The endpoint is first mapped by NodeMapper kind 1; without an endpoint the result is
        // just "(Peer <key>)".
        return "(Peer " + publicKey.toBase64() + endpoint.map(new NodeMapper((byte) 1)).map(e -> " @" + e).orElse("") + ')';
    }
}
