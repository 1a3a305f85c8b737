/*
 * Runs one job on a VpnController, chosen by kind. Kind 5 runs the whole connect sequence on
 * whatever thread executes it: it checks for an active network, loads the stored private key or
 * builds and saves a new one, and posts to /vpn/activate. It then parses the returned config,
 * hands it to a GoBackend, and schedules a repeating kind 0 task every 60 seconds and a one-shot
 * kind 1 task at expiresAt. The other kinds send the heartbeat, stop the tunnel, notify listeners,
 * reconnect, or sum traffic counters and post them to the main handler.
 */
package app.core;

import android.net.ConnectivityManager;

import com.wireguard.android.backend.GoBackend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class TunnelTask implements Runnable {
    public final byte kind;
    public final VpnController tunnel;

    public TunnelTask(VpnController vpnController, byte b) {
        this.kind = b;
        this.tunnel = vpnController;
    }

    // kind: 0 heartbeat, 1/2 plan expired, 3 heartbeat failure notice, 4 reconnect, 5 connect, other traffic stats
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.tunnel.sendHeartbeat();
                return;
            case 1:
            case 2:
                this.tunnel.stopTunnel("套餐已到期，请续费");
                return;
            case 3: {
                String str = "心跳暂时失败，请检查网络；WireGuard 将自动尝试恢复网络连接";
                for (TunnelListener tunnelListener : (CopyOnWriteArrayList<TunnelListener>) this.tunnel.listeners) {
                    tunnelListener.onError(str);
                }
                return;
            }
            case 4: {
                VpnController vpnController2 = this.tunnel;
                vpnController2.stopTunnel("线路已切换，正在重新连接");
                // Reconnects only when stopTunnel left state 1 and did not set stopFailed.
                if (vpnController2.state == 1 && !vpnController2.stopFailed) {
                    vpnController2.connect();
                }
                return;
            }
            case 5: {
                VpnController vpnController3 = this.tunnel;
                Throwable failure;
                try {
                    // The context is initialized lazily on the first connect.
                    if (!vpnController3.context.initialized) {
                        vpnController3.context.initialize();
                    }
                    ConnectivityManager connectivityManager = vpnController3.context.getSystemService(ConnectivityManager.class);
                    // With no ConnectivityManager or no active network the attempt fails as
                    // "offline" before any key or server work.
                    if (connectivityManager == null || connectivityManager.getActiveNetwork() == null) {
                        throw new IOException("offline");
                    }
                    String str2 = vpnController3.context.secureStore.getString("wg_private");
                    KeyHolder keyHolder;
                    if (str2 == null) {
                        keyHolder = new KeyHolder((byte) 2);
                    } else {
                        keyHolder = new KeyHolder(WgKey.fromBase64(str2));
                    }
                    // A newly built key is saved under "wg_private", so later connects reuse it.
                    if (str2 == null) {
                        vpnController3.context.secureStore.putString("wg_private", ((WgKey) keyHolder.key).toBase64());
                    }
                    vpnController3.peer = new ServerRequest(vpnController3.context.api.post("/vpn/activate", vpnController3.activationBody(keyHolder), false));
                    vpnController3.expiresAt = vpnController3.peer.expiresAt;
                    // stopping is checked after each slow step, the activation request here and
                    // the backend call below, so a cancel during either ends in the catch with the
                    // cancel message instead of a connected state.
                    if (vpnController3.stopping) {
                        throw new CancellationException();
                    }
                    WgCommand config;
                    // try-with-resources closes the reader even when parsing throws.
                    try (final BufferedReader bufferedReader = new BufferedReader(new StringReader(vpnController3.peer.buildConfig(((WgKey) keyHolder.key).toBase64())))) {
                        config = WgCommand.parse(bufferedReader);
                    }
                    // A single GoBackend is created lazily and reused for later connects.
                    if (vpnController3.backend == null) {
                        vpnController3.backend = new GoBackend(vpnController3.context);
                    }
                    int i3 = 0;
                    while (true) {
                        try {
                            // Any result other than 3 counts as failure, and the retry below
                            // applies only to a TunnelException.
                            if (vpnController3.backend.c(3, config, vpnController3.retryHelper) != 3) {
                                throw new IOException("not up");
                            }
                        }
                        catch (TunnelException e) {
                            // a reason-5 failure on the first attempt is retried once after a short pause
                            if (e.reason != 5 || i3 != 0 || vpnController3.stopping) {
                                throw e;
                            }
                            Thread.sleep(300L);
                            ++i3;
                            continue;
                        }
                        if (vpnController3.stopping) {
                            throw new CancellationException();
                        }
                        vpnController3.setState("安全连接已建立", 4);
                        vpnController3.stopTask = vpnController3.executor.scheduleWithFixedDelay(new TunnelTask(vpnController3, (byte) 0), 60L, 60L, TimeUnit.SECONDS);
                        // The delay is expiresAt minus the current clock in seconds, floored at 0:
                        // an expiresAt 90 seconds ahead fires after 90 s, and one already past
                        // fires at once.
                        vpnController3.heartbeatTask = vpnController3.executor.schedule(new TunnelTask(vpnController3, (byte) 1), Math.max(0L, vpnController3.expiresAt - AppUtils.clock.nowSeconds()), TimeUnit.SECONDS);
                        return;
                    }
                }
                catch (Exception e) {
                    failure = e;
                }
                catch (LinkageError e) {
                    // LinkageError is caught too, so errors from loading classes or native code
                    // also take the failure path instead of leaving the task.
                    failure = e;
                }
                // Every failure, cancellation included, stops the tunnel, with the cancel text
                // when stopping is set and describeError of the failure otherwise.
                vpnController3.stopTunnel(vpnController3.stopping ? "已取消连接" : VpnController.describeError(failure));
                // If the stop left state 1 and no cancel was requested, the error is reported
                // through state 6.
                if (vpnController3.state == 1 && !vpnController3.stopping) {
                    vpnController3.setState(VpnController.describeError(failure), 6);
                }
                return;
            }
            default: {
                VpnController vpnController5 = this.tunnel;
                try {
                    if (vpnController5.backend != null && vpnController5.state == 4) {
                        TrafficStats stats = vpnController5.backend.b(vpnController5.retryHelper);
                        long token2 = 0L;
                        long token = 0L;
                        // Sums first and second over all peers; with no peers both totals stay 0
                        // and are still posted.
                        for (Object value : stats.peers.values()) {
                            LongTriple longTriple = (LongTriple) value;
                            token2 += longTriple.first;
                            token += longTriple.second;
                        }
                        vpnController5.mainHandler.post(new TrafficUpdate(vpnController5, token2, token));
                    }
                }
                catch (Exception lhs) {
                    // traffic statistics are best-effort
                }
                finally {
                    synchronized (vpnController5) {
                        // retryPending is cleared under the controller's lock whether reading
                        // succeeded, failed or was skipped.
                        vpnController5.retryPending = false;
                    }
                }
                return;
            }
        }
    }
}
