package app.util;

public final class VpnStateTask implements Runnable {
    public final byte type;
    public final TunnelManager vpn;
    public VpnStateTask(TunnelManager v, byte b) {
        this.type = b; this.vpn = v;}

    @Override
    public final void run() {
        switch (this.type) {
            // Types 0 and 1 both tear down the tunnel as expired.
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
                TunnelManager vpn = this.vpn;
                vpn.teardown("线路已切换，正在重新连接", false);
                // Reconnects only if teardown left state 1 and did not fail.
                if (vpn.state == TunnelManager.DISCONNECTED && !vpn.teardownFailed) {
                    vpn.connect();
                }
                return;
            case 4:
                TunnelManager vpn2 = this.vpn;
                try {
                    // Statistics are read only while a backend exists and the state is 5.
                    if (vpn2.backend != null && vpn2.state == TunnelManager.CONNECTED) {
                        ApiClient tunnelHandle = vpn2.backend.getStatistics(vpn2.tunnel);
                        long totalRx = 0L;
                        // Received and sent bytes are each summed over all entries.
                        for (TrafficCounter stat : (java.util.Collection<TrafficCounter>) tunnelHandle.pinnedHosts.values()) {
                            totalRx += stat.rxBytes;
                        }
                        long totalTx = 0L;
                        for (TrafficCounter stat : (java.util.Collection<TrafficCounter>) tunnelHandle.pinnedHosts.values()) {
                            totalTx += stat.txBytes;
                        }
                        // Posted to mainHandler so the traffic update runs on that handler's
                        // thread.
                        vpn2.mainHandler.post(new TrafficUpdateTask(vpn2, totalRx, totalTx));
                    }
                    // reserved is cleared under the object's lock on every exit path, including
                    // failures.
                    synchronized (vpn2) {
                        vpn2.reserved = false;
                    }
                    return;
                } catch (Exception ignored) {
                    synchronized (vpn2) {
                        vpn2.reserved = false;
                    }
                    return;
                } catch (Throwable th) {
                    synchronized (vpn2) {
                        vpn2.reserved = false;
                    }
                    throw th;
                }
            default:
                this.vpn.heartbeat();
        }
    }
}
