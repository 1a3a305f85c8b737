/*
 * Collects the values of one [Peer] section while SecureVault.parseConfigLines reads it.
 */
package app.util;

import java.util.LinkedHashSet;
import java.util.Optional;

public final class WgPeerBuilder {
    public final LinkedHashSet<AllowedIp> allowedIps = new LinkedHashSet<>();
    public Optional<EndpointParser> endpoint = Optional.empty();
    public Optional<Integer> persistentKeepalive = Optional.empty();
    public Optional<ByteKey> preSharedKey = Optional.empty();
    public ByteKey publicKey;
}
