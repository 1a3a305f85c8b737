/*
 * Holds a frozen copy of an InterfaceBuilder's settings. Each set is copied into a new
 * LinkedHashSet, which keeps the builder's order, and wrapped as unmodifiable, so later changes to
 * the builder don't reach this object. The private key is required, while listen port and MTU are
 * taken as they are. equals compares every field, and toString shows only the public key in Base64
 * plus the listen port through ListenPortAppender when one is present.
 */
package app.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class ImmutableInterface {
    public final Set addresses;
    public final Set dnsServers;
    public final Set includedApps;
    public final Set excludedApps;

    public final Set routes;
    public final KeyHolder privateKey;
    public final Optional listenPort;
    public final Optional mtu;

    public ImmutableInterface(InterfaceBuilder builder) {
        this.addresses = Collections.unmodifiableSet(new LinkedHashSet(builder.addresses));
        this.dnsServers = Collections.unmodifiableSet(new LinkedHashSet(builder.dnsServers));
        this.includedApps = Collections.unmodifiableSet(new LinkedHashSet(builder.includedApps));
        this.excludedApps = Collections.unmodifiableSet(new LinkedHashSet(builder.excludedApps));
        this.routes = Collections.unmodifiableSet(new LinkedHashSet(builder.routes));
        // A builder whose key is still null fails here with a NullPointerException carrying this
        // message, so no instance exists without a key.
        this.privateKey = Objects.requireNonNull(builder.privateKey, "Interfaces must have a private key");
        this.listenPort = builder.listenPort;
        this.mtu = builder.mtu;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ImmutableInterface)) {
            return false;
        }
        ImmutableInterface immutableInterface = (ImmutableInterface)obj;
        return this.addresses.equals(immutableInterface.addresses) && this.dnsServers.equals(immutableInterface.dnsServers) && this.includedApps.equals(immutableInterface.includedApps) && this.excludedApps.equals(immutableInterface.excludedApps) && this.routes.equals(immutableInterface.routes) && this.privateKey.equals(immutableInterface.privateKey) && this.listenPort.equals(immutableInterface.listenPort) && this.mtu.equals(immutableInterface.mtu);
    }

    @Override
    public final int hashCode() {
        // Starts from 31 and multiplies by 31 before adding each field's hash; every field hashed
        // here is also compared in equals, so equal objects get equal hashes.
        return ((((((31 + this.addresses.hashCode()) * 31 + this.dnsServers.hashCode()) * 31 + this.excludedApps.hashCode()) * 31 + this.routes.hashCode()) * 31 + this.privateKey.hashCode()) * 31 + this.listenPort.hashCode()) * 31 + this.mtu.hashCode();
    }

    @Override
    public final String toString() {
        final StringBuilder lhs = new StringBuilder("(Interface ");
        // Only the public key goes into the string; the private key itself never appears in it.
        lhs.append(((WgKey)this.privateKey.publicKey).toBase64());
        final ListenPortAppender consumer = new ListenPortAppender(lhs, (byte)0);
        this.listenPort.ifPresent(consumer);
        return lhs.append(')').toString();
    }
}
