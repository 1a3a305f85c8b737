/*
 * Worker-thread fetch of the current checkout link for PaymentActivity's order
 * (POST /orders/<order_no>/checkout, answered with the order). The outcome is posted to the UI
 * thread as PaymentResultTask: kind 0 with the Order, kind 1 with the Exception. manual says
 * whether the link is then copied (true) or opened in the browser (false).
 */
package com.dalmelin.app.ui;

import app.util.Order;
import app.util.PaymentResultTask;

import org.json.JSONObject;

public final class CheckoutRunnable implements Runnable {
    public final PaymentActivity activity;
    public final boolean manual;

    public CheckoutRunnable(PaymentActivity activity, boolean manual) {
        this.activity = activity;
        this.manual = manual;
    }

    @Override
    public final void run() {
        PaymentActivity activity = this.activity;
        try {
            Order order = new Order(activity.app.apiClient.postJson(
                    "/orders/" + activity.orderNo + "/checkout", new JSONObject(), false));
            activity.runOnUiThread(new PaymentResultTask(activity, order, manual, (byte) 0));
        } catch (Exception error) {
            activity.runOnUiThread(new PaymentResultTask(activity, error, manual, (byte) 1));
        }
    }
}
