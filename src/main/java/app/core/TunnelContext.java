/*
 * Pairs a TunnelManager with the App object; both references are fixed at construction.
 */
package app.core;

import com.dalmelin.app.App;

import app.util.TunnelManager;

public final class TunnelContext {
    public final TunnelManager tunnel;
    public final App app;

    public TunnelContext(TunnelManager vpnController, App app) {
        this.tunnel = vpnController;
        this.app = app;
    }
}
