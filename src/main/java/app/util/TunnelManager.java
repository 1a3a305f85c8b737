/*
 * Runs the VPN connection lifecycle. connect() sets CONNECTING and hands connectInternal to a
 * single-thread scheduler, which picks a node, activates a lease over the API, builds a WireGuard
 * config and starts the GoBackend tunnel, optionally through a TLS relay exposed on a loopback UDP
 * port. A generation counter plus the cancelled flag let disconnect() and cancelSwitch() abandon
 * an attempt in flight, since each stage calls checkGeneration and a stale attempt's failure is
 * dropped. Once connected, heartbeat and expiry tasks on the same scheduler refresh or end the
 * lease, and teardown() stops the relay, tunnel and lease together. State fields are written on
 * the calling thread and published by posting a ServiceTask to the main looper.
 */
package app.util;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.dalmelin.app.App;
import com.dalmelin.app.vpn.KeepAliveService;
import com.wireguard.android.backend.GoBackend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the WireGuard tunnel, account-device lease, heartbeat and reconnection.
 */
public final class TunnelManager {

    public static final int DISCONNECTED = 1;

    public static final int CONNECTING = 3;
    public static final int SWITCH_CONFIRMATION = 4;
    public static final int CONNECTED = 5;
    public static final int DISCONNECTING = 6;
    public static final int ERROR = 7;
    /**
     * Wait for a forced TCP relay to receive traffic, both on first start and after falling back
     * from UDP; the auto mode's UDP probe uses a shorter 6 s wait.
     */
    public static final long HANDSHAKE_TIMEOUT_MS = 35_000;
    /**
     * Token-store key holding the base64 private key, so the same device key is reused across
     * connections.
     */
    public static final String STATE_KEY = "wg_private";

    public final App app;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final DeviceSigner tunnel;
    /**
     * One worker thread: connection attempts, queued disconnects, heartbeats and expiry checks all
     * run here in turn, never concurrently with each other.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final CopyOnWriteArrayList<StatusListener> listeners = new CopyOnWriteArrayList<>();
    public GoBackend backend;
    public ScheduledFuture heartbeatTask;
    public ScheduledFuture expiryTask;
    public ActivatedPeer activePeer;
    public TcpRelay relay;
    /**
     * Bumped by connect, disconnect and cancelSwitch; an attempt captures its value at start and
     * is abandoned once the field no longer matches.
     */
    public volatile long generation;
    /**
     * The switch awaiting confirmation; cancelSwitch only acts when handed this exact instance.
     */
    public volatile NodeChoice pendingSwitch;
    public volatile boolean cancelled;
    /**
     * While true, connect() refuses to start and disconnect() still schedules another teardown
     * even from ERROR.
     */
    public volatile boolean teardownFailed;
    public volatile int state = DISCONNECTED;
    public volatile String statusText = "未连接";
    /**
     * Compared with the shared clock's now() and scheduled in TimeUnit.SECONDS, so both are second
     * counts.
     */
    public volatile long expiresAt;
    /**
     * Records the lengths of the TCP pin and token rather than their values, and is appended to
     * lastError on failure.
     */
    public volatile String diagnostics = "";
    public volatile String lastError = "";
    public boolean trafficReadQueued;
    public volatile boolean networkLost;


