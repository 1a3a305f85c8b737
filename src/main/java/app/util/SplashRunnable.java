/*
 * Starts a splash task chosen by type: 0 runs a SplashCallable of kind 0 with a UiUpdater of kind
 * 2, and any other value runs kind 1 with an ActionConsumer of kind 4.
 */
package app.util;

import com.dalmelin.app.ui.SplashActivity;
import com.dalmelin.app.ui.SplashCallable;
import com.dalmelin.app.ui.UiUpdater;

public final class SplashRunnable implements Runnable {
    public final byte type;
    public final SplashActivity context;

    public SplashRunnable(SplashActivity splash, byte type) {
        this.type = type;
        this.context = splash;
    }

    @Override
    public void run() {
        switch (type) {
            case 0 -> context.task(
                    new SplashCallable(context, (byte)0),
                    new UiUpdater(context, (byte)2));
            default -> context.task(
                    new SplashCallable(context, (byte)1),
                    new ActionConsumer(context, (byte)4));
        }
    }
}
