package app.core;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * onLost in state 4 sets networkAvailable. The next onAvailable consumes that flag.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final VpnController tunnel;

    public NetworkChangeCallback(VpnController vpnController) {
        this.tunnel = vpnController;
    }

    @Override
    public final void onAvailable(Network network) {
        int state;
        if (this.tunnel.networkAvailable) {
            state = this.tunnel.state;
            if (state == 4) {
                // The flag is cleared before queuing, so repeated onAvailable calls queue
                // NetworkTask 0 only once per loss.
                this.tunnel.networkAvailable = false;
                this.tunnel.executor.execute(new NetworkTask(this, (byte)0));
            }
        }
    }

    @Override
    public final void onLost(Network currentNetwork) {
        final int state = this.tunnel.state;
        if (state == 4) {
            this.tunnel.networkAvailable = true;
            this.tunnel.mainHandler.post(new NetworkTask(this, (byte)1));
        }
    }
}
