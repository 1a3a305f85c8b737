/*
 * Byte counters of one peer as the VPN backend reports them: bytes received from and sent to it.
 */
package app.util;

public final class TrafficCounter {
    public final long rxBytes;
    public final long txBytes;

    public TrafficCounter(long rxBytes, long txBytes) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }
}
