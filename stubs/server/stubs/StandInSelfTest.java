/*
 * Smoke check for the stand-ins (not part of the app): plain-JDK client for ApiStandIn's protocol,
 * plus the AndroidKeyStore stand-in. Run: java stubs.StandInSelfTest (android-all on the class path).
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.spec.*;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.*;
import javax.net.ssl.*;

public final class StandInSelfTest {
    static ApiStandIn srv; static SSLContext ctx; static PublicKey serverSign;
    static String sid; static byte[] key; static long seq; static String deviceId = UUID.randomUUID().toString();

    static void check(boolean ok, String what) { if (!ok) throw new AssertionError(what); System.out.println("ok  " + what); }

    static String http(String method, String path, String body, String session) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + srv.port + path).openConnection();
        c.setSSLSocketFactory(ctx.getSocketFactory());
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (session != null) c.setRequestProperty("X-Session-Id", session);
        if (body != null) { c.setDoOutput(true); c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8)); }
        c.connect();
        String pin = ApiStandIn.b64(ApiStandIn.sha256(c.getServerCertificates()[0].getPublicKey().getEncoded()));
        check(pin.equals(srv.tlsPin), "pin " + path);
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, Object> verified(String raw) throws Exception {
        Map<String, Object> env = ApiStandIn.MiniJson.object(raw);
        byte[] payload = Base64.getDecoder().decode((String) env.get("payload"));
        Signature v = Signature.getInstance("SHA256withECDSA"); v.initVerify(serverSign); v.update(payload);
        check(v.verify(Base64.getDecoder().decode((String) env.get("sig"))), "server signature");
        return ApiStandIn.MiniJson.object(new String(payload, StandardCharsets.UTF_8));
    }

    static void handshake() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC"); g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        byte[] cn = ApiStandIn.random(16);
        Map<String, Object> r = verified(http("POST", "/api/v1/handshake", ApiStandIn.MiniJson.write(ApiStandIn.MiniJson.map(
                "v", 1, "client_pub", ApiStandIn.b64(ApiStandIn.point(kp.getPublic())), "client_nonce", ApiStandIn.b64(cn),
                "device_id", deviceId, "app_version", "1.0.16", "platform", "android", "ts", srv.now())), null));
        check(((String) r.get("session_id")).matches("[A-Za-z0-9_-]{32}") && ApiStandIn.unb64((String) r.get("server_pub")).length == 65, "handshake fields");
        KeyAgreement ka = KeyAgreement.getInstance("ECDH"); ka.init(kp.getPrivate());
        ka.doPhase(ApiStandIn.p256(ApiStandIn.unb64((String) r.get("server_pub"))), true);
        key = ApiStandIn.hkdf(ka.generateSecret(), ApiStandIn.concat(cn, ApiStandIn.unb64((String) r.get("server_nonce"))), "aurora-envelope-v1".getBytes(StandardCharsets.UTF_8));
        sid = (String) r.get("session_id"); seq = 0;
    }

    /** Returns data, or "ERR:<code>". */
    static Object call(String path, Map<String, Object> body) throws Exception {
        long s = ++seq, ts = srv.now();
        String nonce = ApiStandIn.b64(ApiStandIn.random(16));
        byte[] iv = ApiStandIn.random(12);
        byte[] out = ApiStandIn.gcm(true, key, iv, ApiStandIn.envLine(sid, s, ts, nonce), ApiStandIn.MiniJson.write(body).getBytes(StandardCharsets.UTF_8));
        String ct = ApiStandIn.b64(Arrays.copyOf(out, out.length - 16));
        String raw = http("POST", "/api/v1" + path, ApiStandIn.MiniJson.write(ApiStandIn.MiniJson.map("v", 1, "sid", sid, "seq", s, "ts", ts, "nonce", nonce,
                "iv", ApiStandIn.b64(iv), "ct", ct, "tag", ApiStandIn.b64(Arrays.copyOfRange(out, out.length - 16, out.length)),
                "sig", ApiStandIn.b64(ApiStandIn.hmac(key, ApiStandIn.signedLine(sid, s, ts, nonce, ct))))), sid);
        Map<String, Object> r = ApiStandIn.MiniJson.object(raw);
        if (r.containsKey("error")) return "ERR:" + ((Map<?, ?>) r.get("error")).get("code");
        check(r.get("seq").equals(s) && r.get("sid").equals(sid), "reply seq/sid " + path);
        String rn = (String) r.get("nonce"), rct = (String) r.get("ct");
        check(MessageDigest.isEqual(ApiStandIn.unb64((String) r.get("sig")), ApiStandIn.hmac(key, ApiStandIn.signedLine(sid, s, (Long) r.get("ts"), rn, rct))), "reply hmac " + path);
        Map<String, Object> p = ApiStandIn.MiniJson.object(new String(ApiStandIn.gcm(false, key, ApiStandIn.unb64((String) r.get("iv")),
                ApiStandIn.envLine(sid, s, (Long) r.get("ts"), rn), ApiStandIn.concat(ApiStandIn.unb64(rct), ApiStandIn.unb64((String) r.get("tag")))), StandardCharsets.UTF_8));
        return Boolean.TRUE.equals(p.get("ok")) ? p.get("data") : "ERR:" + ((Map<?, ?>) p.get("error")).get("code");
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] a) throws Exception {
        // AndroidKeyStore stand-in
        AndroidKeyStoreStandIn.install();
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder("aurora_storage_v1", 3).setKeySize(256).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build());
        kg.generateKey();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, ks.getKey("aurora_storage_v1", null));
        byte[] ctext = c.doFinal("hi".getBytes());
        Cipher d = Cipher.getInstance("AES/GCM/NoPadding"); d.init(Cipher.DECRYPT_MODE, ks.getKey("aurora_storage_v1", null), new GCMParameterSpec(128, c.getIV()));
        check(new String(d.doFinal(ctext)).equals("hi") && ks.containsAlias("aurora_storage_v1"), "keystore AES-GCM");
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        kpg.initialize(new KeyGenParameterSpec.Builder("aurora_dev_key", 4).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256").build());
        kpg.generateKeyPair();
        PublicKey devPub = ks.getCertificate("aurora_dev_key").getPublicKey();
        check(Collections.list(ks.aliases()).size() == 2 && devPub.getAlgorithm().equals("EC"), "keystore EC");

        srv = ApiStandIn.start(0);
        ctx = ApiStandIn.trustOnHost();
        serverSign = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(
                new String(java.nio.file.Files.readAllBytes(new File(ApiStandIn.dir(), "server-sign.pub.pem").toPath())).replaceAll("-----[A-Z ]+-----", "").trim())));
        Map<String, Object> boot = verified(http("GET", "/api/v1/bootstrap", null, null));
        check(boot.get("v").equals(1L) && boot.get("maintenance").equals(false), "bootstrap");
        handshake();
        check("ERR:UNAUTHORIZED".equals(call("/me", new LinkedHashMap<>())), "unbound /me");
        check(call("/auth/register/code", ApiStandIn.MiniJson.map("email", "a@example.com")) instanceof Map, "register code");
        Map<String, Object> reg = ApiStandIn.MiniJson.map("email", "a@example.com", "password", "secret123", "device_pub", ApiStandIn.b64(devPub.getEncoded()),
                "device_name", "Test", "email_code", "000000x");
        check("ERR:CODE_INVALID".equals(call("/auth/register", reg)), "bad code");
        reg.put("email_code", srv.emailCode("a@example.com", true));
        String refresh = (String) ((Map<String, Object>) call("/auth/register", reg)).get("refresh_token");
        Map<String, Object> me = (Map<String, Object>) call("/me", new LinkedHashMap<>());
        check(me.get("email").equals("a@example.com"), "/me");
        // new session + refresh with device signature
        handshake();
        long ts = srv.now();
        Signature sg = Signature.getInstance("SHA256withECDSA"); sg.initSign((PrivateKey) ks.getKey("aurora_dev_key", null));
        sg.update(("AURORA-REFRESH1|" + ApiStandIn.hex(ApiStandIn.sha256(refresh.getBytes(StandardCharsets.UTF_8))) + "|" + ts).getBytes(StandardCharsets.UTF_8));
        Object rr = call("/auth/refresh", ApiStandIn.MiniJson.map("refresh_token", refresh, "device_id", deviceId, "ts", ts, "device_sig", ApiStandIn.b64(sg.sign())));
        check(rr instanceof Map && !refresh.equals(((Map<?, ?>) rr).get("refresh_token")), "refresh rotates");
        check("ERR:NO_ENTITLEMENT".equals(call("/vpn/activate", ApiStandIn.MiniJson.map("public_key", ApiStandIn.b64(new byte[32]), "node", 2))), "no entitlement");
        check(call("/redeem", ApiStandIn.MiniJson.map("code", "WELCOME30")) instanceof Map, "redeem");
        check("ERR:REDEEM_ALREADY_USED".equals(call("/redeem", ApiStandIn.MiniJson.map("code", "WELCOME30"))), "redeem twice");
        Map<String, Object> nodes = (Map<String, Object>) call("/nodes", new LinkedHashMap<>());
        check(((List<?>) nodes.get("nodes")).size() == 3, "nodes");
        Map<String, Object> peer = (Map<String, Object>) call("/vpn/activate", ApiStandIn.MiniJson.map("public_key", ApiStandIn.b64(new byte[32]), "device_name", "T", "app_version", "1.0.16", "node", 2, "bypass_cn", true));
        Map<String, Object> tr = (Map<String, Object>) peer.get("transport");
        check(((String) tr.get("tcp_pin")).length() == 44 && ((String) tr.get("tcp_token")).matches("[0-9a-f]{64}"), "activate transport");
        // TCP node: AURORA1 + token, accept byte, echo
        SSLContext any = SSLContext.getInstance("TLS");
        any.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(java.security.cert.X509Certificate[] x, String s) { }
            public void checkServerTrusted(java.security.cert.X509Certificate[] x, String s) throws java.security.cert.CertificateException {
                if (!ApiStandIn.b64(ApiStandIn.sha256(x[0].getPublicKey().getEncoded())).equals(tr.get("tcp_pin"))) throw new java.security.cert.CertificateException("pin"); }
            public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; } }}, null);
        try (SSLSocket t = (SSLSocket) any.getSocketFactory().createSocket("127.0.0.1", ((Long) tr.get("tcp_port")).intValue())) {
            DataOutputStream o = new DataOutputStream(t.getOutputStream()); DataInputStream i = new DataInputStream(t.getInputStream());
            byte[] tok = ((String) tr.get("tcp_token")).getBytes(StandardCharsets.US_ASCII);
            o.write("AURORA1\n".getBytes(StandardCharsets.US_ASCII)); o.writeShort(tok.length); o.write(tok); o.flush();
            check(i.read() == 0, "tcp accept");
            o.writeShort(3); o.write(new byte[]{1, 2, 3}); o.flush();
            byte[] back = new byte[i.readUnsignedShort()]; i.readFully(back);
            check(Arrays.equals(back, new byte[]{1, 2, 3}), "tcp echo");
        }
        try (DatagramSocket u = new DatagramSocket()) {
            String[] ep = ((String) peer.get("endpoint")).split(":");
            u.send(new DatagramPacket(new byte[]{9}, 1, InetAddress.getByName(ep[0]), Integer.parseInt(ep[1])));
            DatagramPacket p = new DatagramPacket(new byte[10], 10); u.setSoTimeout(3000); u.receive(p);
            check(p.getLength() == 1 && p.getData()[0] == 9, "udp echo");
        }
        check(Boolean.TRUE.equals(((Map<?, ?>) call("/vpn/heartbeat", ApiStandIn.MiniJson.map("peer_id", peer.get("peer_id")))).get("active")), "heartbeat");
        List<Object> plans = (List<Object>) call("/plans", new LinkedHashMap<>());
        Map<String, Object> order = (Map<String, Object>) call("/orders", ApiStandIn.MiniJson.map("plan_code", "month", "pay_provider", "waffo"));
        check(((List<?>) call("/orders", new LinkedHashMap<>())).size() == 1 && plans.size() == 4, "plans/orders");
        check("pending".equals(((Map<?, ?>) call("/orders/" + order.get("order_no") + "/checkout", new LinkedHashMap<>())).get("status")), "checkout");
        srv.markPaid((String) order.get("order_no"));
        check("paid".equals(((Map<?, ?>) call("/orders/" + order.get("order_no"), new LinkedHashMap<>())).get("status")), "markPaid");
        List<Object> devs = (List<Object>) call("/devices", new LinkedHashMap<>());
        check(devs.size() == 1, "devices");
        check(call("/devices/" + deviceId + "/revoke", new LinkedHashMap<>()) instanceof Map, "revoke");
        check("ERR:DEVICE_REVOKED".equals(call("/me", new LinkedHashMap<>())), "revoked session");
        handshake();
        ts = srv.now();
        sg.initSign((PrivateKey) ks.getKey("aurora_dev_key", null));
        String rt = (String) ((Map<?, ?>) rr).get("refresh_token");
        sg.update(("AURORA-REFRESH1|" + ApiStandIn.hex(ApiStandIn.sha256(rt.getBytes(StandardCharsets.UTF_8))) + "|" + ts).getBytes(StandardCharsets.UTF_8));
        check("ERR:DEVICE_REVOKED".equals(call("/auth/refresh", ApiStandIn.MiniJson.map("refresh_token", rt, "device_id", deviceId, "ts", ts, "device_sig", ApiStandIn.b64(sg.sign())))), "refresh after revoke");
        seq = 0; // replay
        check("ERR:REPLAY_DETECTED".equals(call("/me", new LinkedHashMap<>())), "replay");
        srv.close();
        System.out.println("ALL OK");
    }
}
