/*
 * Sends JSON requests over HTTPS and returns the response body as a UTF-8 string. request builds
 * the URL with buildUrl, sets up the connection, connects, and passes the first server
 * certificate's key to verifyPin; only then does it write the body and read a size-capped
 * response. The pin table is filled once by the map constructor and is only read afterwards. A
 * rate limit or a redirect ends in an exception, while other error statuses return their body just
 * like a success.
 */
package app.util;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public final class ApiClient {
    private static final int DEFAULT_MAX_RESPONSE_BYTES = 128 * 1024;
    private static final long MAX_RETRY_AFTER_SECONDS = 3600L;
    /**
     * Keys are lower-cased host names, because verifyPin looks hosts up in lower case. A host that
     * is absent or has an empty list fails every HTTPS request.
     * An instance made with no arguments is the VPN backend's statistics instead: it maps a peer
     * ByteKey to its TrafficCounter.
     */
    public final HashMap pinnedHosts = new HashMap<>();

    /**
     * Copies each host's pins into a new ArrayList under a lower-cased key, so later edits to the
     * caller's collections do not reach the table and mixed-case keys still match verifyPin's
     * lookup; keys differing only in case collapse, with the last one iterated winning.
     */
    public ApiClient(Map<String, ? extends Collection<String>> hostPins) {
        for (Map.Entry<String, ? extends Collection<String>> entry : hostPins.entrySet()) {
            pinnedHosts.put(entry.getKey().toLowerCase(Locale.ROOT), new ArrayList<>(entry.getValue()));
        }
    }

    public ApiClient() {
        SystemClock.elapsedRealtime();
    }

    public static URL buildUrl(String baseUrl, String path) throws IOException {
        String normalizedBase = baseUrl.replaceAll("/+$", "");
        String url = baseUrl.contains("://") ? normalizedBase : "https://" + normalizedBase;
        URL parsed = new URL(url + path);
        if (parsed.getUserInfo() != null || parsed.getRef() != null || !parsed.getProtocol().equals("https")) {
            throw new IOException("HTTPS required");
        }
        return parsed;
    }

    /**
     * Only the activation path may return up to 768 KiB; every other path is capped at 128 KiB.
     * The status code is not returned, so callers must interpret a 4xx or 5xx body themselves.
     */
    public final String request(String baseUrl, String path, String method, String sessionToken, String body) throws IOException, ApiException {
        int maxBytes = path.equals("/api/v1/vpn/activate") ? 768 * 1024 : DEFAULT_MAX_RESPONSE_BYTES;
        URL url = buildUrl(baseUrl, path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Redirects are not followed, so a 3xx status reaches the check below and is refused
            // rather than leaving the pinned host.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-store");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (sessionToken != null) {
                conn.setRequestProperty("X-Session-Id", sessionToken);
            }
            if (body != null) {
                conn.setDoOutput(true);
                byte[] bodyBytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                // Fixed-length mode has to be set before connecting, so the body is encoded here
                // for its length and encoded again when it is written.
                conn.setFixedLengthStreamingMode(bodyBytes.length);
            }
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) conn;
                try {
                    // Any failure while building the socket factory is wrapped as IOException, so
                    // transport setup problems surface as one exception type.
                    https.setSSLSocketFactory(new TlsOnlySocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault()));
                } catch (Exception e) {
                    throw new IOException("TLS unavailable", e);
                }
                // Connecting explicitly lets the pin be checked before getOutputStream sends any
                // body bytes.
                https.connect();
                Certificate[] certificates = https.getServerCertificates();
                // Only the first certificate is checked; an empty chain passes null, which
                // verifyPin rejects as a mismatch.
                PublicKey pk = certificates.length == 0 ? null : certificates[0].getPublicKey();
                verifyPin(https.getURL().getHost(), pk);
            }
            if (body != null) {
                OutputStream os = conn.getOutputStream();
                try {
                    byte[] bodyBytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    os.write(bodyBytes);
                } catch (Throwable th) {
                    try {
                        os.close();
                    } catch (Throwable suppressed) {
                        th.addSuppressed(suppressed);
                    }
                    throw th;
                }
                os.close();
            }
            int code = conn.getResponseCode();
            if (code == 429) {
                int retrySeconds = 60;
                String retryAfter = conn.getHeaderField("Retry-After");
                if (retryAfter != null) {
                    try {
                        // Integer seconds may be zero, negative or very large; the clamp on the
                        // throw below brings them into the range 1 to 3600.
                        retrySeconds = Integer.parseInt(retryAfter.trim());
                    } catch (NumberFormatException e) {
                        // Retry-After may also be given as an HTTP date
                        long retryAt = conn.getHeaderFieldDate("Retry-After", -1L);
                        if (retryAt > 0) {
                            // Rounds the remaining time up to whole seconds: a date 2500 ms ahead
                            // gives (2500 + 999) / 1000 = 3, and a date already past gives 1.
                            retrySeconds = (int) Math.min(MAX_RETRY_AFTER_SECONDS, Math.max(1L, ((retryAt - System.currentTimeMillis()) + 999) / 1000));
                        } else {
                            retrySeconds = 60;
                        }
                    }
                }
                // A header of 7200 leaves as 3600 and a header of 0 as 1; with no usable header
                // the default of 60 is used.
                throw new ApiException("RATE_LIMITED", Math.max(1, Math.min((int) MAX_RETRY_AFTER_SECONDS, retrySeconds)));
            }
            if (code >= 300 && code < 400) {
                throw new IOException("redirect refused");
            }
            // Error statuses read the error stream; a null stream means no body was available and
            // is reported as an empty response.
            InputStream input = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (input == null) {
                throw new IOException("empty response");
            }
            String str;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        // The limit is checked before each write, so exactly maxBytes is accepted
                        // and one byte more fails: under the default cap, 131072 bytes pass and
                        // 131073 throw.
                        if (out.size() + read > maxBytes) {
                            throw new IOException("response size");
                        }
                        out.write(buffer, 0, read);
                    }
                    byte[] bytes = out.toByteArray();
                    str = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
                } catch (Throwable th) {
                    try {
                        out.close();
                    } catch (Throwable suppressed) {
                        th.addSuppressed(suppressed);
                    }
                    throw th;
                }
                out.close();
            } catch (Throwable th) {
                try {
                    input.close();
                } catch (Throwable suppressed) {
                    th.addSuppressed(suppressed);
                }
                throw th;
            }
            input.close();
            return str;
        } finally {
            // Runs on every exit path, including the pin, rate-limit, redirect and size
            // exceptions.
            conn.disconnect();
        }
    }

    /**
     * Hashes the public key's getEncoded bytes with CryptoUtil.sha256, encodes the hash with
     * CryptoUtil.base64Encode, and compares that text to each pin after removing any "sha256/"
     * text. A host with no pins fails even when a key is present, so every host reached through
     * request must be configured.
     */
    public final void verifyPin(String host, PublicKey publicKey) throws SSLPeerUnverifiedException {
        String lowerHost = host.toLowerCase(Locale.ROOT);
        List<String> pins = (List<String>) pinnedHosts.get(lowerHost);
        if (pins == null || pins.isEmpty()) {
            throw new SSLPeerUnverifiedException("host pin required");
        }
        if (publicKey == null) {
            throw new SSLPeerUnverifiedException("SPKI mismatch");
        }
        String observed = CryptoUtil.base64Encode(CryptoUtil.sha256(publicKey.getEncoded()));
        for (String pin : pins) {
            Charset charset = StandardCharsets.UTF_8;
            byte[] observedBuf = observed.getBytes(charset);
            byte[] pinBuf = pin.replace("sha256/", "").getBytes(charset);
            // MessageDigest.isEqual does not stop at the first differing byte, and a length
            // difference simply fails; the first matching pin returns.
            if (MessageDigest.isEqual(observedBuf, pinBuf)) {
                return;
            }
        }
        throw new SSLPeerUnverifiedException("SPKI mismatch");
    }
}
