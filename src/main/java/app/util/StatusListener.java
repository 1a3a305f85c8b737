/*
 * A callback interface for tunnel state, node changes, traffic counts and errors; onNodeChanged
 * does nothing by default.
 */
package app.util;

public interface StatusListener {
    void onState(String message, int state);
    default void onNodeChanged(NodeChoice choice) {
    }

    void onTraffic(long u, long d);

    void reportError(String message);
}
