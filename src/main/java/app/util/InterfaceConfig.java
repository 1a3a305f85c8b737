/*
 * Snapshot of a ConfigBuilder: the parsed [Interface] section. Sets are copied and read-only.
 */
package app.util;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Value object compared field by field, except that the private key is compared through
 * privateKey.context rather than as a SecureVault object.
 */
public final class InterfaceConfig {
    public final Set<AllowedIp> addresses;
    public final Set<InetAddress> dnsServers;
    public final Set<String> dnsSearch;
    public final Set<String> includedApps;
    public final Set<String> excludedApps;
    public final SecureVault privateKey;
    public final Optional<Integer> listenPort;
    public final Optional<Integer> mtu;

    public InterfaceConfig(ConfigBuilder builder) {
        addresses = Collections.unmodifiableSet(new LinkedHashSet<>(builder.addresses));
        dnsServers = Collections.unmodifiableSet(new LinkedHashSet<>(builder.dnsServers));
        dnsSearch = Collections.unmodifiableSet(new LinkedHashSet<>(builder.dnsSearch));
        includedApps = Collections.unmodifiableSet(new LinkedHashSet<>(builder.includedApps));
        excludedApps = Collections.unmodifiableSet(new LinkedHashSet<>(builder.excludedApps));
        // A builder without a private key fails here with NullPointerException and this message.
        privateKey = Objects.requireNonNull(builder.privateKey, "Interfaces must have a private key");
        // The Optionals are shared rather than copied; Optional itself cannot change.
        listenPort = builder.listenPort;
        mtu = builder.mtu;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof also rejects null, so equals(null) is false.
        if (!(other instanceof InterfaceConfig)) return false;
        InterfaceConfig config = (InterfaceConfig) other;
        return addresses.equals(config.addresses) && dnsServers.equals(config.dnsServers)
                && dnsSearch.equals(config.dnsSearch) && includedApps.equals(config.includedApps)
                && excludedApps.equals(config.excludedApps)
                && privateKey.context.equals(config.privateKey.context)
                && listenPort.equals(config.listenPort) && mtu.equals(config.mtu);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the values equals compares, including privateKey.context, so equal
        // configs hash alike.
        return Objects.hash(addresses, dnsServers, dnsSearch, includedApps, excludedApps,
                privateKey.context, listenPort, mtu);
    }

    /** Shows only the public key, never the private key, plus the listen port when present. */
    @Override
    public String toString() {
        // Requires privateKey.backend to be a ByteKey; listen port 51820 appends " @51820", an
        // empty port appends nothing.
        return "(Interface " + ((ByteKey) privateKey.backend).toBase64()
                + listenPort.map(port -> " @" + port).orElse("") + ')';
    }
}
