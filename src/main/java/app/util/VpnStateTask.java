/*
 * Runs one TunnelManager action chosen by the type byte. Types 0 and 1 tear down with an expiry
 * message, type 2 reports a heartbeat failure to every listener, and type 3 tears down and then
 * reconnects. Type 4 sums the traffic counters and posts the totals to mainHandler as a
 * TrafficUpdateTask, and any other value sends a heartbeat.
 */
package app.util;

public final class VpnStateTask implements Runnable {
    public final byte type;
    public final TunnelManager vpn;
    public VpnStateTask(TunnelManager v, byte b) {
        this.type = b; this.vpn = v;}

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
            case 1:
                this.vpn.teardown("套餐已到期，请续费", false);
                return;
            case 2:
                for (StatusListener listener : this.vpn.listeners) {
                    listener.reportError("心跳暂时失败，请检查网络；WireGuard 将自动尝试恢复网络连接");
                }
                return;
            case 3:
                vpn.teardown("线路已切换，正在重新连接", false);
                // connect runs only when teardown reached DISCONNECTED and did not flag a failure;
                // otherwise the task stops after the teardown.
                if (vpn.state == TunnelManager.DISCONNECTED && !vpn.teardownFailed) {
                    vpn.connect();
                }
                return;
            case 4:
                try {
                    // Statistics are read only while a backend exists and the tunnel is connected.
                    if (vpn.backend != null && vpn.state == TunnelManager.CONNECTED) {
                        ApiClient stats = vpn.backend.getStatistics(vpn.tunnel);
                        // Received bytes and sent bytes are summed over every counter in
                        // pinnedHosts, in two separate passes over the same values.
                        long totalRx = 0L;
                        for (TrafficCounter stat : (java.util.Collection<TrafficCounter>) stats.pinnedHosts.values()) {
                            totalRx += stat.rxBytes;
                        }
                        long totalTx = 0L;
                        for (TrafficCounter stat : (java.util.Collection<TrafficCounter>) stats.pinnedHosts.values()) {
                            totalTx += stat.txBytes;
                        }
                        vpn.mainHandler.post(new TrafficUpdateTask(vpn, totalRx, totalTx));
                    }
                    // trafficReadQueued is cleared under the object's lock on every exit path,
                    // including failures.
                    synchronized (vpn) {
                        vpn.trafficReadQueued = false;
                    }
                    return;
                } catch (Exception ignored) {
                    // Exceptions while reading are dropped: no update is posted, and the task
                    // returns normally.
                    synchronized (vpn) {
                        vpn.trafficReadQueued = false;
                    }
                    return;
                } catch (Throwable th) {
                    synchronized (vpn) {
                        vpn.trafficReadQueued = false;
                    }
                    // Any other throwable is rethrown, but only after the flag has been cleared.
                    throw th;
                }
            default:
                this.vpn.heartbeat();
        }
    }
}
