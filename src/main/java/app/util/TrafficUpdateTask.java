/*
 * Posted to the main thread with the summed traffic totals; hands them to every listener.
 */
package app.util;

public final class TrafficUpdateTask implements Runnable {
    public final TunnelManager owner;
    public final long rxBytes;
    public final long txBytes;

    public TrafficUpdateTask(TunnelManager owner, long rxBytes, long txBytes) {
        this.owner = owner;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    @Override
    public void run() {
        for (StatusListener listener : owner.listeners) {
            listener.onTraffic(rxBytes, txBytes);
        }
    }
}
