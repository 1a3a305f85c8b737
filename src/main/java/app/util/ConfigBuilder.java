/*
 * Collects [Interface] values while WgConfig.parse reads them. Sets keep insertion order and drop
 * duplicates; privateKey is the key pair (a SecureVault holding a ByteKey).
 */
package app.util;

import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Optional;

public final class ConfigBuilder {
    public final LinkedHashSet<AllowedIp> addresses = new LinkedHashSet<>();
    public final LinkedHashSet<InetAddress> dnsServers = new LinkedHashSet<>();
    public final LinkedHashSet<String> dnsSearch = new LinkedHashSet<>();
    public final LinkedHashSet<String> includedApps = new LinkedHashSet<>();
    public final LinkedHashSet<String> excludedApps = new LinkedHashSet<>();
    public SecureVault privateKey;
    public Optional<Integer> listenPort = Optional.empty();
    public Optional<Integer> mtu = Optional.empty();
}
