/*
 * Parses a WireGuard-style text config into an immutable object with one interface section and a
 * list of peers. parse reads every line, strips comments and groups lines under [Interface] and
 * [Peer] headers. Each peer block goes to the builder when the next header or the end of input is
 * reached. Interface lines are turned into ConfigBuilder fields only after the whole input is
 * read. Every error becomes a ConfigParseException rethrown unchecked through sneakyThrow.
 */
package app.util;

import java.io.BufferedReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public final class WgConfig {

    public final InterfaceConfig interfaceSection;
    public final List peers;

    /**
     * The peer list is copied into a new ArrayList before being wrapped, so later changes to the
     * builder's list do not reach this object.
     */
    public WgConfig(SecureVault builder) {
        this.interfaceSection = (InterfaceConfig) Objects.requireNonNull(builder.backend, "An [Interface] section is required");
        this.peers = Collections.unmodifiableList(new ArrayList((ArrayList) builder.context));
    }

    /**
     * Reads the reader to its end and returns a config or throws. It requires at least one
     * [Interface] header and a PrivateKey, and rejects unknown headers, unknown interface keys and
     * key lines before any header.
     */
    public static WgConfig parse(BufferedReader reader) {
        try {
            final var builder = new SecureVault((byte) 1);
            // hasInterface records that any [Interface] header was seen, while isInterface and
            // inPeer track which block the current line belongs to.
            boolean hasInterface = false;
            boolean isInterface = false;
            boolean inPeer = false;
            // One list gathers the lines of every [Interface] section, so repeated sections merge
            // instead of replacing each other.
            List interfaceBlock = new ArrayList();
            final var peerBlock = new ArrayList();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Everything from the first '#' on is dropped, so "PrivateKey = abc # note" keeps
                // only "PrivateKey = abc".
                int commentIndex = line.indexOf('#');
                if (commentIndex != -1) {
                    line = line.substring(0, commentIndex);
                }
                var trimmed = line.trim();
                if (!trimmed.isEmpty()) {
                    if (trimmed.startsWith("[")) {
                        // The finished peer block is flushed before any header is handled,
                        // including a header that will be rejected.
                        if (inPeer) {
                            builder.parseConfigLines(peerBlock);
                            peerBlock.clear();
                        }
                        // Header names compare ignoring case, so "[interface]" is accepted.
                        if ("[Interface]".equalsIgnoreCase(trimmed)) {
                            hasInterface = true;
                            isInterface = true;
                            inPeer = false;
                        } else if (!"[Peer]".equalsIgnoreCase(trimmed)) {
                            throw new ConfigParseException(null);
                        } else {
                            inPeer = true;
                            isInterface = false;
                        }
                    } else if (isInterface) {
                        interfaceBlock.add(trimmed);
                    } else if (inPeer) {
                        peerBlock.add(trimmed);
                    } else {
                        throw new ConfigParseException(null);
                    }
                }
            }
            // The last peer block has no following header, so it is flushed here.
            if (inPeer) {
                builder.parseConfigLines(peerBlock);
            }
            if (!hasInterface) {
                throw new ConfigParseException(null);
            }
            final var interfaceBuilder = new ConfigBuilder();
            Iterator iterator = interfaceBlock.iterator();
            while (true) {
                final var excluded = interfaceBuilder.excludedApps;
                final var included = interfaceBuilder.includedApps;
                int port;
                // Reached once all interface lines are consumed. At that point a PrivateKey must
                // be present, and IncludedApplications and ExcludedApplications must not both be
                // non-empty.
                if (!iterator.hasNext()) {
                    if (interfaceBuilder.privateKey == null) {
                        throw new ConfigParseException(null);
                    }
                    if (!included.isEmpty() && !excluded.isEmpty()) {
                        throw new ConfigParseException(null);
                    }
                    builder.backend = new InterfaceConfig(interfaceBuilder);
                    return new WgConfig(builder);
                }
                // WgLine.parse yields an empty Optional for a line it cannot split into key and
                // value, and that becomes a parse error.
                final var parsed = WgLine.parse((CharSequence) iterator.next()).orElseThrow(new ParseErrorFactory((byte) 0));
                final var key = parsed.key;
                final var value = parsed.value;
                // Lower-casing with Locale.ENGLISH makes keys match ignoring case, independent of
                // the device's default locale.
                switch (key.toLowerCase(Locale.ENGLISH)) {
                    case "excludedapplications":
                        // Values split on WgLine.LIST_SEPARATOR are added to what is already
                        // there, so repeated ExcludedApplications lines accumulate.
                        final var list = WgLine.LIST_SEPARATOR.split(value);
                        final var collected = new ArrayList(list.length);
                        for (String item : list) {
                            collected.add(Objects.requireNonNull(item));
                        }
                        excluded.addAll(Collections.unmodifiableList(collected));
                        break;
                    case "privatekey":
                        try {
                            // A later PrivateKey line replaces an earlier one, and a key that
                            // fails to decode is wrapped with its cause kept.
                            interfaceBuilder.privateKey = new SecureVault(app.util.ByteKey.decode(value));
                            break;
                        } catch (KeyFormatException e) {
                            throw new ConfigParseException(e);
                        }
                    case "address":
                        try {
                            // Each entry is parsed as an AllowedIp, and addresses from repeated
                            // Address lines accumulate.
                            var addressParts = WgLine.LIST_SEPARATOR.split(value);
                            for (String part : addressParts) {
                                var allowedIp = app.util.AllowedIp.parse(part);
                                interfaceBuilder.addresses.add(allowedIp);
                            }
                            break;
                        } catch (LaunchException e) {
                            throw new ConfigParseException(e);
                        }
                    case "dns":
                        try {
                            var dnsParts = WgLine.LIST_SEPARATOR.split(value);
                            for (String part : dnsParts) {
                                try {
                                    // An entry is first tried as an IP address. If that fails for
                                    // the InetAddress type and the entry matches HOSTNAME_PATTERN,
                                    // it becomes a DNS search domain. Any other failure is
                                    // rethrown and wrapped below.
                                    var address = app.util.InetAddressParser.parse(part);
                                    interfaceBuilder.dnsServers.add(address);
                                } catch (LaunchException e) {
                                    if (e.type != InetAddress.class || !app.util.InetAddressParser.HOSTNAME_PATTERN.matcher(part).matches()) {
                                        throw e;
                                    }
                                    interfaceBuilder.dnsSearch.add(part);
                                }
                            }
                            break;
                        } catch (LaunchException e) {
                            throw new ConfigParseException(e);
                        }
                    case "includedapplications":
                        final var list2 = WgLine.LIST_SEPARATOR.split(value);
                        final var collected2 = new ArrayList(list2.length);
                        for (String item : list2) {
                            collected2.add(Objects.requireNonNull(item));
                        }
                        included.addAll(Collections.unmodifiableList(collected2));
                        break;
                    case "listenport":
                        try {
                            port = Integer.parseInt(value);
                            // Valid range is 0 to 65535, and 0 stores an empty Optional. For
                            // example, "51820" stores 51820, "0" stores nothing and "70000"
                            // throws. The range error is not a NumberFormatException, so it passes
                            // the catch below unchanged.
                            if (port < 0 || port > 65535) {
                                throw new ConfigParseException(null);
                            }
                            interfaceBuilder.listenPort = port == 0 ? Optional.empty() : Optional.of(port);
                            break;
                        } catch (NumberFormatException e) {
                            throw new ConfigParseException(e);
                        }
                    case "mtu":
                        try {
                            port = Integer.parseInt(value);
                            // Only negative values are rejected and there is no upper limit; 0
                            // stores an empty Optional, as for ListenPort.
                            if (port < 0) {
                                throw new ConfigParseException(null);
                            }
                            interfaceBuilder.mtu = port == 0 ? Optional.empty() : Optional.of(port);
                            break;
                        } catch (NumberFormatException e) {
                            throw new ConfigParseException(e);
                        }
                    // Any unrecognised interface key rejects the whole config.
                    default:
                        throw new ConfigParseException(null);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows whatever was caught unchanged, so callers see the original exception type
            // and parse needs no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof WgConfig)) {
            return false;
        }
        var config = (WgConfig) other;
        // Two configs are equal when their interface sections and peer lists are equal, and the
        // peer lists compare in order.
        return this.interfaceSection.equals(config.interfaceSection) && this.peers.equals(config.peers);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals uses, so equal configs share a hash.
        return this.interfaceSection.hashCode() * 31 + this.peers.hashCode();
    }

    @Override
    public String toString() {
        // Shows the interface section but only the number of peers, not their contents.
        return "(Config " + this.interfaceSection + " (" + this.peers.size() + " peers))";
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable leaves as is. The RuntimeException
        // return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
