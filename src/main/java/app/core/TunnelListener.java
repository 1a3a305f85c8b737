package app.core;

/** Listener for tunnel connection events. */
public interface TunnelListener
{
    void onStatus(String status, int state);
    void onTraffic(long rx, long tx);
    void onError(String reason);
}
