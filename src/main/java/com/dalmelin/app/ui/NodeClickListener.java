/*
 * Decides what a tap on a node row does. It refuses, each with a message, an unavailable node, the
 * node already selected, and any switch while a disconnect is running or has failed. Otherwise it
 * selects the node directly or asks for confirmation before switching.
 */
package com.dalmelin.app.ui;

import android.app.AlertDialog;
import android.view.View;

import app.core.DialogClickListener;
import app.util.AuroraHelper;
import app.util.PlanNode;
import app.util.TunnelManager;

public final class NodeClickListener implements View.OnClickListener {
    public final NodesActivity activity;
    public final PlanNode node;

    public NodeClickListener(NodesActivity activity, PlanNode node) {
        this.activity = activity;
        this.node = node;
    }
    @Override
    public final void onClick(View v) {
        NodesActivity activity = this.activity;
        PlanNode node = this.node;
        // The order of checks matters. States 3, 4 and 5 need a confirmation dialog. Any other
        // state selects the node at once and skips the entitlement check.
        if (!node.isAvailable()) AuroraHelper.showToast(activity, "此线路暂不可用");
            else if (node.id == activity.selectedNodeId) AuroraHelper.showToast(activity, "已是当前线路");
            else if (activity.app.tunnelManager.teardownFailed || activity.app.tunnelManager.state == TunnelManager.DISCONNECTING) activity.showError("请先完成 VPN 断开后再切换线路");
            else if (activity.app.tunnelManager.state != TunnelManager.CONNECTED && activity.app.tunnelManager.state != TunnelManager.CONNECTING && activity.app.tunnelManager.state != TunnelManager.SWITCH_CONFIRMATION) activity.task(new EntitlementLoader(activity, node, false), new NodeSwitchCallback(activity, node, false));
            else new AlertDialog.Builder(activity).setTitle("切换线路？").setMessage("切换线路将断开重连，系统会再次校验账号权益。").setNegativeButton("取消", null).setPositiveButton("切换并重连", new DialogClickListener(activity, node, (byte) 0)).show();
    }
}
