/*
 * Failure reported by the VPN backend while changing tunnel state. reason numbers the cause:
 * 1 unknown kernel module, 2 config tool error, 3 missing config, 4 VPN not authorized, 5 VPN
 * service did not start, 6 TUN device not created, 7 activation error, 8 DNS resolution failure.
 * TunnelManager.errorMessage gives 4, 5, 6 and 8 their own text.
 */
package app.util;

public final class TunnelException extends Exception {
    public final int reason;

    public TunnelException(int reason, Throwable cause) {
        super("tunnel failure " + reason, cause);
        this.reason = reason;
    }
}
