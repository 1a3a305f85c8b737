/*
 * Creates an unpaid order for one plan and payment channel (POST /orders) off the main thread. The
 * returned Order goes to PaymentIntentConsumer; a failure goes to OrderErrorHandler.
 */
package com.dalmelin.app.ui;

import app.util.Order;
import app.util.PlanInfo;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class RequestTask implements Callable {
    public final PlansActivity activity;
    public final PlanInfo plan;
    public final String channel;

    public RequestTask(PlansActivity activity, PlanInfo plan, String channel) {
        this.activity = activity;
        this.plan = plan;
        this.channel = channel;
    }

    @Override
    public final Object call() throws Exception {
        // No retry: a repeated POST could create a second order.
        return new Order(activity.app.apiClient.postJson("/orders", new JSONObject()
                .put("plan_code", plan.code).put("pay_provider", channel), false));
    }
}
