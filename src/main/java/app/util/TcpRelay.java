/*
 * An authenticated TLS stream to a VPN node paired with the loopback UDP socket WireGuard sends
 * to. Two RelayPump threads move datagrams between them; the last local sender is where replies
 * go. Closing either side ends both pumps.
 */
package app.util;

import java.net.DatagramSocket;
import java.net.SocketAddress;

import javax.net.ssl.SSLSocket;

public final class TcpRelay {
    public final SSLSocket tls;
    public final DatagramSocket udp;
    public volatile SocketAddress localPeer;

    public TcpRelay(SSLSocket tls, DatagramSocket udp) {
        this.tls = tls;
        this.udp = udp;
    }

    public void close() {
        udp.close();
        try {
            tls.close();
        } catch (Exception ignored) {
        }
    }
}
