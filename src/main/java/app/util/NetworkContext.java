/*
 * Pairs a TunnelManager with the App instance; both are set once when the object is built.
 */
package app.util;

import com.dalmelin.app.App;

public final class NetworkContext {
    public final TunnelManager controller;
    public final App app;

    public NetworkContext(TunnelManager controller, App app) {
        this.controller = controller;
        this.app = app;
    }
}
