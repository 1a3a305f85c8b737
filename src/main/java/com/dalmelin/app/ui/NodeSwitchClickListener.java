/*
 * Handles the node-switch dialog buttons, picked by the mode byte. Mode 0 cancels the pending
 * switch. Any other mode confirms it: under the tunnel manager's lock it re-checks that the choice
 * is still current, clears pendingSwitch, starts the keep-alive foreground service and queues a
 * ServiceTask on the manager's scheduler.
 */
package com.dalmelin.app.ui;

import android.content.DialogInterface;

import com.dalmelin.app.vpn.KeepAliveService;

import app.util.NodeChoice;
import app.util.PlanNode;
import app.util.ServiceTask;
import app.util.TunnelManager;

public final class NodeSwitchClickListener implements DialogInterface.OnClickListener {
    public final byte mode;
    public final NodeStatusListener owner;
    public final NodeChoice node;

    public NodeSwitchClickListener(NodeStatusListener owner, NodeChoice node, byte mode) {
        this.mode = mode; this.owner = owner; this.node = node;
    }

    @Override public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                    owner.activity.app.tunnelManager.cancelSwitch(node);
                    break;
            default:
                    TunnelManager manager = owner.activity.app.tunnelManager;
                    // Holding the manager's monitor makes the check and the clearing of
                    // pendingSwitch one step against other blocks synchronized on it, so a
                    // repeated tap cannot start a second switch.
                    synchronized (manager) {
                        // Switch only while this choice is still the one awaiting confirmation
                        if (manager.pendingSwitch == node && manager.state == TunnelManager.SWITCH_CONFIRMATION && !manager.cancelled
                                && node.ticket == manager.generation) {
                            PlanNode target = node.group.node;
                            if (target == null) {
                                throw new IllegalStateException("node confirmation required");
                            }
                            int nodeId = target.id;
                            manager.pendingSwitch = null;
                            manager.setStatus("正在切换线路并重新检测…", TunnelManager.CONNECTING);
                            boolean started;
                            try {
                                KeepAliveService.start(manager.app);
                                started = true;
                            } catch (RuntimeException e) {
                                manager.setStatus("系统不允许启动 VPN 前台服务，请返回应用后重试", TunnelManager.ERROR);
                                started = false;
                            }
                            if (started) {
                                manager.scheduler.execute(new ServiceTask(manager, node, nodeId, (byte) 1));
                            }
                        }
                    }
        }
    }
}
