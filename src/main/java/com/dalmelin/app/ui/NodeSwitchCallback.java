package com.dalmelin.app.ui;

import app.core.AppUtils;
import app.core.BooleanHolder;
import app.core.NodeInfo;
import app.core.ResultCallback;
import app.core.TunnelTask;
import app.core.VpnController;

/**
 * Applies the result of an entitlement lookup after the user picks a node, either as a plain
 * selection or as a switch with reconnect.
 */
public final class NodeSwitchCallback implements ResultCallback {
    public final NodesActivity activity;
    public final NodeInfo node;
    public final boolean reconnect;

    public NodeSwitchCallback(NodesActivity activity, NodeInfo node, boolean reconnect) {
        this.activity = activity;
        this.node = node;
        this.reconnect = reconnect;
    }
    @Override
    public final void accept(Object input) {
        NodesActivity activity = this.activity;
        NodeInfo node = this.node;
        boolean reconnect = this.reconnect;
        BooleanHolder entitled = (BooleanHolder) input;
        // The new node is selected and the list redrawn before any branch, so it stays selected
        // even when reconnecting is refused.
        activity.selectedId = node.id; activity.renderNodes();
            if (!reconnect) {
                AppUtils.toast(activity, "已选择：" + node.name);
            } else if (!entitled.enabled) {
                AppUtils.showDialog(activity, "线路已切换", "当前套餐权益不可用，VPN 已断开且不会重新连接。请先开通或续费。");
                activity.app.vpn.disconnect("线路已切换，套餐权益不可用");
            } else {
                // If an earlier stop failed, nothing happens. Otherwise state 5 blocks further
                // switches in NodeClickListener while the stop task runs.
                int st = activity.app.vpn.state;
                // In states 1 and 6 the tunnel can connect right away; otherwise it is stopped first
                if (st == 1 || st == 6) { activity.app.vpn.connect(); }
                else { VpnController vpn = activity.app.vpn; if (vpn.stopFailed) return; if (vpn.state != 1 && !(vpn.state == 6 && !vpn.stopFailed)) { vpn.stopping = true; vpn.setState("正在切换线路…", 5); vpn.executor.execute(new TunnelTask(vpn, (byte) 4)); } else vpn.connect(); }
            }
    }
}