    /**
     * @param app application graph.
     */
    public TunnelManager(App app) {
        this.app = app;
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            connectivity.registerDefaultNetworkCallback(new NetworkWatcher(this));
        }
        this.tunnel = new DeviceSigner(new NetworkContext(this, app));
    }

    /**
     * Starts the selected-node connection flow.
     */
    public final synchronized void connect() {
        // Only a fresh start is allowed: any in-progress, connected or awaiting-confirmation state
        // makes this a no-op, as does an earlier failed teardown.
        if (teardownFailed || state == CONNECTED || state == CONNECTING
                || state == DISCONNECTING || state == SWITCH_CONFIRMATION) return;
        cancelled = false;
        // Captured before the hand-off so a later disconnect, which bumps the field, makes this
        // attempt's checks fail.
        long generation = ++this.generation;
        setStatus("正在检测线路…", CONNECTING);
        boolean started = false;
        try {
            // If the system refuses the foreground service, the state becomes ERROR and no tunnel
            // work is queued.
            KeepAliveService.start(app);
            started = true;
        } catch (RuntimeException error) {
            setStatus("系统不允许启动 VPN 前台服务，请返回应用后重试", ERROR);
        }
        if (started) scheduler.execute(() -> connectInternal(generation));
    }

    /**
     * Runs on the scheduler thread; each network, API or backend stage is followed by
     * checkGeneration so a cancelled attempt stops at the next boundary.
     */
    public final void connectInternal(long generation) {
        try {
            checkGeneration(generation);
            if (!app.initialized) app.initialize();
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            Network network = connectivity == null ? null : connectivity.getActiveNetwork();
            if (connectivity == null || network == null) throw new IOException("offline");
            int originalNode = AuroraHelper.parsePositiveInt(app.tokenStore.readSecret("node_id"));
            // Without exclusion, a still-available saved node comes back as non-automatic; an
            // automatic result means the saved node was unavailable.
            NodeSelection selection = selectNode(originalNode, false);
            checkGeneration(generation);
            boolean automatic = selection.automatic;
            // An automatic pick is never connected silently: applyNode parks it as a pending
            // switch that needs confirmation.
            if (automatic) {
                applyNode(selection, generation);
                return;
            }
            PlanNode chosen = selection.node;
            if (chosen == null || automatic) {
                throw new IllegalStateException("node confirmation required");
            }
            int nodeId = chosen.id;
            // Any stored value other than the literal "false", including none, selects mode 1.
            int mode = "false".equals(app.tokenStore.readSecret("bypass_cn"))
                    ? 2 : 1;
            String secret = app.tokenStore.readSecret(STATE_KEY);
            // The first connection creates a vault and persists its private key; later ones decode
            // the stored key, so the public key sent to the server stays stable.
            SecureVault vault = secret == null
                    ? new SecureVault((byte) 2)
                    : new SecureVault(ByteKey.decode(secret));
            if (secret == null) {
                app.tokenStore.storeSecret(STATE_KEY, ((ByteKey) vault.context).toBase64());
            }
            checkGeneration(generation);
            try {
                activePeer = new ActivatedPeer(app.apiClient.postJson("/vpn/activate",
                        activateRequest(vault, nodeId, mode), false));
            } catch (ApiException error) {
                // For these two codes the node is given up: teardown with reconnect leaves the
                // status at CONNECTING, then a replacement is chosen with this node excluded and
                // offered for confirmation.
                if (error.code.equals("NO_NODE_AVAILABLE")
                        || error.code.equals("VPN_NODE_ERROR")) {
                    teardown(error.getMessage(), true);
                    checkGeneration(generation);
                    if (!teardownFailed) applyNode(selectNode(nodeId, true), generation);
                    return;
                }
                throw error;
            }
            expiresAt = activePeer.expiresAt;
            checkGeneration(generation);
            PlanNode selectedNode = selection.node;
            // Server-supplied transport settings win; otherwise the selected node's transport, or
            // empty settings when there is no node.
            TunnelSettings settings = activePeer.settings.isValid()
                    ? activePeer.settings
                    : selectedNode == null ? new TunnelSettings() : selectedNode.transport;
            boolean relayConfigured = settings.isValid();
            boolean requiredTcp = relayConfigured && settings.isValid()
                    && "tcp".equals(settings.mode);
            boolean auto = relayConfigured && settings.isValid()
                    && "auto".equals(settings.mode);
            String endpoint = activePeer.endpoint;
            diagnostics = "transport=" + settings.mode + " port=" + settings.tcpPort
                    + " pinLen=" + settings.tcpPin.length()
                    + " tokenLen=" + settings.tcpToken.length()
                    + " ready=" + relayConfigured + " force=" + requiredTcp
                    + " auto=" + auto
                    + " endpoint=" + activePeer.endpoint;
            if (requiredTcp) {
                relay = openRelay(activePeer, settings, network);
                endpoint = "127.0.0.1:" + relay.udp.getLocalPort();
                diagnostics += " relay=" + endpoint;
            }
            WgConfig firstConfig = buildConfig(activePeer, vault, endpoint);
            // Created once and reused by later connections and by teardown.
            if (backend == null) backend = new GoBackend(app);
            startTunnel(generation, firstConfig);
            boolean tcp = requiredTcp;
            // Forced TCP fails the attempt if no bytes arrive from the peer within 35 s.
            if (requiredTcp && !awaitRelayHandshake(HANDSHAKE_TIMEOUT_MS)) {
                throw new IOException("TCP 隧道握手超时");
            }
            // UDP handshake did not complete in time: fall back to the TCP relay
            if (auto && !awaitRelayHandshake(6_000)) {
                checkGeneration(generation);
                // Before retrying over TCP any relay is closed and the backend gets the same call
                // teardown uses, with errors ignored; then the tunnel restarts against a fresh
                // relay.
                closeRelay();
                try {
                    backend.c(1, null, tunnel);
                } catch (Exception ignored) {
                }
                relay = openRelay(activePeer, settings, network);
                endpoint = "127.0.0.1:" + relay.udp.getLocalPort();
                diagnostics += " fallbackRelay=" + endpoint;
                startTunnel(generation, buildConfig(activePeer, vault, endpoint));
                if (!awaitRelayHandshake(HANDSHAKE_TIMEOUT_MS)) {
                    throw new IOException("UDP 不可用，TCP 隧道握手也超时");
                }
                tcp = true;
            }
            // A cancellation during the handshake wait stops here rather than reporting CONNECTED.
            checkGeneration(generation);
            setStatus("安全连接已建立 · " + RouteMode.describe(mode)
                    + " · " + (tcp ? "TCP" : "UDP"), CONNECTED);
            diagnostics += " actual=" + (tcp ? "TCP" : "UDP");
            // Heartbeat every 60 s after an initial 60 s delay, queued on the same thread as
            // connection work.
            heartbeatTask = scheduler.scheduleWithFixedDelay(new VpnStateTask(this, (byte) 5),
                    60L, 60L,
                    TimeUnit.SECONDS);
            // Example: expiresAt 10000 and now() 9400 schedules the task in 600 s; an expiry
            // already past clamps to 0 and runs at once.
            expiryTask = scheduler.schedule(new VpnStateTask(this, (byte) 0),
                    Math.max(0, expiresAt - AuroraHelper.sharedInstance.now()),
                    TimeUnit.SECONDS);
        } catch (Exception | LinkageError error) {
            // An attempt superseded by disconnect or a newer connect exits silently so it cannot
            // overwrite the newer state.
            if (generation != this.generation) return;
            lastError = errorMessage(error) + " [" + diagnostics + ']';
            // A successful teardown leaves DISCONNECTED, which is then replaced by ERROR with the
            // message unless the user cancelled.
            teardown(cancelled ? "已取消连接" : lastError, false);
            if (state == DISCONNECTED && !cancelled) setStatus(lastError, ERROR);
        }
    }

    public final void checkGeneration(long expected) {
        // The CancellationException unwinds the attempt through connectInternal's catch.
        if (cancelled || expected != generation) {
            throw new CancellationException();
        }
    }

    public final JSONObject activateRequest(SecureVault vault, int nodeId, int mode)
            throws JSONException {
        // The public key comes from vault.backend, while buildConfig writes vault.context as the
        // private key.
        return new JSONObject()
                .put("public_key", ((ByteKey) vault.backend).toBase64())
                .put("device_name", SecureVault.deviceModel())
                .put("app_version", app.checker.version)
                .put("node", nodeId)
                .put("bypass_cn", RouteMode.isBypass(mode));
    }

    /**
     * @param choice exact activation waiting for confirmation.
     */
    public final synchronized void cancelSwitch(NodeChoice choice) {
        // Identity check, so a confirmation prompt for an older choice cannot cancel a newer one.
        if (pendingSwitch != choice) return;
        pendingSwitch = null;
        // Bumping the generation invalidates any attempt still tied to this choice.
        ++generation;
        cancelled = true;
        KeepAliveService.stop(app);
        setStatus("已取消连接，线路未切换", DISCONNECTED);
    }

    /**
     * Stops the tunnel, relay and active account lease.
     *
     * @param message user-visible teardown reason.
     */
    public final synchronized void disconnect(String message) {
        cancelled = true;
        pendingSwitch = null;
        ++generation;
        // Nothing is running in these states, so only the foreground service is stopped; ERROR
        // after a failed teardown still goes through teardown again.
        if (state == DISCONNECTED || (state == ERROR && !teardownFailed)) {
            KeepAliveService.stop(app);
            return;
        }
        setStatus("正在断开连接…", DISCONNECTING);
        // Queued behind any running attempt on the single scheduler thread; setting DISCONNECTING
        // first also ends a handshake wait early.
        scheduler.execute(new ActivityTask(this, message, (byte) 3));
    }

    public final void teardown(String message, boolean reconnect) {
        // Relay and scheduled tasks go first so no heartbeat or expiry runs mid-teardown, and the
        // lease is released only after the backend call succeeds.
        closeRelay();
        setStatus("正在断开连接…", DISCONNECTING);
        if (heartbeatTask != null) heartbeatTask.cancel(false);
        if (expiryTask != null) expiryTask.cancel(false);
        heartbeatTask = null;
        expiryTask = null;
        boolean failed = false;
        try {
            // Any result other than 1, or any exception or linkage error, counts as a failed stop.
            if (backend != null && backend.c(1, null, tunnel) != 1) {
                throw new IOException("not down");
            }
        } catch (Exception | LinkageError error) {
            failed = true;
        }
        // On failure deactivate is skipped, so the lease and the foreground service stay up
        // alongside the tunnel.
        if (!failed) {
            deactivate();
            KeepAliveService.stop(app);
        }
        teardownFailed = failed;
        if (failed) {
            setStatus("隧道停止失败，请重试断开或在系统 VPN 设置中断开", ERROR);
            Context show = app;
            try {
                // A SecurityException from posting the notification is ignored so the ERROR status
                // set above still stands.
                show.getSystemService(NotificationManager.class).notify(7,
                        AuroraHelper.createStatusNotification(show, "隧道停止失败，点击断开重试", true));
            } catch (SecurityException ignored) {
            }
            AuroraHelper.showStatusNotification(app, "隧道停止失败，请检查系统 VPN 设置");
            return;
        }
        // With reconnect the state goes to CONNECTING because the caller immediately selects
        // another node; otherwise the message becomes the DISCONNECTED status.
        setStatus(reconnect ? "激活失败，正在重新检测线路…" : message,
                reconnect ? CONNECTING : DISCONNECTED);
        // Messages mentioning expiry or revocation, like the heartbeat's, also raise a status
        // notification.
        if (message.contains("到期") || message.contains("撤销")) {
            AuroraHelper.showStatusNotification(app, message);
        }
    }

    /**
     * The peer reference is cleared before the request and any API failure is swallowed, so
     * callers never see it.
     */
    public final void deactivate() {
        closeRelay();
        ActivatedPeer peer = activePeer;
        activePeer = null;
        if (peer != null) {
            SecureVault client = app.apiClient;
            if (client != null) {
                try {
                    client.postJson("/vpn/deactivate",
                            new JSONObject().put("peer_id", peer.peerId), true);
                } catch (Exception ignored) {
                }
            }
        }
    }

    public final void heartbeat() {
        // Skips once teardown has cleared the peer or the state has left CONNECTED.
        if (state != CONNECTED || activePeer == null) return;
        try {
            Map<String, Object> response = app.apiClient.postJson("/vpn/heartbeat",
                    new JSONObject().put("peer_id", activePeer.peerId), true);
            // Ends the connection when revoked is true or active is anything but true, including
            // missing.
            if (Boolean.TRUE.equals(response.get("revoked"))
                    || !Boolean.TRUE.equals(response.get("active"))) {
                teardown("连接已被撤销或套餐已到期", false);
                return;
            }
            // The clock is synced first so the new expiry delay below uses server time; a missing
            // server_time keeps the current time.
            AuroraHelper.sharedInstance.sync(Json.optLong(response, "server_time",
                    AuroraHelper.sharedInstance.now()));
            expiresAt = Json.getLong(response, "expires_at");
            if (expiryTask != null) expiryTask.cancel(false);
            expiryTask = scheduler.schedule(new VpnStateTask(this, (byte) 1),
                    Math.max(0, expiresAt - AuroraHelper.sharedInstance.now()),
                    TimeUnit.SECONDS);
        } catch (Exception error) {
            // These account-level codes end the connection; any other failure, network errors
            // included, is posted to the main thread as a VpnStateTask instead of tearing down.
            if (error instanceof ApiException) {
                String code = ((ApiException) error).code;
                if (code.equals("UNAUTHORIZED") || code.equals("DEVICE_REVOKED")
                        || code.equals("ACCOUNT_BANNED")
                        || code.equals("ENTITLEMENT_EXPIRED")
                        || code.equals("NO_ENTITLEMENT")) {
                    teardown("连接授权已失效，请重新登录", false);
                    return;
                }
            }
            mainHandler.post(new VpnStateTask(this, (byte) 2));
        }
    }

    /**
     * ApiException messages are shown as-is; TunnelException reasons 4, 5, 8 and 6 map to fixed
     * messages, and every other error gets the generic network message.
     */
    public static String errorMessage(Throwable error) {
        if (error instanceof ApiException) return error.getMessage();
        if (error instanceof TunnelException) {
            int reason = ((TunnelException) error).reason;
            if (reason == 4) {
                return "VPN 授权已失效，请重新授权";
            }
            if (reason == 5) {
                return "系统 VPN 服务启动超时，请重试";
            }
            if (reason == 8) {
                return "节点域名解析失败，请检查网络";
            }
            if (reason == 6) {
                return "无法创建 VPN，请检查其他 VPN 应用";
            }
        }
        return "连接失败，请检查网络或稍后重试";
    }

    /**
     * State and text change immediately on the calling thread; the posted ServiceTask runs later,
     * so readers of these fields can see the change first.
     */
    public final void setStatus(String text, int newState) {
        state = newState;
        statusText = text;
        mainHandler.post(new ServiceTask(this, newState, text));
    }

    public final synchronized void applyNode(NodeSelection selection, long generation) {
        // A disconnect or cancel between selection and here discards the result.
        checkGeneration(generation);
        KeepAliveService.stop(app);
        if (selection.node == null) {
            setStatus("当前线路不可用，暂无其他可用线路，请稍后重试或手动选择线路", ERROR);
            return;
        }
        // The NodeChoice carries the attempt's generation and becomes the instance cancelSwitch
        // compares against.
        NodeChoice choice = pendingSwitch = new NodeChoice(selection, generation);
        setStatus("当前线路不可用，等待确认切换", SWITCH_CONFIRMATION);
        mainHandler.post(new ActivityTask(this, choice, (byte) 4));
    }

    public final NodeSelection selectNode(int originalNode, boolean excludeOriginal)
            throws IOException, GeneralSecurityException, ApiException {
        // Fetches the full node list on every call; a response with no available node yields a
        // null node.
        Map<String, Object> response = app.apiClient.postJson("/nodes",
                new JSONObject(), true);
        ArrayList<PlanNode> nodes = new ArrayList<>();
        for (Object value : Json.asList(response.get("nodes"))) {
            nodes.add(new PlanNode(Json.asMap(value)));
        }
        PlanNode preferred = AuroraHelper.findItemById(nodes,
                originalNode);
        // The saved node wins regardless of latency when available and not excluded.
        if (!excludeOriginal && preferred != null && preferred.isAvailable()) {
            return new NodeSelection(preferred, false);
        }
        PlanNode best = null;
        // default_node_id is clamped into [0, Integer.MAX_VALUE], so an absent value becomes 0.
        int recommendation = (int) Math.max(0, Math.min(Integer.MAX_VALUE,
                Json.optLong(response, "default_node_id", 0)));
        // Lowest latency first, then status rank, then lowest id
        for (PlanNode node : nodes) {
            long latency = node.latencyMs;
            if (!node.isAvailable() || excludeOriginal && node.id == originalNode) {
                continue;
            }
            // Example: ids 3 and 1 both at 80 ms with equal rank give id 1; a 60 ms node would
            // beat both regardless of rank.
            if (best == null || latency < best.latencyMs
                    || latency == best.latencyMs
                    && (AuroraHelper.statusRank(node, recommendation) < AuroraHelper.statusRank(best, recommendation)
                    || AuroraHelper.statusRank(node, recommendation) == AuroraHelper.statusRank(best, recommendation)
                    && node.id < best.id)) {
                best = node;
            }
        }
        // Marked automatic even when best is null, which applyNode reports as having no
        // alternative.
        return new NodeSelection(best, true);
    }

    public final void startTunnel(long generation, WgConfig config)
            throws IOException, InterruptedException, TunnelException {
        int attempts = 0;
        while (true) {
            try {
                // Any result other than 3 is treated as not coming up.
                if (backend.c(3, config, tunnel) != 3) {
                    throw new IOException("not up");
                }
                return;
            } catch (TunnelException error) {
                // Reason 5 is retried exactly once after 300 ms unless cancelled; the check after
                // the sleep drops the retry if a disconnect happened meanwhile.
                if (error.reason == 5 && attempts++ == 0
                        && !cancelled) {
                    Thread.sleep(300);
                    checkGeneration(generation);
                    continue;
                }
                throw error;
            }
        }
    }

    public static WgConfig buildConfig(ActivatedPeer peer, SecureVault vault, String endpoint)
            throws IOException {
        // wg-quick style text; the endpoint may be the loopback relay rather than the peer's
        // address.
        String config = "[Interface]\n"
                + "PrivateKey = " + ((ByteKey) vault.context).toBase64() + '\n'
                + "Address = " + peer.address + '\n'
                + "DNS = " + peer.dns + '\n'
                + "MTU = " + peer.mtu + "\n\n"
                + "[Peer]\n"
                + "PublicKey = " + peer.publicKey + '\n'
                + "Endpoint = " + endpoint + '\n'
                + "AllowedIPs = " + peer.allowedIPs + '\n'
                + "PersistentKeepalive = " + peer.keepalive + '\n';
        try (BufferedReader reader = new BufferedReader(new StringReader(config))) {
            return WgConfig.parse(reader);
        }
    }

    public static TcpRelay openRelay(ActivatedPeer peer, TunnelSettings settings, Network network)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        int separator = peer.endpoint.lastIndexOf(':');
        // -1 (no colon) or 0 (leading colon) leaves no host.
        if (separator < 1) throw new IOException("节点 TCP 地址无效");
        String host = peer.endpoint.substring(0, separator);
        if (!settings.isValid() || host.isEmpty()) throw new IOException("节点 TCP 配置无效");
        // The decoded pin goes to PinnedTrustManager, which decides whether the server certificate
        // is accepted.
        byte[] pin = Base64.getDecoder().decode(settings.tcpPin);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new PinnedTrustManager(pin)},
                new SecureRandom());
        Socket raw = new Socket();
        // Sends the relay's TCP connection over the network captured at connect time instead of
        // the default route.
        network.bindSocket(raw);
        raw.connect(new InetSocketAddress(host, settings.tcpPort), 10_000);
        raw.setTcpNoDelay(true);
        // autoClose is true, so closing the TLS socket also closes raw.
        SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(raw, host,
                settings.tcpPort, true);
        tls.setUseClientMode(true);
        tls.startHandshake();
        try {
            tls.setSoTimeout(15_000);
            // After the TLS handshake, a fixed ASCII preamble line precedes the token.
            tls.getOutputStream().write("AURORA1\n".getBytes(StandardCharsets.US_ASCII));
            // Example: a 300-byte token is preceded by bytes 1 and 44; only the low 16 bits of the
            // length fit in the prefix.
            byte[] token = settings.tcpToken.getBytes(StandardCharsets.US_ASCII);
            // Token is sent with a two-byte big-endian length prefix
            tls.getOutputStream().write(new byte[]{
                    (byte) (token.length >> 8), (byte) token.length
            });
            tls.getOutputStream().write(token);
            tls.getOutputStream().flush();
            // A single zero byte means accepted; any other byte, or -1 at end of stream, fails,
            // and the 15 s timeout bounds the wait.
            if (tls.getInputStream().read() != 0) throw new IOException("节点 TCP 认证失败");
            // Timeout removed so the long-lived pumps can block indefinitely.
            tls.setSoTimeout(0);
            // Port 0 picks a free loopback port, which callers read back as the WireGuard
            // endpoint.
            DatagramSocket udp = new DatagramSocket(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            TcpRelay opened = new TcpRelay(tls, udp);
            // One daemon pump per direction code, so neither keeps the process alive.
            Thread up = new Thread(new RelayPump(opened, (byte) 0), "aurora-tcp-up");
            Thread down = new Thread(new RelayPump(opened, (byte) 1), "aurora-tcp-down");
            up.setDaemon(true);
            down.setDaemon(true);
            up.start();
            down.start();
            return opened;
        } catch (Exception error) {
            try {
                tls.close();
            } catch (Exception ignored) {
            }
            throw error;
        }
    }

    public final boolean awaitRelayHandshake(long timeoutMs)
            throws InterruptedException, KeyFormatException {
        // Success means received bytes for this peer's key, so the same check serves direct UDP
        // and relayed tunnels.
        ByteKey peerKey = ByteKey.decode(activePeer.publicKey);
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean reached = false;
        // Polls every 400 ms, so 6000 ms allows about 15 polls; cancel or DISCONNECTING ends the
        // wait early with false.
        while (System.currentTimeMillis() < deadline && !cancelled && state != DISCONNECTING) {
            try {
                // Errors while reading counters are ignored and polling continues until the
                // deadline.
                TrafficCounter stats = (TrafficCounter) backend.b(tunnel).pinnedHosts.get(peerKey);
                if (stats != null && stats.rxBytes > 0) {
                    reached = true;
                    break;
                }
            } catch (Exception ignored) {
            }
            Thread.sleep(400);
        }
        return reached;
    }

    public final void closeRelay() {
        // Locked on the manager so closes from teardown and from connect work cannot both close or
        // clear the same relay.
        synchronized (this) {
            if (relay != null) {
                relay.close();
                relay = null;
            }
        }
    }

}
