/*
 * Handles uncaught exceptions: when a previous handler exists it receives a generic replacement
 * exception, and otherwise the process is killed.
 */
package app.util;

import android.os.Process;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable exception) {
        if (previousHandler != null) {
            // The original throwable is replaced by a generic one.
            previousHandler.uncaughtException(t, new RuntimeException("DalmeLin terminated safely"));
        } else {
            // With no previous handler to delegate to, the process ends at once.
            Process.killProcess(Process.myPid());
        }
    }
}
