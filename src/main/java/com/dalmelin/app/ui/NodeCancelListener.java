/*
 * Cancelling the node-switch dialog without pressing a button cancels that node's pending switch
 * in the tunnel manager, the same as the 取消 button.
 */
package com.dalmelin.app.ui;

import android.content.DialogInterface;

import app.util.NodeChoice;

public final class NodeCancelListener implements DialogInterface.OnCancelListener {
    public final NodeStatusListener owner;
    public final NodeChoice node;

    public NodeCancelListener(NodeStatusListener owner, NodeChoice node) {
        this.owner = owner; this.node = node;
    }

    @Override public final void onCancel(DialogInterface dialogInterface) {
        owner.activity.app.tunnelManager.cancelSwitch(node);
    }
}
