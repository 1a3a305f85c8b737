/*
 * Background load for the plans screen, chosen by kind: 0 reads the plan list (GET /plans), any
 * other kind reads the account's orders (GET /orders). Both lists arrive under "items" and are
 * handed to FetchCallback with the same kind.
 */
package com.dalmelin.app.ui;

import app.util.ApiException;
import app.util.Json;
import app.util.Order;
import app.util.PlanInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class FetchTask implements Callable {
    public final byte kind;
    public final PlansActivity activity;

    public FetchTask(PlansActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object call() throws IOException, GeneralSecurityException, ApiException {
        switch (kind) {
            case 0: {
                ArrayList<PlanInfo> plans = new ArrayList<>();
                for (Object item : Json.asList(activity.app.apiClient.getJson("/plans").get("items"))) {
                    plans.add(new PlanInfo(Json.asMap(item)));
                }
                return plans;
            }
            default: {
                // Kept in the server's order: the dialog rows and ActionClickListener's index
                // lookup rely on it.
                ArrayList<Order> orders = new ArrayList<>();
                for (Object item : Json.asList(activity.app.apiClient.getJson("/orders").get("items"))) {
                    orders.add(new Order(Json.asMap(item)));
                }
                return orders;
            }
        }
    }
}
