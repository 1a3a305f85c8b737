package app.core;

import com.dalmelin.app.ui.NodesActivity;

import java.util.ArrayList;

import app.util.ItemList;
import app.util.PlanNode;
import app.util.TimedFlag;

public final class NodesLoadHandler implements ResultCallback
{
    public NodesLoadHandler(NodesActivity activity, int requestId)
    {
        this.activity = activity;
        this.requestId = requestId;
    }

    public final NodesActivity activity;

    public final int requestId;

    @Override
    public void accept(Object loadedObj)
    {
        ItemList loaded = (ItemList)loadedObj;
        NodesActivity activity = this.activity;
        ArrayList nodes = activity.nodes;
        int refreshCounter = activity.loadGeneration;
        int requestId = this.requestId;
        // Ignore results from an outdated refresh.
        if (requestId == refreshCounter && !activity.isFinishing())
        {
            // The list is refilled in place, so the activity's reference to it stays valid.
            nodes.clear();
            nodes.addAll(loaded.items);
            activity.selectedNodeId = loaded.position;
            activity.renderNodes();
            if (nodes.isEmpty())
            {
                activity.descriptionView.setText("暂无可用线路，请稍后重试。");
            }
            // The loop runs over a copy, so changes to nodes while it runs do not affect it.
            ArrayList nodeSnapshot = new ArrayList(nodes);
            int nodeCount = nodeSnapshot.size();
            int j = 0;
            while (j < nodeCount)
            {
                Object nodeObj = nodeSnapshot.get(j);
                j = j + 1;
                PlanNode node = (PlanNode)nodeObj;
                // Each node's entry comes from the server's probe in the node list. A negative
                // latencyMs means no measurement and is stored as 0 with the flag false.
                activity.latencyResults.put(node.id, new TimedFlag(node.latencyMs >= 0, Math.max(0L, node.latencyMs), Math.max(0L, node.latencyMs)));
            }
            // Renders again so the latency entries show.
            activity.renderNodes();
        }
    }
}
