/*
 * One update check, kept in UpdateManager.updateState: whether the user asked for it (a manual
 * check also reports "no update" and failures), whether its result has been delivered, and the
 * UpdateInfo it produced (null after a failure).
 */
package app.util;

public final class UpdateState {
    public final boolean manual;
    public volatile boolean done;
    public volatile UpdateInfo info;

    public UpdateState(boolean manual) {
        this.manual = manual;
    }
}
