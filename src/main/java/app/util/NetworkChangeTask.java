/*
 * Reacts to a network event for the watcher's TunnelManager. Type 0 runs a heartbeat on a
 * connected tunnel and then updates its status; any other type reports a waiting-for-network error
 * to every listener.
 */
package app.util;

public final class NetworkChangeTask implements Runnable {
    public final byte type;
    public final NetworkWatcher tunnel;
    public NetworkChangeTask(NetworkWatcher t, byte b) {
        this.type = b; this.tunnel = t;}

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                TunnelManager vpn = this.tunnel.owner;
                if (vpn.state != TunnelManager.CONNECTED) {
                    return;
                }
                // The status is set only if the tunnel is still connected after the heartbeat.
                vpn.heartbeat();
                if (this.tunnel.owner.state == TunnelManager.CONNECTED) {
                    this.tunnel.owner.setStatus("网络已恢复，安全隧道正在自动重连", TunnelManager.CONNECTED);
                    return;
                }
                return;
            default:
                for (StatusListener listener : this.tunnel.owner.listeners) {
                    listener.reportError("网络暂时断开，正在等待网络恢复");
                }
                return;
        }
    }
}
