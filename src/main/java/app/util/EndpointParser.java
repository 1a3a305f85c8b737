/*
 * A peer endpoint "host:port"; an IPv6 host is written in brackets, "[fd00::1]:51820". The host
 * is kept as text and resolved only when the tunnel starts.
 */
package app.util;

public final class EndpointParser {
    public final String host;
    public final int port;

    public EndpointParser(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static EndpointParser parse(String endpoint) throws LaunchException {
        int colon = endpoint.lastIndexOf(':');
        String host = colon < 1 ? "" : endpoint.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        } else if (host.indexOf(':') >= 0) {
            host = "";
        }
        if (host.isEmpty()) throw new LaunchException(EndpointParser.class, endpoint, "Missing host or port", null);
        int port;
        try {
            port = Integer.parseInt(endpoint.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new LaunchException(Integer.class, endpoint, null, e);
        }
        if (port < 0 || port > 65535) throw new LaunchException(EndpointParser.class, endpoint, "Invalid port", null);
        return new EndpointParser(host, port);
    }

    /** The endpoint as written in a config, IPv6 hosts in brackets. */
    public String value() {
        return (host.indexOf(':') >= 0 ? '[' + host + ']' : host) + ':' + port;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EndpointParser && host.equals(((EndpointParser) other).host)
                && port == ((EndpointParser) other).port;
    }

    @Override
    public int hashCode() {
        return host.hashCode() ^ port;
    }

    @Override
    public String toString() {
        return value();
    }
}
