/*
 * Shows at most one dialog per activity offering to switch to a proposed node. onNodeChanged opens
 * it only if the activity is resumed and alive, the node is the manager's pendingSwitch, and that
 * node is not already shown. The activity's statusListener field records the node behind the open
 * dialog. onState closes the dialog once pendingSwitch no longer matches that node.
 */
package com.dalmelin.app.ui;

import android.app.AlertDialog;

import app.util.NodeChoice;
import app.util.StatusListener;

public final class NodeStatusListener implements StatusListener {
    public final BaseActivity activity;

    public NodeStatusListener(BaseActivity baseActivity) { activity = baseActivity; }

    @Override public final void onNodeChanged(final NodeChoice node) {
        if (activity.resumed && !activity.isFinishing() && !activity.isDestroyed() &&
                activity.app.tunnelManager.pendingSwitch == node && activity.statusListener != node) {
            BaseActivity activity = this.activity;
            // An older dialog is dismissed and its state cleared before the new one is built, so
            // two dialogs never stack.
            if (activity.dialog != null) activity.dialog.dismiss();
            activity.dialog = null; activity.statusListener = null;
            activity = this.activity;
            activity.statusListener = node;
            activity.dialog = new AlertDialog.Builder(this.activity).setTitle("当前线路不可用")
                    .setMessage("当前线路不可用，是否切换到 " + node.node.name + "？")
                    .setNegativeButton("取消", new NodeSwitchClickListener(this,node, (byte) 0))
                    .setPositiveButton("切换", new NodeSwitchClickListener(this,node, (byte) 1))
                    .setOnCancelListener(new NodeCancelListener(this,node)).create();
            activity = this.activity; activity.dialog.show();
        }
    }

    @Override public final void onTraffic(long txBytes, long rxBytes) { }
    @Override public final void reportError(String message) { }
    @Override public final void onState(String state, int errorCode) {
        BaseActivity activity = this.activity;
        if (activity.statusListener != null && activity.app.tunnelManager.pendingSwitch != activity.statusListener) {
            activity = this.activity;
            if (activity.dialog != null) activity.dialog.dismiss();
            activity = this.activity; activity.dialog = null; activity.statusListener = null;
        }
    }
}
