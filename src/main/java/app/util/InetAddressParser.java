/*
 * Parses numeric IP addresses from config text. Names are refused (with type InetAddress.class)
 * rather than looked up, so parsing never waits on DNS; WgConfig keeps such DNS entries as search
 * domains when they match HOSTNAME_PATTERN.
 */
package app.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public final class InetAddressParser {
    public static final Pattern HOSTNAME_PATTERN = Pattern.compile(
            "(?=.{1,255}$)[0-9A-Za-z](?:[0-9A-Za-z-]{0,61}[0-9A-Za-z])?"
                    + "(?:\\.[0-9A-Za-z](?:[0-9A-Za-z-]{0,61}[0-9A-Za-z])?)*\\.?");
    public static final Pattern IPV4_PATTERN = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    public static InetAddress parse(String address) throws LaunchException {
        if (address.isEmpty()) throw new LaunchException(InetAddress.class, address, "Empty address", null);
        // An IPv6 literal contains ':'; InetAddress.getByName never looks such a string up.
        boolean numeric = address.indexOf(':') >= 0
                ? address.matches("[0-9A-Fa-f:.]+") : IPV4_PATTERN.matcher(address).matches();
        if (!numeric) throw new LaunchException(InetAddress.class, address, "Not a numeric address", null);
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new LaunchException(InetAddress.class, address, null, e);
        }
    }
}
