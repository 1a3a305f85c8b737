/*
 * Mutable collector that ImmutableInterface copies. Its sets start empty and keep insertion order
 * without duplicates, and listen port and MTU start as empty Optionals.
 */
package app.core;

import java.util.LinkedHashSet;
import java.util.Optional;

public final class InterfaceBuilder {
    /**
     * Starts null and must be set before building, because ImmutableInterface rejects a null key.
     */
    public KeyHolder privateKey;
    public final LinkedHashSet addresses;
    public final LinkedHashSet dnsServers;
    public final LinkedHashSet includedApps;
    public final LinkedHashSet excludedApps;
    public final LinkedHashSet routes;
    public Optional listenPort;
    public Optional mtu;

    public InterfaceBuilder() {
        this.addresses = new LinkedHashSet();
        this.dnsServers = new LinkedHashSet();
        this.includedApps = new LinkedHashSet();
        this.excludedApps = new LinkedHashSet();
        this.routes = new LinkedHashSet();
        this.listenPort = Optional.empty();
        this.mtu = Optional.empty();
    }
}
