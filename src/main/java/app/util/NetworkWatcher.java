package app.util;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * In state 5, a lost network sets networkLost; the next available network clears it and schedules
 * one change task.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final TunnelManager owner;

    public NetworkWatcher(TunnelManager owner) {
        this.owner = owner;
    }

    @Override
    public void onAvailable(Network network) {
        if (owner.networkLost && owner.state == TunnelManager.CONNECTED) {
            owner.networkLost = false;
            owner.scheduler.execute(new NetworkChangeTask(this, (byte) 0));
        }
    }

    @Override
    public void onLost(Network network) {
        if (owner.state != TunnelManager.CONNECTED) {
            return;
        }

        owner.networkLost = true;
        owner.mainHandler.post(new NetworkChangeTask(this, (byte) 1));
    }
}
