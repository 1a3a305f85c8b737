/*
 * Wraps another SSLSocketFactory so that every socket it returns, when it is an SSLSocket, has
 * only TLS 1.2 and 1.3 enabled. Each createSocket overload delegates creation and then applies
 * enableModernTls before returning. Cipher suite queries pass straight through to the delegate.
 */
package app.util;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsOnlySocketFactory extends SSLSocketFactory {
    public final SSLSocketFactory delegate;

    public TlsOnlySocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Keeps whichever of TLSv1.2 and TLSv1.3 the socket supports; sockets that are not SSL sockets
     * pass through unchanged.
     */
    public static void enableModernTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> keep = new ArrayList<>();
            for (String protocol : ssl.getSupportedProtocols())
                if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3"))
                    keep.add(protocol);

            // If the socket supports neither version, the enabled protocol list is set to empty.
            ssl.setEnabledProtocols(keep.toArray(new String[0]));
        }
    }

    @Override
    public Socket createSocket() throws java.io.IOException {
        // The unconnected socket is narrowed before the caller connects it, so its first handshake
        // already uses the restricted list.
        Socket socket = delegate.createSocket();
        enableModernTls(socket);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }

    @Override
    public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

    @Override
    public Socket createSocket(String host, int port) throws java.io.IOException {
        Socket socket = delegate.createSocket(host, port);
        enableModernTls(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws java.io.IOException {
        Socket socket = delegate.createSocket(host, port, localHost, localPort);
        enableModernTls(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws java.io.IOException {
        Socket socket = delegate.createSocket(host, port);
        enableModernTls(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws java.io.IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        enableModernTls(socket);
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws java.io.IOException {
        // Layers TLS over an existing socket. The restriction applies to the returned SSL socket,
        // not to the socket it wraps.
        Socket result = delegate.createSocket(socket, host, port, autoClose);
        enableModernTls(result);
        return result;
    }
}
