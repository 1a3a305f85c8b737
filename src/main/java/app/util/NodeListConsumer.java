/*
 * Applies a loaded node list to NodesActivity, but only if the load is the newest one and the
 * screen is not finishing. It replaces the list, restores the selected id, renders, and picks a
 * hint text. It then records each node's latency and renders again.
 */
package app.util;

import android.widget.TextView;

import com.dalmelin.app.ui.NodesActivity;

import app.core.ResultCallback;

import java.util.ArrayList;

public final class NodeListConsumer implements ResultCallback {
    public final NodesActivity activity;
    public final int requestId;

    public NodeListConsumer(NodesActivity a, int b) {
        this.activity = a;
        this.requestId = b;
    }

    @Override
    public final void accept(Object obj) {
        ItemList nodeResult = (ItemList)obj;
        NodesActivity activity = this.activity;
        ArrayList<PlanNode> list = activity.nodes;
        int generation = activity.loadGeneration;
        final int thisRequestId = this.requestId;
        // Ignore results of an outdated load or for a closing screen.
        if (thisRequestId == generation && !activity.isFinishing()) {
            list.clear();
            list.addAll(nodeResult.items);
            activity.selectedNodeId = nodeResult.position;
            activity.renderNodes();
            PlanNode selectedNode = AuroraHelper.findItemById(list, activity.selectedNodeId);
            TextView descView = activity.descriptionView;
            // There are three hints: one for an empty list, one for a positive selected id whose
            // node is missing or unavailable, and the general prompt otherwise. An id of 0 or less
            // never triggers the warning.
            if (list.isEmpty()) {
                descView.setText("暂无可用线路，请稍后重试。");
            } else if (activity.selectedNodeId > 0 && (selectedNode == null || !selectedNode.isAvailable())) {
                descView.setText("当前线路不可用，请选择一条可用线路。应用不会自动切换线路。");
            } else {
                descView.setText("选择要连接的线路。延迟为空或已停用的线路暂不可用，切换由您确认。");
            }
            // Latencies are stored from a copy of the list, and again only for the current
            // generation. A negative latency is stored as unavailable with value 0: -1 gives
            // TimedFlag(false, 0, 0), and 85 gives TimedFlag(true, 85, 85).
            ArrayList<PlanNode> copiedNodes = new ArrayList<>(list);
            if (thisRequestId == activity.loadGeneration) {
                for (PlanNode node : copiedNodes) {
                    long latencyMs = node.latencyMs;
                    boolean hasLatency = latencyMs >= 0;
                    long latencyValue = hasLatency ? latencyMs : 0;
                    activity.latencyResults.put(node.id, new TimedFlag(hasLatency, latencyValue, latencyValue));
                }
                activity.renderNodes();
            }
        }
    }
}
