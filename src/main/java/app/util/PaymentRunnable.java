/*
 * Dispatches on type: 0 checks the payment status once, 1 is a one-second expiry ticker, and any
 * other value polls an UpdateManager every 1.5 seconds while it is active. context is cast per
 * type, so a mismatched pair throws ClassCastException.
 */
package app.util;

import com.dalmelin.app.ui.PaymentActivity;
import com.dalmelin.app.ui.UpdateManager;

public final class PaymentRunnable implements Runnable {
    public final byte type;
    public final Object context;

    public PaymentRunnable(Object context, byte type) {
        this.type = type;
        this.context = context;
    }

    @Override
    public void run() {
        switch (type) {
            case 0 -> ((PaymentActivity) context).checkPaymentStatus();
            case 1 -> {
                PaymentActivity activity = (PaymentActivity) context;
                activity.updateExpiryText();
                // Ticks once a second until the activity is stopped.
                if (!activity.stopped) {
                    // The same instance is reposted, so one ticker object serves the whole
                    // countdown.
                    activity.handler.postDelayed(this, 1000);
                }
            }
            default -> {
                UpdateManager u = (UpdateManager) context;
                if (u.isActive()) {
                    u.resumeDownload();
                    // The poll repeats only while isActive() stays true, and the first false ends
                    // the loop.
                    u.handler.postDelayed(this, 1500);
                }
            }
        }
    }
}
