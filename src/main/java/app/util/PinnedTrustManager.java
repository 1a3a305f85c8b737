/*
 * Trusts a TLS server only when the SHA-256 of its leaf certificate's public key (the encoded
 * SubjectPublicKeyInfo) equals the pinned 32 bytes. No certificate authority is consulted.
 */
package app.util;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {
    public final byte[] pin;

    public PinnedTrustManager(byte[] pin) {
        this.pin = pin.clone();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0
                || !MessageDigest.isEqual(pin, CryptoUtil.sha256(chain[0].getPublicKey().getEncoded()))) {
            throw new CertificateException("TCP node pin mismatch");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("client certificates are not accepted");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
