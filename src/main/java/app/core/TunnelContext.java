package app.core;

import com.dalmelin.app.App;

/**
 * Pairs a controller with the app object; it has no behaviour.
 */
public final class TunnelContext {
    public final VpnController tunnel;
    public final App app;

    public TunnelContext(VpnController vpnController, App app) {
        this.tunnel = vpnController;
        this.app = app;
    }
}
