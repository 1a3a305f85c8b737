/*
 * An address with a prefix length, as in "10.0.0.2/32" or "::/0". Without "/n" the prefix is the
 * full address length (32 or 128).
 */
package app.util;

import java.net.Inet4Address;
import java.net.InetAddress;

public final class AllowedIp {
    public final InetAddress address;
    public final int mask;

    public AllowedIp(InetAddress address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    public static AllowedIp parse(String network) throws LaunchException {
        int slash = network.lastIndexOf('/');
        String maskText = slash < 0 ? "" : network.substring(slash + 1);
        // -1 means no slash was given until the address family is known; an explicit "/-1" is
        // still rejected below because the slash is present.
        int rawMask = -1;
        if (slash >= 0) {
            try {
                rawMask = Integer.parseInt(maskText, 10);
            } catch (NumberFormatException e) {
                throw new LaunchException(Integer.class, maskText, null, e);
            }
        }
        InetAddress address = InetAddressParser.parse(slash < 0 ? network : network.substring(0, slash));
        // Any address that is not an Inet4Address is given the 128-bit limit.
        int maxMask = address instanceof Inet4Address ? 32 : 128;
        if (rawMask > maxMask || slash >= 0 && rawMask < 0) {
            throw new LaunchException(AllowedIp.class, maskText, "Invalid network mask", null);
        }
        return new AllowedIp(address, rawMask < 0 ? maxMask : rawMask);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AllowedIp && address.equals(((AllowedIp) other).address)
                && mask == ((AllowedIp) other).mask;
    }

    @Override
    public int hashCode() {
        // Equal instances share address and mask, so this agrees with equals.
        return address.hashCode() ^ mask;
    }

    @Override
    public String toString() {
        // getHostAddress gives the address's own text form, which can differ from the string that
        // was parsed.
        return address.getHostAddress() + '/' + mask;
    }
}
