/*
 * Drives the tunnel lifecycle for the app: connect and disconnect queue TunnelTask and
 * DisconnectTask work on one background thread, stopTunnel takes the backend down and deactivates
 * the server peer, and heartbeat checks the peer with the server and schedules an automatic stop
 * at expiry. Every transition goes through setState, which stores the volatile state fields at
 * once and posts a NodeProbe to the main thread. A stop that fails sets stopFailed, which blocks
 * connect until a later stop succeeds.
 */
package app.core;

import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.dalmelin.app.App;
import com.dalmelin.app.vpn.KeepAliveService;
import com.wireguard.android.backend.GoBackend;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Controls the VPN tunnel connection and reports its state. */
public final class VpnController
{
    public final App app;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so queued tunnel work and scheduled stops run one after another, never
     * concurrently.
     */
    public final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor();
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    /** 1 idle, 3 connecting, 4 connected, 5 disconnecting, 6 failed. */
    public volatile int state = 1;
    public volatile String statusText = "未连接";
    /**
     * Server-given expiry in the same seconds as ServerClock.now(); refreshed on each successful
     * heartbeat.
     */
    public volatile long expiresAt;
    /**
     * True after the backend refused to go down; connect then does nothing and disconnect retries
     * the stop.
     */
    public volatile boolean stopFailed;
    public volatile boolean stopping;
    public volatile boolean networkAvailable;
    public boolean retryPending;
    /**
     * Both futures are cancelled and cleared by stopTunnel; stopTask is replaced on every
     * heartbeat.
     */
    public ScheduledFuture heartbeatTask;
    public ScheduledFuture stopTask;
    public GoBackend backend;
    public final HostSet retryHelper;
    public ServerRequest peer;

    /** Creates the controller and watches Android's default network. */
    public VpnController(App owner)
    {
        app = owner;
        ConnectivityManager network = owner.getSystemService(
                ConnectivityManager.class);
        if (network != null) {
            // The callback is registered only when the service is available, and never
            // unregistered here.
            network.registerDefaultNetworkCallback(new NetworkChangeCallback(this));
        }
        // The HostSet is passed to the backend when stopping the tunnel.
        retryHelper = new HostSet(new TunnelContext(this, owner));
    }

    public static String describeError(Throwable error)
    {
        if (error instanceof ApiException) {
            return error.getMessage();
        }
        if (error instanceof ApiException2) {
            // Reasons 4, 5, 6 and 8 get specific VPN or DNS messages; other reasons and other
            // error types get the generic retry message.
            switch (((ApiException2) error).reason) {
                case 4: return "VPN 授权已失效，请重新授权";
                case 5: return "系统 VPN 服务启动超时，请重试";
                case 6: return "无法创建 VPN，请检查其他 VPN 应用";
                case 8: return "节点域名解析失败，请检查网络";
                default:
            }
        }
        return "连接失败，请检查网络或稍后重试";
    }

    /** Builds the registration request body. */
    public JSONObject buildRegistrationJson(
            KeyHolder credential) throws GeneralSecurityException, JSONException
    {
        JSONObject body = new JSONObject()
                .put("public_key", ((WgKey) credential.key).toBase64())
                .put("device_name", KeyHolder.deviceName())
                .put("app_version", app.appInfo.versionName);
        // The node key is added only when the node_id setting parses to a positive number, e.g.
        // "3" sends node 3.
        int node = AppUtils.parseInt(app.settings.get("node_id"));
        if (node > 0) {
            body.put("node", node);
        }
        return body;
    }

    public void disconnectPeer()
    {
        ServerRequest existing = peer;
        // Clearing the field before the request means a second call posts nothing.
        peer = null;
        if (existing == null) {
            return;
        }
        KeyHolder api = app.api;
        if (api == null) {
            return;
        }
        try {
            api.post("/vpn/deactivate", new JSONObject()
                    .put("peer_id", existing.id), true);
        } catch (Exception ignored) {
        }
    }

    public synchronized void connect()
    {
        int current = state;
        // Repeated taps while connecting, connected or disconnecting are ignored, as is any
        // connect after a failed stop.
        if (stopFailed || current == 4
                || current == 3
                || current == 5) {
            return;
        }
        stopping = false;
        setState("正在建立安全隧道…", 3);
        try {
            KeepAliveService.start(app);
        } catch (RuntimeException error) {
            setState("系统不允许启动 VPN 前台服务，请返回应用后重试",
                    6);
            return;
        }
        executor.execute(new TunnelTask(this, (byte) 5));
    }

