/*
 * Runs an encrypted request channel to a list of hosts. handshake makes an ephemeral P-256 key
 * pair, verifies the server's reply against the pinned server key through verifyResponse, and
 * derives sessionKey, sessionId and sessionExpiry. call wraps each JSON body in an AES-GCM
 * envelope with an HMAC over its metadata, then checks and decrypts the reply the same way.
 * request is the entry point: it handshakes and refreshes when no live session exists, and retries
 * once after session errors. The session fields are shared mutable state, guarded by the
 * synchronized methods; call itself is not synchronized and needs a completed handshake.
 */
package app.util;

import com.dalmelin.app.App;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ApiService {
    public final ApiClient config;
    public final ArrayList<String> hosts;
    public final PublicKey serverKey;
    public final String deviceId;
    public final String appVersion;
    public final DeviceSigner signer;

    /**
     * Last host whose handshake succeeded; call sends every envelope there.
     */
    public String host;
    /**
     * HKDF-derived key used both for AES-GCM and for the envelope HMAC; zeroed by resetSession.
     */
    public byte[] sessionKey;
    public String sessionId;
    /**
     * Incremented by each call and set back to 0 by handshake, so the first envelope of a session
     * carries 1.
     */
    public long sequence;
    /**
     * Absolute expiry in the units of now(), computed as handshake time plus the server ttl.
     */
    public long sessionExpiry;

    public ApiService(List<String> hosts, Map<?, ?> bundled, String serverPublicPem,
                      String deviceId, String appVersion, DeviceSigner signer) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        // An empty host list is rejected, because handshake would otherwise have no candidate to
        // try.
        if (hosts.isEmpty()) throw new IOException("no hosts");
        this.hosts = new ArrayList<>(hosts);
        this.config = new ApiClient((Map) bundled);
        // Strips the PEM armor and all whitespace so that only the base64 of the DER key remains.
        String der = serverPublicPem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        PublicKey decoded = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(CryptoUtil.decodeBase64(der, 131072)));
        // The curve is identified by comparing its group order with that of secp256r1.
        BigInteger decodedOrder = ((ECPublicKey) decoded).getParams().getOrder();
        java.security.AlgorithmParameters p256 = java.security.AlgorithmParameters.getInstance("EC");
        p256.init(new ECGenParameterSpec("secp256r1"));
        // Only P-256 server keys are accepted.
        if (!decodedOrder.equals(p256.getParameterSpec(ECParameterSpec.class).getOrder())) {
            throw new InvalidKeyException("curve");
        }
        // Encodes the point and parses it back as P-256; the result is discarded, so only an
        // exception from it matters.
        AuroraHelper.parseP256PublicKey(AuroraHelper.encodePublicKeyPoint(decoded));
        this.serverKey = decoded;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.signer = signer;
    }

    public final synchronized Map<String, Object> request(String method, String path, String jsonBody, boolean retryOnce) throws IOException, GeneralSecurityException, ApiException {
        // Paths must start with '/' and use only the listed characters: "/vpn/activate" passes,
        // "/a b" fails the pattern, and "/a/../b" fails the ".." check.
        if (!path.matches("/[A-Za-z0-9_/?=&.-]+") || path.contains("..")) throw new IllegalArgumentException("API path");
        // A missing or expired session triggers a new handshake. Paths under /auth/ go out on that
        // bare session, while other paths first exchange the stored refresh token, which throws
        // UNAUTHORIZED when none is stored.
        if (sessionKey == null || sessionExpiry <= AuroraHelper.sharedInstance.now()) {
            handshake();
            if (!path.startsWith("/auth/")) refreshSession();
        }
        try { return call(method, path, jsonBody); }
        catch (ApiException e) {
            // With retryOnce set, a session or replay error leads to one fresh handshake and one
            // more call; an error from that retry propagates without a reset.
            if (retryOnce && (e.code.equals("SESSION_EXPIRED") || e.code.equals("REPLAY_DETECTED") || e.code.equals("REPLAY"))) {
                handshake();
                if (!path.startsWith("/auth/")) refreshSession();
                return call(method, path, jsonBody);
            }
            // Without a retry, session errors clear the session so that the next request starts
            // with a handshake.
            if (e.code.equals("SESSION_EXPIRED") || e.code.equals("REPLAY_DETECTED") || e.code.equals("REPLAY")) resetSession();
            throw e;
        }
    }

    public final synchronized void resetSession() {
        // The key bytes are zeroed before the reference is dropped, so the old key does not remain
        // in this array.
        if (sessionKey != null) Arrays.fill(sessionKey, (byte) 0);
        sessionKey = null;
        sessionId = null;
        sequence = 0;
        sessionExpiry = 0;
    }

    public final Map<String, Object> call(String method, String path, String plaintext) throws IOException, GeneralSecurityException, ApiException {
        // Parsed only to reject a body that is not JSON, which happens before the sequence number
        // advances.
        Json.parse(plaintext, 262144);
        // Pre-increment: the sequence advances even when a later step throws, and the reply must
        // echo exactly this value.
        long seq = ++sequence;
        byte[] key = sessionKey; String sid = sessionId;
        long ts = AuroraHelper.sharedInstance.now();
        byte[] plain = plaintext.getBytes(StandardCharsets.UTF_8);
        byte[] nonceBytes = new byte[16];
        CryptoUtil.random.nextBytes(nonceBytes);
        String nonce = CryptoUtil.base64Encode(nonceBytes);
        byte[] iv = new byte[12];
        CryptoUtil.random.nextBytes(iv);
        // A null sessionId throws NullPointerException here, so call requires a prior handshake.
        if (seq < 1 || ts < 1 || sid.indexOf('|') >= 0) throw new GeneralSecurityException("metadata");
        // AES-GCM output is ciphertext followed by the 16-byte tag.
        byte[] combined = AuroraHelper.aesGcmCrypt(true, key, iv,
                AuroraHelper.buildEnvLine(sid, seq, ts, nonce).getBytes(StandardCharsets.UTF_8), plain);
        // For a 48-byte combined output, ct takes bytes 0..31 and tag takes 32..47.
        String ct = CryptoUtil.base64Encode(Arrays.copyOf(combined, combined.length - 16));
        String tag = CryptoUtil.base64Encode(Arrays.copyOfRange(combined, combined.length - 16, combined.length));
        // The HMAC covers the session id, seq, ts, nonce and ciphertext, so changing any of them
        // breaks the signature.
        byte[] sig = CryptoUtil.hmacSha256(key, AuroraHelper.buildSignedLine(sid, seq, ts, nonce, ct,
                699052).getBytes(StandardCharsets.UTF_8));
        LinkedHashMap<String, Object> envelope = Json.mapOf(
                "v", 1, "sid", sid, "seq", seq, "ts", ts, "nonce", nonce,
                "iv", CryptoUtil.base64Encode(iv), "ct", ct, "tag", tag, "sig", CryptoUtil.base64Encode(sig));
        // GET is sent as POST, since every request carries an envelope body.
        String sendMethod = method.equals("GET") ? "POST" : method;
        // Only /vpn/activate gets the larger limits when the reply is parsed, decoded and
        // decrypted.
        boolean largeAllowed = path.equals("/vpn/activate");
        String raw = config.request(host, "/api/v1" + path, sendMethod, sessionId, Json.toJson(envelope));
        Map<String, Object> response = Json.parse(raw, largeAllowed ? 786432 : 262144);
        // Error replies arrive as plain JSON and are turned into ApiException before any envelope
        // check.
        if (response.containsKey("error")) throw parseError(response);
        byte[] responseKey = sessionKey; String responseSession = sessionId;
        long currentTs = AuroraHelper.sharedInstance.now();
        int maxResponse = largeAllowed ? 699052 : 131072;
        byte[] plainResponse;
        try {
            long responseSeq = Json.getLong(response, "seq");
            long responseTs = Json.getLong(response, "ts");
            String serverNonce = Json.getString(response, "nonce");
            String serverCt = Json.getString(response, "ct");
            // The reply must use v 1, the same sid and the same seq, carry a 16-byte nonce, and
            // have a ts within 300 of the local clock; with now 1000, ts 700..1300 is accepted.
            if (Json.getLong(response, "v") != 1 || !responseSession.equals(Json.getString(response, "sid"))
                    || responseSeq != seq || responseSeq < 1 || responseTs < currentTs - 300 || responseTs > currentTs + 300
                    || CryptoUtil.decodeBase64(serverNonce, 131072).length != 16) {
                throw new GeneralSecurityException("envelope metadata");
            }
            byte[] actualSig = CryptoUtil.decodeBase64(Json.getString(response, "sig"), 131072);
            byte[] serverTag = CryptoUtil.decodeBase64(Json.getString(response, "tag"), 131072);
            if (serverTag.length != 16 || actualSig.length != 32) throw new GeneralSecurityException("envelope authentication");
            byte[] expectedSig = CryptoUtil.hmacSha256(responseKey, AuroraHelper.buildSignedLine(responseSession, responseSeq,
                    responseTs, serverNonce, serverCt, maxResponse).getBytes(StandardCharsets.UTF_8));
            // MessageDigest.isEqual compares in constant time, and the HMAC is checked before any
            // decryption is attempted.
            boolean matches = expectedSig != null && MessageDigest.isEqual(actualSig, expectedSig);
            if (!matches) throw new GeneralSecurityException("envelope authentication");
            // The tag is appended back to the ciphertext so that the input matches the layout
            // produced on encryption.
            plainResponse = AuroraHelper.aesGcmCrypt(false, responseKey,
                    CryptoUtil.decodeBase64(Json.getString(response, "iv"), 131072),
                    AuroraHelper.buildEnvLine(responseSession, responseSeq, responseTs, serverNonce).getBytes(StandardCharsets.UTF_8),
                    CryptoUtil.concat(CryptoUtil.decodeBase64(serverCt, maxResponse), serverTag));
        } catch (IllegalArgumentException e) { throw new GeneralSecurityException("invalid envelope", e); }
        Map<?, ?> payload = Json.parse(new String(plainResponse, StandardCharsets.UTF_8), largeAllowed ? 524288 : 262144);
        // Only a Boolean true in "ok" counts as success; anything else, or a missing "ok", becomes
        // an ApiException.
        if (!Boolean.TRUE.equals(payload.get("ok"))) throw parseError(payload);
        Object data = payload.get("data");
        // Data that is not an object, such as a list, is wrapped under the key "items".
        return data instanceof Map ? Json.asMap(data) : Json.mapOf("items", data);
    }

    public final synchronized void handshake() {
        try {
            // Resetting first means that a failed handshake leaves no usable session behind.
            resetSession();
            ArrayList<String> sourceHosts = new ArrayList<>(hosts);
            // The last working host is tried first.
            if (host != null) {
                sourceHosts.remove(host);
                sourceHosts.add(0, host);
            }
            Exception lastError = null;
            // Each host gets a fresh key pair and client nonce, so no key material is reused
            // across attempts.
            for (String candidateHost : sourceHosts) {
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                    generator.initialize(new ECGenParameterSpec("secp256r1"));
                    KeyPair pair = generator.generateKeyPair();
                    byte[] clientNonce = new byte[16];
                    CryptoUtil.random.nextBytes(clientNonce);
                    LinkedHashMap<String, Object> handshake = Json.mapOf(
                            "v", 1, "client_pub", CryptoUtil.base64Encode(AuroraHelper.encodePublicKeyPoint(pair.getPublic())),
                            "client_nonce", CryptoUtil.base64Encode(clientNonce), "device_id", deviceId,
                            "app_version", appVersion, "platform", "android", "ts", AuroraHelper.sharedInstance.now());
                    // The session id is null because no session exists during the handshake.
                    String body = config.request(candidateHost, "/api/v1/handshake", "POST", null, Json.toJson(handshake));
                    Map<String, Object> r = verifyResponse(body);
                    long responseTs = Json.getLong(r, "ts");
                    long ttl = Json.getLong(r, "ttl");
                    String newSessionId = Json.getString(r, "session_id");
                    byte[] serverNonce = CryptoUtil.decodeBase64(Json.getString(r, "server_nonce"), 131072);
                    // ttl must lie in 1..43200, and the session id must be exactly 32 characters
                    // from [A-Za-z0-9_-].
                    if (Json.getLong(r, "v") != 1 || Math.abs(responseTs - AuroraHelper.sharedInstance.now()) > 300 || ttl < 1 || ttl > 43200 || serverNonce.length != 16 || !newSessionId.matches("[A-Za-z0-9_-]{32}")) {
                        throw new GeneralSecurityException("handshake parameters");
                    }
                    byte[] shared = AuroraHelper.ecdhSecret(pair.getPrivate(), AuroraHelper.parseP256PublicKey(CryptoUtil.decodeBase64(Json.getString(r, "server_pub"), 131072)));
                    // The HKDF salt is the 16-byte client nonce followed by the 16-byte server
                    // nonce, and the label is the info input.
                    sessionKey = AuroraHelper.hkdfDerive(shared, CryptoUtil.concat(clientNonce, serverNonce),
                            "aurora-envelope-v1".getBytes(StandardCharsets.UTF_8));
                    // The raw ECDH secret is zeroed once the key has been derived.
                    Arrays.fill(shared, (byte) 0);
                    sessionId = newSessionId;
                    sequence = 0;
                    // Example: now 1000 and ttl 3600 give an expiry of 4600.
                    sessionExpiry = AuroraHelper.sharedInstance.now() + ttl;
                    host = candidateHost;
                    return;
                } catch (Exception e) {
                    lastError = e;
                }
            }
            throw lastError != null ? lastError : new IOException("handshake failed");
        } catch (Throwable t) {
            // sneakyThrow rethrows checked exceptions even though this method declares none.
            throw sneakyThrow(t);
        }
    }

    public final synchronized void refreshSession() throws IOException, GeneralSecurityException, ApiException {
        String refresh = null;
        // A failure to read the token is treated the same as a missing token.
        try { refresh = ((App) signer.store).tokenStore.readSecret("refresh_token"); } catch (Exception ignored) {}
        if (refresh == null || refresh.isEmpty()) throw new ApiException("UNAUTHORIZED", 0);
        if (sessionKey == null) handshake();
        long ts = AuroraHelper.sharedInstance.now();
        // Uses call directly, so the refresh gets neither the session checks nor the retry that
        // request adds.
        Map<String, Object> r = call("POST", "/auth/refresh", Json.toJson(Json.mapOf(
                "refresh_token", refresh, "device_id", deviceId, "ts", ts,
                "device_sig", signer.signRefresh(refresh, ts))));
        ((App) signer.store).tokenStore.storeSecret("refresh_token", Json.getString(r, "refresh_token"));
    }

    /**
     * Checks the handshake reply: the base64 payload must carry an ECDSA signature by the pinned
     * server key over its raw bytes before the payload is parsed as JSON.
     */
    public final Map<String, Object> verifyResponse(String rawBody) {
        try {
            Map<String, Object> envelope = Json.parse(rawBody, 262144);
            // Error bodies are unsigned and short-circuit into an ApiException, which is thrown
            // through sneakyThrow.
            if (envelope.containsKey("error")) throw parseError(envelope);
            byte[] payload = CryptoUtil.decodeBase64(Json.getString(envelope, "payload"), 131072);
            byte[] sig = CryptoUtil.decodeBase64(Json.getString(envelope, "sig"), 131072);
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(serverKey);
            verifier.update(payload);
            if (!verifier.verify(sig)) throw new GeneralSecurityException("server signature");
            return Json.parse(new String(payload, StandardCharsets.UTF_8), 262144);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static ApiException parseError(Map<?, ?> payload) {
        Object errorValue = payload.get("error");
        // An "error" that is not an object becomes SERVER_ERROR with no retry delay.
        if (!(errorValue instanceof Map)) return new ApiException("SERVER_ERROR", 0);
        Map<String, Object> error = Json.asMap(errorValue);
        Object details = error.get("details");
        long retryAfter = details instanceof Map ? Json.optLong(Json.asMap(details), "retry_after", 0L) : 0L;
        // Clamping happens before the int cast, so a retry_after of 10000000000 becomes 3600 and
        // does not overflow.
        return new ApiException(Json.optString(error, "code", "SERVER_ERROR"), (int) Math.max(0L, Math.min(3600L, retryAfter)));
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable propagates unchanged;
        // the RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
