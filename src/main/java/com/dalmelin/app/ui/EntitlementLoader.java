/*
 * Background job that, when asked, reads the account's entitlement from a freshly fetched profile,
 * then saves the node's id and name as secrets and returns a BooleanHolder saying whether the
 * account is entitled. NodeClickListener submits it with verification off and passes its result to
 * NodeSwitchCallback.
 */
package com.dalmelin.app.ui;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.Callable;

import app.util.ApiException;
import app.util.AuroraHelper;
import app.util.BooleanHolder;
import app.util.Json;
import app.util.PlanNode;

public final class EntitlementLoader implements Callable {
    public final NodesActivity activity;
    public final boolean verifyEntitlement;
    public final PlanNode node;

    public EntitlementLoader(NodesActivity activity, PlanNode node, boolean verifyEntitlement) {
        this.activity = activity;
        this.verifyEntitlement = verifyEntitlement;
        this.node = node;
    }
    @Override
    public final Object call() throws IOException, GeneralSecurityException, ApiException {
        BaseActivity activity = this.activity;
        boolean entitled = false;
        if (this.verifyEntitlement) {
            Map entitlement = Json.asMap(activity.app.apiClient.fetchProfile().get("entitlement"));
            boolean active = Boolean.TRUE.equals(entitlement.get("active"));
            boolean autoRenew = Boolean.TRUE.equals(entitlement.get("auto_renew"));
            String planCode = Json.optString(entitlement, "plan_code", "");
            String subscriptionStatus = Json.optString(entitlement, "subscription_status", "无");
            long expires = Json.optLong(entitlement, "expires_at", 0);
            // Entitled needs active to be exactly Boolean.TRUE and expires_at to be strictly after
            // now(): with expires_at 1000, a now of 999 gives true and a now of 1000 gives false.
            entitled = active && expires > AuroraHelper.sharedInstance.now();
        }
        // The node is stored only after any profile fetch succeeds, so a failed fetch leaves the
        // stored node unchanged. A non-positive id throws before anything is stored.
        PlanNode node = this.node; int nodeId = node.id; if (nodeId <= 0) throw new IllegalArgumentException("node id"); activity.app.tokenStore.storeSecret("node_id", Integer.toString(nodeId)); activity.app.tokenStore.storeSecret("node_name", node.name);
        // Without verification this is always false.
        return new BooleanHolder(entitled);
    }
}
