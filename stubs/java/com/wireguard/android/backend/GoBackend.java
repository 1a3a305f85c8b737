/*
 * Stand-in for com.wireguard.android.backend.GoBackend, the device's VPN: the WireGuard library
 * behind Android's VpnService. The real one needs a native library that no JVM loads, so this is
 * a plain version of what the app can observe. c(3, config, handle) brings the tunnel up: it sends
 * one 148-byte handshake-initiation-sized datagram (type byte 1, a random sender index, then the
 * interface public key) from one UDP socket to each peer endpoint and counts every datagram that
 * comes back from that endpoint. c(1, ...) closes the socket. Each change is reported to the
 * handle like the real backend does. b / getStatistics return the per-peer byte counters, keyed by
 * the peer public key, in an ApiClient (its statistics role).
 */
package com.wireguard.android.backend;

import android.content.Context;

import app.util.ApiClient;
import app.util.ByteKey;
import app.util.CryptoUtil;
import app.util.DeviceSigner;
import app.util.EndpointParser;
import app.util.TrafficCounter;
import app.util.TunnelException;
import app.util.WgConfig;
import app.util.WgPeer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public class GoBackend {
    public DatagramSocket socket;
    /** Per peer key: { received bytes, sent bytes }. */
    public HashMap<ByteKey, long[]> counters = new HashMap<>();

    public GoBackend(Context context) {
    }

    public synchronized int c(int state, WgConfig config, DeviceSigner handle) throws TunnelException {
        if (socket != null) socket.close();
        socket = null;
        counters = new HashMap<>();
        if (state == 3) {
            if (config == null) throw new TunnelException(3, null);
            HashMap<SocketAddress, long[]> byEndpoint = new HashMap<>();
            DatagramSocket opened;
            try {
                opened = new DatagramSocket();
                for (Object item : config.peers) {
                    WgPeer peer = (WgPeer) item;
                    long[] counter = new long[2];
                    counters.put(peer.publicKey, counter);
                    if (!peer.endpoint.isPresent()) continue;
                    EndpointParser endpoint = peer.endpoint.get();
                    InetSocketAddress target;
                    try {
                        target = new InetSocketAddress(InetAddress.getByName(endpoint.host), endpoint.port);
                    } catch (Exception unresolved) {
                        opened.close();
                        throw new TunnelException(8, unresolved);
                    }
                    byEndpoint.put(target, counter);
                    byte[] hello = new byte[148];
                    hello[0] = 1;
                    byte[] senderIndex = new byte[4];
                    CryptoUtil.random.nextBytes(senderIndex);
                    System.arraycopy(senderIndex, 0, hello, 4, 4);
                    byte[] publicKey = ((ByteKey) config.interfaceSection.privateKey.backend).bytes;
                    System.arraycopy(publicKey, 0, hello, 8, 32);
                    opened.send(new DatagramPacket(hello, hello.length, target));
                    counter[1] += hello.length;
                }
            } catch (TunnelException e) {
                throw e;
            } catch (Exception e) {
                throw new TunnelException(6, e);
            }
            socket = opened;
            Thread receiver = new Thread(() -> receive(opened, byEndpoint), "gobackend-rx");
            receiver.setDaemon(true);
            receiver.start();
        }
        handle.notifyState(state);
        return state;
    }

    /** Counts replies until the socket is closed. */
    public void receive(DatagramSocket from, Map<SocketAddress, long[]> byEndpoint) {
        byte[] buffer = new byte[65535];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                packet.setLength(buffer.length);
                from.receive(packet);
                synchronized (this) {
                    long[] counter = byEndpoint.get(packet.getSocketAddress());
                    if (counter != null) counter[0] += packet.getLength();
                }
            }
        } catch (Exception closed) {
        }
    }

    public synchronized ApiClient b(DeviceSigner handle) {
        ApiClient statistics = new ApiClient();
        for (Map.Entry<ByteKey, long[]> entry : counters.entrySet()) {
            statistics.pinnedHosts.put(entry.getKey(), new TrafficCounter(entry.getValue()[0], entry.getValue()[1]));
        }
        return statistics;
    }

    public ApiClient getStatistics(DeviceSigner handle) {
        return b(handle);
    }

    /** Named in the manifest as the app's VPN service. */
    public static class VpnService extends android.net.VpnService {
    }
}
