/*
 * Runs background work for an activity, picked by the mode byte. Mode 0 logs out through the token
 * store and ignores any exception. Any other mode fetches the payment activity's order and posts
 * the outcome back with runOnUiThread.
 */
package com.dalmelin.app.ui;

import app.util.ActivityTask;
import app.util.Order;
import app.util.PaymentAction;

public final class ActivityTaskRunnable implements Runnable {
    public final byte mode;
    public final BaseActivity activity;

    public ActivityTaskRunnable(BaseActivity baseActivity, byte type) {
        mode = type; activity = baseActivity;
    }

    @Override public final void run() {
        BaseActivity activity = this.activity;
        switch (mode) {
            default: {
                final PaymentActivity payment = (PaymentActivity) activity;
                try {
                    Order order = new Order(payment.app.apiClient.getJson("/orders/" + payment.orderNo));
                    payment.runOnUiThread(new ActivityTask(payment, order, (byte)0));
                    return;
                } catch (Exception ignore) {
                    // A failure in the fetch or in building the Order posts a PaymentAction in
                    // mode 5 instead of the ActivityTask.
                    payment.runOnUiThread(new PaymentAction( payment, (byte)5));
                }
                return;
            }

            case 0: {
                try { activity.app.tokenStore.logout(); }
                catch (Exception ignore) { }
            }
        }
    }
}
