/*
 * Stand-in for the app's API server and for a VPN node's TCP transport. It is not part of the app;
 * it runs on this machine (tests, start harness) so the client can be exercised end to end.
 * Written backwards from the client's own code: ApiClient (HTTPS, X-Session-Id, JSON bodies, error
 * bodies), ApiService (signed handshake, ECDH + HKDF "aurora-envelope-v1", HMAC + AES-GCM
 * envelopes), SecureVault (bootstrap, sign-in), DeviceSigner (refresh signature), TunnelManager,
 * ActivatedPeer, TunnelSettings, TcpRelay/RelayPump (activation, heartbeat, AURORA1 TCP framing)
 * and the screens' loaders (plans, orders, checkout, devices, redeem, subscriptions).
 *
 * HTTPS on 127.0.0.1 with the certificate in standin-tls.p12; bootstrap and handshake replies are
 * signed with the P-256 key in server-sign.pk8.b64 (public half = server_sign_pub in aurora.cfg).
 * Everything else is kept in memory. No mail exists: e-mail codes are printed and kept for tests
 * (emailCode). Billing stays unpaid; only tests call markPaid.
 * Ports: API = port; UDP echo endpoint = port+1 and TCP node = port+2 when port != 0, else ephemeral.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public final class ApiStandIn implements AutoCloseable {
    public static final int DEFAULT_PORT = 18443;
    public static final String TLS_STORE = "standin-tls.p12", TLS_PASSWORD = "standin", TLS_ALIAS = "standin";
    public static final String SIGN_KEY = "server-sign.pk8.b64";
    /** Host of every web link handed out (checkout, portal, update); listed in aurora.cfg web_hosts. */
    public static final String WEB_HOST = "web.localhost";
    static final SecureRandom RND = new SecureRandom();

    // ---- knobs tests may set ----
    public volatile boolean maintenance;
    /** Off: epay order creation fails with EPAY_UNAVAILABLE, as when that provider is down. */
    public volatile boolean epayAvailable = true;
    public volatile String latestVersion = "1.0.16", minVersion = "1.0.0";
    public volatile String updateUrl = "https://" + WEB_HOST + "/app.apk", updateSha256 = "";
    public volatile long updateSize;
    public volatile long sessionTtl = 3600;
    /** Added to the server clock (seconds). */
    public volatile long clockOffset;
    public final List<Node> nodes = new CopyOnWriteArrayList<>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Redeem code -> {plan code, days}. Each account may use each code once. */
    public final Map<String, Object[]> redeemCodes = new LinkedHashMap<>();
    public final Map<String, Order> orders = new ConcurrentHashMap<>();

    public final int port, udpPort, tcpPort;
    final HttpsServer http;
    final DatagramSocket udp;
    final SSLServerSocket tcp;
    final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "api-stand-in"); t.setDaemon(true); return t; });
    final PrivateKey signKey;
    final String tlsPin;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>(); // token -> {email, deviceId}
    final Map<String, String> emailCodes = new ConcurrentHashMap<>();      // "reg|email" / "reset|email" -> code
    final Map<String, Peer> peers = new ConcurrentHashMap<>();
    int counter;

    public static final class Node {
        public final int id; public volatile String name, transport; public volatile boolean enabled = true, isDefault;
        public volatile long latencyMs; public final String wgPublicKey;
        Node(int id, String name, String transport, long latency, boolean isDefault) {
            this.id = id; this.name = name; this.transport = transport; this.latencyMs = latency; this.isDefault = isDefault;
            byte[] k = new byte[32]; RND.nextBytes(k); wgPublicKey = b64(k);
        }
    }
    public static final class Account {
        public final String email; volatile byte[] salt, hash;
        public volatile long expiresAt; public volatile String planCode = "", planName = ""; public volatile boolean autoRenew;
        public final Map<String, Device> devices = new ConcurrentHashMap<>();
        public final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
        Account(String email) { this.email = email; }
        public boolean active(long now) { return expiresAt > now; }
    }
    public static final class Device { public final String id; public volatile String name; volatile PublicKey pub; public volatile boolean revoked; public final long createdAt;
        Device(String id, long now) { this.id = id; this.createdAt = now; } }
    static final class Session { String sid, deviceId, appVersion, email; byte[] key; long expiry, lastSeq; }
    static final class Peer { String id, email, deviceId, token; int node; boolean active = true; }
    public static final class Order { public final String orderNo, email, planCode, provider; public volatile String status = "pending"; public volatile long expiresAt; public final long createdAt;
        Order(String no, String email, String plan, String provider, long now) { orderNo = no; this.email = email; planCode = plan; this.provider = provider; createdAt = now; expiresAt = now + 1800; } }
    /** code, name, price in cents, days, auto-renew. */
    static final Object[][] PLANS = {
            {"month", "月付套餐", 1800L, 30L, false}, {"quarter", "季付套餐", 4800L, 90L, false},
            {"year", "年付套餐", 16800L, 365L, false}, {"month_auto", "月付（自动续费）", 1500L, 30L, true}};

    static final class Fail extends RuntimeException { final String code; final int status;
        Fail(String code) { this(code, 400); } Fail(String code, int status) { super(code, null, false, false); this.code = code; this.status = status; } }

    // ---------------------------------------------------------------- start / stop

    public static ApiStandIn start(int port) throws IOException, GeneralSecurityException {
        return new ApiStandIn(port);
    }

    public static void main(String[] args) throws Exception {
        ApiStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("[ApiStandIn] API https://localhost:" + s.port + "  UDP echo 127.0.0.1:" + s.udpPort + "  TCP node 127.0.0.1:" + s.tcpPort);
        System.out.println("[ApiStandIn] redeem codes: " + s.redeemCodes.keySet());
        Thread.currentThread().join();
    }

    ApiStandIn(int port) throws IOException, GeneralSecurityException {
        File dir = dir();
        KeyStore ks = keyStore("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, TLS_STORE))) { ks.load(in, TLS_PASSWORD.toCharArray()); }
        tlsPin = b64(sha256(ks.getCertificate(TLS_ALIAS).getPublicKey().getEncoded()));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, TLS_PASSWORD.toCharArray());
        SSLContext ssl = sslContext();
        ssl.init(kmf.getKeyManagers(), null, RND);
        signKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(
                Files.readString(new File(dir, SIGN_KEY).toPath()).trim())));
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpsServer.create(new InetSocketAddress(lo, port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        this.port = http.getAddress().getPort();
        udp = new DatagramSocket(new InetSocketAddress(lo, port == 0 ? 0 : port + 1));
        udpPort = udp.getLocalPort();
        tcp = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(port == 0 ? 0 : port + 2, 50, lo);
        tcpPort = tcp.getLocalPort();
        pool.execute(this::udpEcho);
        pool.execute(this::tcpAccept);
        nodes.add(new Node(1, "香港 01", "udp", 38, true));
        nodes.add(new Node(2, "日本 01", "tcp", 52, false));
        nodes.add(new Node(3, "新加坡 01", "auto", 71, false));
        redeemCodes.put("WELCOME30", new Object[]{"month", 30L});
        redeemCodes.put("TRIAL7", new Object[]{"trial", 7L});
        System.out.println("[ApiStandIn] listening on https://localhost:" + this.port + " redeem codes " + redeemCodes.keySet());
    }

    @Override public void close() {
        http.stop(0);
        udp.close();
        try { tcp.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
    }

    /** stubs/server, from -Daurora.stubs.dir or looked up from the working directory upwards. */
    public static File dir() throws IOException {
        String p = System.getProperty("aurora.stubs.dir");
        if (p != null) return new File(p);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server");
            if (new File(f, TLS_STORE).isFile()) return f;
        }
        throw new IOException("stubs/server not found");
    }

    static KeyStore keyStore(String type) throws GeneralSecurityException {
        try { return KeyStore.getInstance(type, "SUN"); } catch (GeneralSecurityException e) { return KeyStore.getInstance(type); }
    }
    /** The first TLS provider: SunJSSE on a plain JVM, Conscrypt where it is installed first (SunJSSE fails there). */
    static SSLContext sslContext() throws GeneralSecurityException {
        return SSLContext.getInstance("TLS");
    }

    /** Host side only: makes this JVM's default TLS trust the stand-in certificate (ApiClient uses the default). */
    public static SSLContext trustOnHost() throws IOException, GeneralSecurityException {
        KeyStore ks = keyStore("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir(), TLS_STORE))) { ks.load(in, TLS_PASSWORD.toCharArray()); }
        KeyStore trust = keyStore("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", ks.getCertificate(TLS_ALIAS));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = sslContext();
        ctx.init(null, tmf.getTrustManagers(), RND);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        return ctx;
    }

    // ---------------------------------------------------------------- test helpers

    public long now() { return System.currentTimeMillis() / 1000L + clockOffset; }
    /** Last e-mail code sent for registration (register=true) or password reset. */
    public String emailCode(String email, boolean register) { return emailCodes.get((register ? "reg|" : "reset|") + email.toLowerCase(Locale.ROOT)); }
    public synchronized Account addAccount(String email, String password) throws GeneralSecurityException {
        Account a = new Account(email.toLowerCase(Locale.ROOT));
        setPassword(a, password);
        accounts.put(a.email, a);
        return a;
    }
    public synchronized void setEntitlement(String email, String planCode, long expiresAt, boolean autoRenew) {
        Account a = accounts.get(email.toLowerCase(Locale.ROOT));
        a.planCode = planCode; a.planName = planName(planCode); a.expiresAt = expiresAt; a.autoRenew = autoRenew;
    }
    public Node node(int id) { for (Node n : nodes) if (n.id == id) return n; return null; }
    /** Test-only payment: the order becomes paid and its plan is added to the account. */
    public synchronized void markPaid(String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null) throw new IllegalArgumentException("no order " + orderNo);
        o.status = "paid";
        Object[] plan = plan(o.planCode);
        grant(accounts.get(o.email), o.planCode, (Long) plan[3], (Boolean) plan[4]);
    }
    public synchronized void expireOrder(String orderNo) { orders.get(orderNo).expiresAt = now() - 1; }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody(), 1 << 20);
            if (path.equals("/api/v1/bootstrap") && ex.getRequestMethod().equals("GET")) reply = bootstrap();
            else if (path.equals("/api/v1/handshake") && ex.getRequestMethod().equals("POST")) reply = handshake(MiniJson.object(utf8(body)));
            else if (path.startsWith("/api/v1/") && ex.getRequestMethod().equals("POST"))
                reply = envelope(path.substring(7), ex.getRequestHeaders().getFirst("X-Session-Id"), MiniJson.object(utf8(body)));
            else throw new Fail("NOT_FOUND", 404);
        } catch (Fail f) {
            status = f.status;
            reply = MiniJson.map("error", MiniJson.map("code", f.code, "message", f.code));
        } catch (RuntimeException | GeneralSecurityException e) {
            status = 400;
            reply = MiniJson.map("error", MiniJson.map("code", "INVALID_REQUEST", "message", String.valueOf(e)));
        }
        byte[] out = MiniJson.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    Map<String, Object> signed(Map<String, Object> payload) throws GeneralSecurityException {
        byte[] bytes = MiniJson.write(payload).getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(signKey);
        s.update(bytes);
        return MiniJson.map("payload", b64(bytes), "sig", b64(s.sign()));
    }

    Object bootstrap() throws GeneralSecurityException {
        long now = now();
        return signed(MiniJson.map("v", 1L, "ts", now, "server_time", now,
                "api_hosts", List.of("https://localhost:" + port), "maintenance", maintenance,
                "latest_version", latestVersion, "min_version", minVersion, "update_url", updateUrl,
                "update_sha256", updateSha256, "update_size", updateSize));
    }

    Object handshake(Map<String, Object> req) throws GeneralSecurityException {
        if (num(req, "v") != 1) throw new Fail("INVALID_REQUEST");
        if (Math.abs(num(req, "ts") - now()) > 300) throw new Fail("INVALID_REQUEST");
        byte[] clientNonce = unb64(str(req, "client_nonce"));
        String deviceId = str(req, "device_id"), appVersion = str(req, "app_version");
        if (clientNonce.length != 16 || deviceId.isEmpty() || deviceId.length() > 64 || deviceId.contains("|")) throw new Fail("INVALID_REQUEST");
        if (compareVersions(appVersion, minVersion) < 0) throw new Fail("UPDATE_REQUIRED", 426);
        PublicKey clientPub = p256(unb64(str(req, "client_pub")));
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = g.generateKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(pair.getPrivate());
        ka.doPhase(clientPub, true);
        byte[] shared = ka.generateSecret();
        byte[] serverNonce = random(16);
        Session s = new Session();
        s.key = hkdf(shared, concat(clientNonce, serverNonce), "aurora-envelope-v1".getBytes(StandardCharsets.UTF_8));
        byte[] id = random(24);
        s.sid = Base64.getUrlEncoder().withoutPadding().encodeToString(id); // 32 chars of [A-Za-z0-9_-]
        s.deviceId = deviceId;
        s.appVersion = appVersion;
        long ttl = sessionTtl;
        s.expiry = now() + ttl;
        sessions.put(s.sid, s);
        return signed(MiniJson.map("v", 1L, "ts", now(), "ttl", ttl, "session_id", s.sid,
                "server_nonce", b64(serverNonce), "server_pub", b64(point(pair.getPublic()))));
    }

    Object envelope(String path, String header, Map<String, Object> env) throws GeneralSecurityException {
        String sid = str(env, "sid");
        Session s = sessions.get(sid);
        if (s == null || s.expiry <= now()) { sessions.remove(sid); throw new Fail("SESSION_EXPIRED", 401); }
        if (num(env, "v") != 1 || (header != null && !header.equals(sid))) throw new Fail("INVALID_REQUEST");
        long seq = num(env, "seq"), ts = num(env, "ts");
        String nonce = str(env, "nonce"), ct = str(env, "ct");
        byte[] iv = unb64(str(env, "iv")), tag = unb64(str(env, "tag")), sig = unb64(str(env, "sig"));
        if (unb64(nonce).length != 16 || iv.length != 12 || tag.length != 16) throw new Fail("INVALID_REQUEST");
        if (!MessageDigest.isEqual(sig, hmac(s.key, signedLine(sid, seq, ts, nonce, ct)))) throw new Fail("BAD_SIGNATURE", 401);
        Map<String, Object> req;
        synchronized (s) {
            if (seq <= s.lastSeq || Math.abs(ts - now()) > 300) throw new Fail("REPLAY_DETECTED", 409);
            byte[] plain = gcm(false, s.key, iv, envLine(sid, seq, ts, nonce), concat(unb64(ct), tag));
            s.lastSeq = seq;
            req = MiniJson.object(utf8(plain));
        }
        Object payload;
        try {
            String p = path.indexOf('?') >= 0 ? path.substring(0, path.indexOf('?')) : path;
            payload = MiniJson.map("ok", true, "data", route(s, p, req));
        } catch (Fail f) {
            payload = MiniJson.map("ok", false, "error", MiniJson.map("code", f.code, "message", f.code));
        } catch (RuntimeException | GeneralSecurityException e) {
            payload = MiniJson.map("ok", false, "error", MiniJson.map("code", "INVALID_REQUEST", "message", String.valueOf(e)));
        }
        long rts = now();
        byte[] rnonceB = random(16), riv = random(12);
        String rnonce = b64(rnonceB);
        byte[] out = gcm(true, s.key, riv, envLine(sid, seq, rts, rnonce), MiniJson.write(payload).getBytes(StandardCharsets.UTF_8));
        String rct = b64(Arrays.copyOf(out, out.length - 16));
        return MiniJson.map("v", 1L, "sid", sid, "seq", seq, "ts", rts, "nonce", rnonce, "iv", b64(riv), "ct", rct,
                "tag", b64(Arrays.copyOfRange(out, out.length - 16, out.length)),
                "sig", b64(hmac(s.key, signedLine(sid, seq, rts, rnonce, rct))));
    }

    // ---------------------------------------------------------------- API routes

    synchronized Object route(Session s, String path, Map<String, Object> b) throws GeneralSecurityException {
        long now = now();
        if (maintenance && !path.equals("/auth/logout")) throw new Fail("MAINTENANCE", 503);
        switch (path) {
            case "/auth/register/code": {
                String email = email(b);
                if (accounts.containsKey(email)) throw new Fail("EMAIL_TAKEN");
                sendCode("reg|" + email);
                return MiniJson.map("sent", true, "cooldown_seconds", 60L);
            }
            case "/auth/password/forgot/code": {
                String email = email(b);
                if (accounts.containsKey(email)) sendCode("reset|" + email);
                return MiniJson.map("sent", true, "cooldown_seconds", 60L);
            }
            case "/auth/register": {
                String email = email(b), code = str(b, "email_code").trim();
                if (accounts.containsKey(email)) throw new Fail("EMAIL_TAKEN");
                if (code.isEmpty()) throw new Fail("CODE_REQUIRED");
                if (!code.equals(emailCodes.get("reg|" + email))) throw new Fail("CODE_INVALID");
                checkPassword(str(b, "password"));
                PublicKey pub = devicePub(b);
                emailCodes.remove("reg|" + email);
                Account a = new Account(email);
                setPassword(a, str(b, "password"));
                accounts.put(email, a);
                return MiniJson.map("refresh_token", signIn(s, a, pub, str(b, "device_name")));
            }
            case "/auth/login": {
                Account a = accounts.get(email(b));
                if (a == null || !MessageDigest.isEqual(a.hash, pbkdf2(str(b, "password"), a.salt))) throw new Fail("INVALID_CREDENTIALS", 401);
                return MiniJson.map("refresh_token", signIn(s, a, devicePub(b), str(b, "device_name")));
            }
            case "/auth/refresh": {
                String token = str(b, "refresh_token");
                String[] owner = refreshTokens.get(token);
                if (owner == null || !owner[1].equals(str(b, "device_id")) || !owner[1].equals(s.deviceId)) throw new Fail("REFRESH_INVALID", 401);
                Account a = accounts.get(owner[0]);
                Device d = a.devices.get(owner[1]);
                if (d == null || d.revoked) throw new Fail("DEVICE_REVOKED", 401);
                long ts = num(b, "ts");
                Signature v = Signature.getInstance("SHA256withECDSA");
                v.initVerify(d.pub);
                v.update(("AURORA-REFRESH1|" + hex(sha256(token.getBytes(StandardCharsets.UTF_8))) + "|" + ts).getBytes(StandardCharsets.UTF_8));
                boolean ok;
                try { ok = v.verify(unb64(str(b, "device_sig"))); } catch (GeneralSecurityException e) { ok = false; }
                if (!ok || Math.abs(ts - now) > 300) throw new Fail("REFRESH_INVALID", 401);
                refreshTokens.remove(token);
                String next = newToken();
                refreshTokens.put(next, owner);
                s.email = a.email;
                return MiniJson.map("refresh_token", next);
            }
            case "/auth/password/reset": {
                String email = email(b), code = str(b, "code").trim();
                Account a = accounts.get(email);
                if (code.isEmpty()) throw new Fail("CODE_REQUIRED");
                if (a == null || !code.equals(emailCodes.get("reset|" + email))) throw new Fail("CODE_INVALID");
                checkPassword(str(b, "new_password"));
                emailCodes.remove("reset|" + email);
                setPassword(a, str(b, "new_password"));
                refreshTokens.values().removeIf(o -> o[0].equals(email)); // every device signs in again
                return MiniJson.map("reset", true);
            }
            case "/auth/logout": {
                if (s.email != null) refreshTokens.values().removeIf(o -> o[0].equals(s.email) && o[1].equals(s.deviceId));
                s.email = null;
                return MiniJson.map();
            }
            default:
        }
        if (path.startsWith("/auth/")) throw new Fail("NOT_FOUND", 404);
        Account a = s.email == null ? null : accounts.get(s.email);
        if (a == null) throw new Fail("UNAUTHORIZED", 401);
        Device self = a.devices.get(s.deviceId);
        if (self == null || self.revoked) throw new Fail("DEVICE_REVOKED", 401);
        switch (path) {
            case "/me":
                return MiniJson.map("email", a.email, "server_time", now, "device_id", s.deviceId, "entitlement", entitlement(a, now));
            case "/devices": {
                List<Object> list = new ArrayList<>();
                for (Device d : a.devices.values())
                    if (!d.revoked) list.add(MiniJson.map("device_id", d.id, "device_name", d.name, "current", d.id.equals(s.deviceId), "created_at", d.createdAt));
                return list;
            }
            case "/nodes": {
                List<Object> list = new ArrayList<>();
                long def = 0;
                for (Node n : nodes) {
                    if (n.isDefault) def = n.id;
                    list.add(MiniJson.map("id", (long) n.id, "name", n.name, "description", "", "enabled", n.enabled,
                            "status", n.enabled ? "online" : "offline", "is_default", n.isDefault, "default", n.isDefault,
                            "sort", (long) n.id, "latency_ms", n.latencyMs, "bandwidth_mbps", "100", "bandwidth_note", "",
                            "bandwidth_tested_at", now - 3600, "probe_host", "127.0.0.1", "probe_port", (long) tcpPort,
                            "transport", MiniJson.map("mode", n.transport, "tcp_port", (long) tcpPort)));
                }
                return MiniJson.map("nodes", list, "default_node_id", def);
            }
            case "/vpn/activate": {
                if (!a.active(now)) throw new Fail(a.expiresAt > 0 ? "ENTITLEMENT_EXPIRED" : "NO_ENTITLEMENT", 403);
                byte[] wg;
                try { wg = unb64(str(b, "public_key")); } catch (RuntimeException e) { throw new Fail("INVALID_PUBLIC_KEY"); }
                if (wg.length != 32) throw new Fail("INVALID_PUBLIC_KEY");
                Node n = node((int) num(b, "node"));
                if (n == null || !n.enabled) throw new Fail("NO_NODE_AVAILABLE", 503);
                for (Peer p : peers.values()) if (p.email.equals(a.email) && p.deviceId.equals(s.deviceId)) p.active = false;
                Peer p = new Peer();
                p.id = "peer_" + (++counter) + "_" + hex(random(4));
                p.email = a.email; p.deviceId = s.deviceId; p.node = n.id; p.token = hex(random(32));
                peers.put(p.id, p);
                return MiniJson.map("peer_id", p.id, "address", "10.66." + (counter / 250 % 250) + "." + (counter % 250 + 2) + "/32",
                        "dns", "1.1.1.1", "mtu", 1280L, "server_public_key", n.wgPublicKey, "endpoint", "127.0.0.1:" + udpPort,
                        "allowed_ips", "0.0.0.0/0, ::/0", "persistent_keepalive", 25L, "expires_at", a.expiresAt,
                        "node", (long) n.id, "node_name", n.name,
                        "transport", MiniJson.map("mode", n.transport, "tcp_port", (long) tcpPort, "tcp_pin", tlsPin, "tcp_token", p.token));
            }
            case "/vpn/heartbeat": {
                Peer p = peers.get(str(b, "peer_id"));
                boolean live = p != null && p.active && p.email.equals(a.email) && a.active(now) && node(p.node) != null && node(p.node).enabled;
                if (p != null && !live) p.active = false;
                return MiniJson.map("active", live, "revoked", !live, "expires_at", a.expiresAt, "server_time", now);
            }
            case "/vpn/deactivate": {
                Peer p = peers.get(str(b, "peer_id"));
                if (p != null && p.email.equals(a.email)) { p.active = false; peers.remove(p.id); }
                return MiniJson.map("deactivated", p != null);
            }
            case "/redeem": {
                String code = str(b, "code").trim().toUpperCase(Locale.ROOT);
                if (code.isEmpty()) throw new Fail("REDEEM_CODE_REQUIRED");
                Object[] r = redeemCodes.get(code);
                if (r == null) throw new Fail("REDEEM_INVALID", 404);
                if (!a.usedCodes.add(code)) throw new Fail("REDEEM_ALREADY_USED", 409);
                grant(a, (String) r[0], (Long) r[1], false);
                return MiniJson.map("plan_code", a.planCode, "plan_name", a.planName, "expires_at", a.expiresAt);
            }
            case "/subscriptions/portal":
                if (!a.autoRenew || !a.active(now)) throw new Fail("NO_ACTIVE_SUBSCRIPTION", 404);
                return MiniJson.map("portal_url", "https://" + WEB_HOST + "/portal");
            case "/subscriptions/cancel":
                if (!a.autoRenew || !a.active(now)) throw new Fail("NO_ACTIVE_SUBSCRIPTION", 404);
                a.autoRenew = false;
                return MiniJson.map("auto_renew", false, "current_period_end", a.expiresAt);
            case "/plans": {
                List<Object> list = new ArrayList<>();
                for (Object[] p : PLANS)
                    list.add(MiniJson.map("code", p[0], "name", p[1], "currency", "CNY", "badge", p[0].equals("year") ? "超值" : "",
                            "duration_seconds", (Long) p[3] * 86400L, "price_cents", p[2], "auto_renew", p[4],
                            "interval", ((String) p[0]).startsWith("month") ? "month" : p[0],
                            "features", List.of("全部线路", (Long) p[3] + " 天")));
                return list;
            }
            case "/orders": {
                // GET is sent as POST with "{}": a body with plan_code creates, an empty one lists.
                if (!b.containsKey("plan_code")) {
                    List<Object> list = new ArrayList<>();
                    orders.values().stream().filter(o -> o.email.equals(a.email))
                            .sorted((x, y) -> y.orderNo.compareTo(x.orderNo)).forEach(o -> list.add(order(o, now)));
                    return list;
                }
                Object[] plan = plan(str(b, "plan_code"));
                if (plan == null || plan[0].equals("trial")) throw new Fail("PLAN_NOT_FOUND", 404);
                String provider = str(b, "pay_provider");
                if (!provider.equals("waffo") && !provider.equals("epay")) throw new Fail("PAYMENT_PROVIDER_UNAVAILABLE", 503);
                if (provider.equals("epay") && (Boolean) plan[4]) throw new Fail("PLAN_NOT_SUBSCRIBABLE");
                if (provider.equals("epay") && !epayAvailable) throw new Fail("EPAY_UNAVAILABLE", 503);
                Order o = new Order(String.format(Locale.ROOT, "AO%d%04d", now, ++counter % 10000), a.email, (String) plan[0], provider, now);
                orders.put(o.orderNo, o);
                return order(o, now);
            }
            default:
        }
        String[] parts = path.split("/");
        if (parts.length == 4 && parts[1].equals("devices") && parts[3].equals("revoke")) {
            Device d = a.devices.get(parts[2]);
            if (d == null || d.revoked) throw new Fail("NOT_FOUND", 404);
            d.revoked = true;
            for (Peer p : peers.values()) if (p.email.equals(a.email) && p.deviceId.equals(d.id)) p.active = false;
            return MiniJson.map("revoked", true);
        }
        if ((parts.length == 3 || parts.length == 4 && parts[3].equals("checkout")) && parts[1].equals("orders")) {
            Order o = orders.get(parts[2]);
            if (o == null || !o.email.equals(a.email)) throw new Fail("NOT_FOUND", 404);
            if (parts.length == 4) {
                if (o.status.equals("pending") && o.expiresAt <= now) o.status = "expired";
                if (o.status.equals("expired")) throw new Fail("ORDER_EXPIRED", 409);
                if (!o.status.equals("pending")) throw new Fail("ORDER_NOT_PAYABLE", 409);
            }
            return order(o, now);
        }
        throw new Fail("NOT_FOUND", 404);
    }

    void sendCode(String key) {
        String code = String.format(Locale.ROOT, "%06d", RND.nextInt(1_000_000));
        emailCodes.put(key, code);
        System.out.println("[ApiStandIn] e-mail code " + key + " = " + code);
    }

    String signIn(Session s, Account a, PublicKey pub, String name) {
        Device d = new Device(s.deviceId, now());
        d.pub = pub;
        d.name = name.isEmpty() ? "Android" : name.length() > 64 ? name.substring(0, 64) : name;
        a.devices.put(d.id, d);
        refreshTokens.values().removeIf(o -> o[0].equals(a.email) && o[1].equals(d.id));
        String token = newToken();
        refreshTokens.put(token, new String[]{a.email, d.id});
        s.email = a.email;
        return token;
    }

    Map<String, Object> entitlement(Account a, long now) {
        boolean active = a.active(now);
        return MiniJson.map("active", active, "expires_at", a.expiresAt, "plan_code", a.planCode, "plan_name", a.planName,
                "auto_renew", active && a.autoRenew, "subscription_status", active && a.autoRenew ? "自动续费中" : "无");
    }

    Map<String, Object> order(Order o, long now) {
        if (o.status.equals("pending") && o.expiresAt <= now) o.status = "expired";
        Object[] p = plan(o.planCode);
        return MiniJson.map("order_no", o.orderNo, "status", o.status, "checkout_url", "https://" + WEB_HOST + "/pay/" + o.orderNo,
                "pay_provider", o.provider, "plan_code", o.planCode, "plan_name", p[1], "currency", "CNY", "amount_cents", p[2],
                "expires_at", o.expiresAt, "created_at", o.createdAt, "auto_renew", p[4]);
    }

    void grant(Account a, String planCode, long days, boolean autoRenew) {
        a.expiresAt = Math.max(now(), a.expiresAt) + days * 86400L;
        a.planCode = planCode; a.planName = planName(planCode); a.autoRenew = autoRenew;
    }

    static Object[] plan(String code) {
        for (Object[] p : PLANS) if (p[0].equals(code)) return p;
        return code.equals("trial") ? new Object[]{"trial", "体验套餐", 0L, 7L, false} : null;
    }
    static String planName(String code) { Object[] p = plan(code); return p == null ? code : (String) p[1]; }

    static String email(Map<String, Object> b) {
        String e = str(b, "email").toLowerCase(Locale.ROOT).trim();
        if (e.length() > 190 || !e.matches("[a-z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-z0-9](?:[a-z0-9-]*[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]*[a-z0-9])?)+"))
            throw new Fail("INVALID_EMAIL");
        return e;
    }
    static void checkPassword(String p) {
        if (p.length() < 8 || p.length() > 72 || !p.matches(".*[A-Za-z].*") || !p.matches(".*[0-9].*")) throw new Fail("WEAK_PASSWORD");
    }
    static PublicKey devicePub(Map<String, Object> b) {
        try { return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(unb64(str(b, "device_pub")))); }
        catch (GeneralSecurityException | RuntimeException e) { throw new Fail("INVALID_REQUEST"); }
    }
    static void setPassword(Account a, String password) throws GeneralSecurityException {
        a.salt = random(16);
        a.hash = pbkdf2(password, a.salt);
    }
    static byte[] pbkdf2(String password, byte[] salt) throws GeneralSecurityException {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
    }
    static String newToken() { return Base64.getUrlEncoder().withoutPadding().encodeToString(random(32)); }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    // ---------------------------------------------------------------- VPN node side

    void udpEcho() {
        byte[] buf = new byte[65535];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        try {
            while (true) {
                p.setLength(buf.length);
                udp.receive(p);
                udp.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
            }
        } catch (IOException closed) { }
    }

    void tcpAccept() {
        try {
            while (true) {
                Socket c = tcp.accept();
                pool.execute(() -> tcpNode(c));
            }
        } catch (IOException closed) { }
    }

    /** "AURORA1\n", 2-byte length + token, one byte (0 = accepted), then length-prefixed datagrams echoed back. */
    void tcpNode(Socket c) {
        try (Socket sock = c) {
            sock.setSoTimeout(15000);
            DataInputStream in = new DataInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            byte[] greet = new byte[8];
            in.readFully(greet);
            byte[] token = new byte[in.readUnsignedShort()];
            in.readFully(token);
            String t = new String(token, StandardCharsets.US_ASCII);
            boolean ok = new String(greet, StandardCharsets.US_ASCII).equals("AURORA1\n") && peers.values().stream().anyMatch(p -> {
                Account a = accounts.get(p.email);
                Node n = node(p.node);
                return p.active && p.token.equals(t) && a != null && a.active(now()) && n != null && n.enabled;
            });
            out.write(ok ? 0 : 1);
            out.flush();
            if (!ok) return;
            sock.setSoTimeout(0);
            byte[] buf = new byte[65535];
            while (true) {
                int len = in.readUnsignedShort();
                in.readFully(buf, 0, len);
                out.writeShort(len);
                out.write(buf, 0, len);
                out.flush();
            }
        } catch (IOException ended) { }
    }

    // ---------------------------------------------------------------- crypto (JDK only)

    static String signedLine(String sid, long seq, long ts, String nonce, String ct) {
        return "AURORA-SIG1|" + sid + '|' + seq + '|' + ts + '|' + nonce + '|' + b64(sha256(unb64(ct)));
    }
    static byte[] envLine(String sid, long seq, long ts, String nonce) {
        return ("AURORA-ENV1|" + sid + '|' + seq + '|' + ts + '|' + nonce).getBytes(StandardCharsets.UTF_8);
    }
    static byte[] gcm(boolean encrypt, byte[] key, byte[] iv, byte[] aad, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(aad);
        return c.doFinal(data);
    }
    static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info) throws GeneralSecurityException {
        byte[] prk = hmac(salt, ikm);
        return Arrays.copyOf(hmac(prk, concat(info, new byte[]{1})), 32);
    }
    static byte[] hmac(byte[] key, Object data) throws GeneralSecurityException {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(key, "HmacSHA256"));
        return m.doFinal(data instanceof String ? ((String) data).getBytes(StandardCharsets.UTF_8) : (byte[]) data);
    }
    static byte[] sha256(byte[] d) {
        try { return MessageDigest.getInstance("SHA-256").digest(d); } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }
    static ECParameterSpec p256Params() throws GeneralSecurityException {
        AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
        ap.init(new ECGenParameterSpec("secp256r1"));
        return ap.getParameterSpec(ECParameterSpec.class);
    }
    /** Uncompressed 65-byte point, checked to lie on P-256. */
    static PublicKey p256(byte[] pt) throws GeneralSecurityException {
        if (pt.length != 65 || pt[0] != 4) throw new Fail("INVALID_REQUEST");
        ECParameterSpec spec = p256Params();
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(pt, 1, 33)), y = new BigInteger(1, Arrays.copyOfRange(pt, 33, 65));
        BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
        if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0 || !y.multiply(y).mod(p).equals(
                x.pow(3).add(spec.getCurve().getA().multiply(x)).add(spec.getCurve().getB()).mod(p))) throw new Fail("INVALID_REQUEST");
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), spec));
    }
    static byte[] point(PublicKey k) {
        ECPoint w = ((java.security.interfaces.ECPublicKey) k).getW();
        return concat(new byte[]{4}, fixed(w.getAffineX()), fixed(w.getAffineY()));
    }
    static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray(), out = new byte[32];
        int n = Math.min(32, b.length);
        System.arraycopy(b, b.length - n, out, 32 - n, n);
        return out;
    }
    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }
    static byte[] random(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }
    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }
    static byte[] unb64(String s) { return Base64.getDecoder().decode(s); }
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x & 255)); return s.toString(); }
    static String utf8(byte[] b) { return new String(b, StandardCharsets.UTF_8); }
    static byte[] readAll(InputStream in, int max) throws IOException {
        byte[] b = in.readNBytes(max + 1);
        if (b.length > max) throw new Fail("INVALID_REQUEST", 413);
        return b;
    }
    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (!(v instanceof String)) throw new Fail("INVALID_REQUEST");
        return (String) v;
    }
    static long num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (!(v instanceof Long)) throw new Fail("INVALID_REQUEST");
        return (Long) v;
    }

    // ---------------------------------------------------------------- JSON (numbers: Long / Double)

    public static final class MiniJson {
        final String t; int i;
        MiniJson(String t) { this.t = t; }

        public static LinkedHashMap<String, Object> map(Object... kv) {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1] instanceof Integer ? (long) (Integer) kv[i + 1] : kv[i + 1]);
            return m;
        }
        @SuppressWarnings("unchecked")
        public static Map<String, Object> object(String text) {
            MiniJson p = new MiniJson(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length() || !(v instanceof Map)) throw new Fail("INVALID_REQUEST");
            return (Map<String, Object>) v;
        }
        void ws() { while (i < t.length() && Character.isWhitespace(t.charAt(i))) i++; }
        char next() { if (i >= t.length()) throw new Fail("INVALID_REQUEST"); return t.charAt(i++); }
        Object value() {
            ws();
            char c = next();
            if (c == '{') {
                LinkedHashMap<String, Object> m = new LinkedHashMap<>();
                ws();
                if (t.startsWith("}", i)) { i++; return m; }
                while (true) {
                    ws();
                    if (next() != '"') throw new Fail("INVALID_REQUEST");
                    String k = string();
                    ws();
                    if (next() != ':') throw new Fail("INVALID_REQUEST");
                    m.put(k, value());
                    ws();
                    c = next();
                    if (c == '}') return m;
                    if (c != ',') throw new Fail("INVALID_REQUEST");
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                ws();
                if (t.startsWith("]", i)) { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    c = next();
                    if (c == ']') return l;
                    if (c != ',') throw new Fail("INVALID_REQUEST");
                }
            }
            if (c == '"') return string();
            if (t.startsWith("rue", i) && c == 't') { i += 3; return true; }
            if (t.startsWith("alse", i) && c == 'f') { i += 4; return false; }
            if (t.startsWith("ull", i) && c == 'n') { i += 3; return null; }
            int s = i - 1;
            while (i < t.length() && "+-0123456789.eE".indexOf(t.charAt(i)) >= 0) i++;
            String n = t.substring(s, i);
            try { return n.matches("-?[0-9]+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n); }
            catch (NumberFormatException e) { throw new Fail("INVALID_REQUEST"); }
        }
        String string() {
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                c = next();
                switch (c) {
                    case 'b': b.append('\b'); break; case 'f': b.append('\f'); break; case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break; case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(t.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(c);
                }
            }
        }
        public static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }
        static void write(StringBuilder b, Object v) {
            if (v == null) b.append("null");
            else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                for (int i = 0; i < ((List<?>) v).size(); i++) { if (i > 0) b.append(','); write(b, ((List<?>) v).get(i)); }
                b.append(']');
            } else b.append(v); // Boolean, Long, Integer, Double
        }
    }
}