    public void disconnect(String reason)
    {
        // Set before the state check so that queued work can see the stop request.
        stopping = true;
        int current = state;
        // With no tunnel up (idle, or a failure that was not a stop failure), only the service is
        // stopped.
        if (current == 1
                || (current == 6 && !stopFailed)) {
            KeepAliveService.stop(app);
            return;
        }
        setState("正在断开连接…", 5);
        executor.execute(new DisconnectTask(this, reason, (byte) 2));
    }

    public void stopTunnel(String reason)
    {
        setState("正在断开连接…", 5);
        if (heartbeatTask != null) {
            // cancel(false) lets a task that is already running finish.
            heartbeatTask.cancel(false);
        }
        if (stopTask != null) {
            stopTask.cancel(false);
        }
        stopTask = null;
        heartbeatTask = null;
        boolean failed = false;
        try {
            // Ask the backend to bring the tunnel down.
            if (backend != null
                    && backend.c(1, null, retryHelper) != 1) {
                throw new IOException("not down");
            }
        } catch (Exception | LinkageError error) {
            failed = true;
        }

        // The peer is deactivated and the service stopped only after a successful stop, so a
        // failed stop keeps both.
        if (!failed) {
            disconnectPeer();
            KeepAliveService.stop(app);
        }
        stopFailed = failed;
        if (failed) {
            setState("隧道停止失败，请重试断开或在系统 VPN 设置中断开",
                    6);
            try {
                // Notification id 7 invites another disconnect; a SecurityException from posting
                // it is ignored.
                app.getSystemService(NotificationManager.class)
                        .notify(7, AppUtils.buildNotification(app,
                                "隧道停止失败，点击断开重试", true));
            } catch (SecurityException ignored) {
            }
            AppUtils.notifyUser(app, "隧道停止失败，请检查系统 VPN 设置");
        } else {
            setState(reason, 1);
            // Reasons mentioning expiry or revocation, as the heartbeat's own reasons do, are also
            // shown to the user.
            if (reason.contains("到期") || reason.contains("撤销")) {
                AppUtils.notifyUser(app, reason);
            }
        }
    }

    public void heartbeat()
    {
        if (state != 4 || peer == null) {
            return;
        }
        try {
            Map reply = app.api.post("/vpn/heartbeat",
                    new JSONObject().put("peer_id", peer.id), true);
            // Stops unless the reply has active true and revoked not true.
            if (Boolean.TRUE.equals(reply.get("revoked"))
                    || !Boolean.TRUE.equals(reply.get("active"))) {
                stopTunnel("连接已被撤销或套餐已到期");
                return;
            }
            ServerClock clock = AppUtils.clock;
            // Uses the local clock as the fallback when the reply has no server_time.
            clock.sync(JsonParser.optLong(reply, "server_time", clock.now()));
            expiresAt = JsonParser.requireLong(reply, "expires_at");
            if (stopTask != null) {
                stopTask.cancel(false);
            }
            // Never negative, so a past expiry stops at once; with expires_at 1000 and now 940 the
            // stop runs in 60 seconds.
            long delay = Math.max(0, expiresAt - clock.now());
            stopTask = executor.schedule(new TunnelTask(
                    this, (byte) 2), delay, TimeUnit.SECONDS);
        } catch (Exception error) {
            if (error instanceof ApiException) {
                String code = ((ApiException) error).code;
                // These codes mean the session or entitlement is gone, so the tunnel stops instead
                // of retrying.
                if (code.equals("UNAUTHORIZED") || code.equals("DEVICE_REVOKED")
                        || code.equals("ACCOUNT_BANNED")
                        || code.equals("ENTITLEMENT_EXPIRED")
                        || code.equals("NO_ENTITLEMENT")) {
                    stopTunnel("连接授权已失效，请重新登录");
                    return;
                }
            }
            // Any other failure, a missing expires_at included, posts TunnelTask kind 3 to the
            // main thread.
            mainHandler.post(new TunnelTask(this, (byte) 3));
        }
    }

    public void setState(String message, int newState)
    {
        state = newState;
        statusText = message;
        // The fields are written first, so other threads read the new state before the main thread
        // handles the post.
        mainHandler.post(new NodeProbe(this, newState, message));
    }
}
