package app.core;

import android.net.ConnectivityManager;
import android.net.Network;

import app.util.NetworkChangeTask;
import app.util.NetworkWatcher;
import app.util.TunnelManager;

/**
 * onLost in state 5 (connected) sets networkLost. The next onAvailable consumes that flag.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final TunnelManager tunnel;

    public NetworkChangeCallback(TunnelManager vpnController) {
        this.tunnel = vpnController;
    }

    @Override
    public final void onAvailable(Network network) {
        int state;
        if (this.tunnel.networkLost) {
            state = this.tunnel.state;
            if (state == 5) {
                // The flag is cleared before queuing, so repeated onAvailable calls queue
                // NetworkChangeTask 0 only once per loss.
                this.tunnel.networkLost = false;
                this.tunnel.scheduler.execute(new NetworkChangeTask(new NetworkWatcher(this.tunnel), (byte)0));
            }
        }
    }

    @Override
    public final void onLost(Network currentNetwork) {
        final int state = this.tunnel.state;
        if (state == 5) {
            this.tunnel.networkLost = true;
            this.tunnel.mainHandler.post(new NetworkChangeTask(new NetworkWatcher(this.tunnel), (byte)1));
        }
    }
}
