/*
 * One direction of a TcpRelay. Direction 0 (up) reads datagrams from the loopback UDP socket and
 * writes each to the TLS stream as a two-byte big-endian length followed by the payload; direction
 * 1 (down) reads such frames from the stream and sends each payload as one datagram to the last
 * local sender. Any failure or end of stream closes the relay.
 */
package app.util;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;

public final class RelayPump implements Runnable {
    public final TcpRelay relay;
    public final byte direction;

    public RelayPump(TcpRelay relay, byte direction) {
        this.relay = relay;
        this.direction = direction;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65535];
        try {
            if (direction == 0) {
                OutputStream out = relay.tls.getOutputStream();
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                while (true) {
                    packet.setLength(buffer.length);
                    relay.udp.receive(packet);
                    relay.localPeer = packet.getSocketAddress();
                    int length = packet.getLength();
                    out.write(new byte[]{(byte) (length >> 8), (byte) length});
                    out.write(buffer, 0, length);
                    out.flush();
                }
            }
            DataInputStream in = new DataInputStream(relay.tls.getInputStream());
            while (true) {
                int length = in.readUnsignedShort();
                in.readFully(buffer, 0, length);
                // Nothing has been sent up yet, so there is nobody to deliver to.
                if (relay.localPeer != null) {
                    relay.udp.send(new DatagramPacket(buffer, length, relay.localPeer));
                }
            }
        } catch (Exception ended) {
            relay.close();
        }
    }
}
