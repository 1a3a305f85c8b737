/*
 * Runs a job chosen by kind; the owner, payload and id fields mean something different for each
 * kind. Kind 0 finishes a mode save on the UI thread. Kind 1 stores a chosen node and starts the
 * tunnel connection for its ticket, tearing down on failure. Kind 2, built by the three-argument
 * constructor, sends a state change to every TunnelManager listener and posts a status
 * notification for states 5 and 3.
 */
package app.util;

import android.app.NotificationManager;
import android.content.Context;

import com.dalmelin.app.ui.BaseActivity;

public final class ServiceTask implements Runnable {
    public final byte kind;
    public final Object owner;
    public final Object payload;
    public final int id;

    /**
     * The caller must supply the types run() casts to: kind 0 needs a ConnectionModeView and a
     * BaseActivity, kind 1 a TunnelManager and a NodeChoice.
     */
    public ServiceTask(Object owner, Object payload, int id, byte k) {
        this.kind = k;
        this.owner = owner;
        this.payload = payload;
        this.id = id;
    }

    public ServiceTask(TunnelManager owner, int state, String message) {
        kind = 2;
        this.owner = owner;
        id = state;
        payload = message;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                final ConnectionModeView v = (ConnectionModeView) owner;
                final BaseActivity a = (BaseActivity) payload;
                int gg = id; // mode
                // switching is cleared even when the activity is gone, so a later loadMode on this
                // view is not blocked.
                v.switching = false;
                if (a.isDestroyed()) {
                    return;
                }
                v.setControlsEnabled(true);
                v.statusText.setText("已保存：" + RouteMode.describe(gg) + "，下次连接生效");
                return;
            case 1:
                final TunnelManager conn = (TunnelManager) owner;
                final NodeChoice choice = (NodeChoice) payload; // node
                int gen = id;
                try {
                    conn.checkGeneration(choice.ticket);
                    // The ticket is checked before anything is stored. A node id of 0 or below
                    // throws into the catch below, like any other failure.
                    if (gen <= 0) {
                        throw new IllegalArgumentException("node id");
                    }
                    conn.app.tokenStore.storeSecret("node_id", Integer.toString(gen));
                    conn.app.tokenStore.storeSecret("node_name", choice.node.name);
                    conn.connectInternal(choice.ticket);
                }
                catch (Exception e) {
                    // Cleanup runs only while this ticket still equals conn.generation, so a
                    // failure from an older attempt is dropped.
                    if (choice.ticket == conn.generation) {
                        conn.teardown(conn.cancelled ? "已取消连接" : TunnelManager.errorMessage(e), false);
                        // After teardown, an error status is set only if the attempt was not
                        // cancelled and the state is DISCONNECTED.
                        if (!conn.cancelled && conn.state == TunnelManager.DISCONNECTED) {
                            conn.setStatus(TunnelManager.errorMessage(e), TunnelManager.ERROR);
                        }
                    }
                }
                return;
            default:
                TunnelManager c = (TunnelManager) owner;
                int state = id;
                String message = (String) payload; // msg
                // Listeners are notified before the notification is posted, so they get the update
                // even if posting throws SecurityException.
                for (StatusListener s : c.listeners) {
                    s.onState(message, state);
                }

                if (state == 5 || state == 3) {
                    Context appc = c.app;
                    try {
                        // Using a fixed notification id makes each post replace the previous
                        // status notification instead of stacking.
                        appc.getSystemService(NotificationManager.class).notify(7, AuroraHelper.createStatusNotification(appc, message, true));
                    }
                    catch (SecurityException se) {
                    }
                }
        }
    }
}
