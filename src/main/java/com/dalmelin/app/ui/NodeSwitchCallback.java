/*
 * Applies a node choice once its entitlement task finishes. It marks the node selected and redraws
 * the list. Without reconnect it only confirms the choice. With reconnect, it disconnects when the
 * entitlement is missing and otherwise connects the tunnel or stops it first.
 */
package com.dalmelin.app.ui;

import app.core.ResultCallback;
import app.util.AuroraHelper;
import app.util.BooleanHolder;
import app.util.PlanNode;
import app.util.TunnelManager;
import app.util.VpnStateTask;

public final class NodeSwitchCallback implements ResultCallback {
    public final NodesActivity activity;
    public final PlanNode node;
    public final boolean reconnect;

    public NodeSwitchCallback(NodesActivity activity, PlanNode node, boolean reconnect) {
        this.activity = activity;
        this.node = node;
        this.reconnect = reconnect;
    }
    @Override
    public final void accept(Object input) {
        NodesActivity activity = this.activity;
        PlanNode node = this.node;
        boolean reconnect = this.reconnect;
        // The cast needs a BooleanHolder, but its value is read only when reconnect is true.
        BooleanHolder entitled = (BooleanHolder) input;
        // The selection changes before any tunnel action, so the new node stays selected even when
        // the entitlement is missing.
        activity.selectedNodeId = node.id; activity.renderNodes();
            if (!reconnect) {
                AuroraHelper.showToast(activity, "已选择：" + node.name);
            } else if (!entitled.value) {
                AuroraHelper.showAlert(activity, "线路已切换", "当前套餐权益不可用，VPN 已断开且不会重新连接。请先开通或续费。");
                activity.app.tunnelManager.disconnect("线路已切换，套餐权益不可用");
            } else {
                // If an earlier stop failed, nothing happens. Otherwise state 6 blocks further
                // switches in NodeClickListener while the stop task runs.
                int st = activity.app.tunnelManager.state;
                // In states 1 and 7 the tunnel can connect right away; otherwise it is stopped first
                if (st == TunnelManager.DISCONNECTED || st == TunnelManager.ERROR) { activity.app.tunnelManager.connect(); }
                else { TunnelManager vpn = activity.app.tunnelManager; if (vpn.teardownFailed) return; if (vpn.state != TunnelManager.DISCONNECTED && !(vpn.state == TunnelManager.ERROR && !vpn.teardownFailed)) { vpn.cancelled = true; vpn.setStatus("正在切换线路…", TunnelManager.DISCONNECTING); vpn.scheduler.execute(new VpnStateTask(vpn, (byte) 3)); } else vpn.connect(); }
            }
    }
}
