package app.core;

import com.dalmelin.app.ui.NodesActivity;

import java.util.ArrayList;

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
        NodesResult loaded = (NodesResult)loadedObj;
        int i = NodesActivity.defaultIndex;
        NodesActivity activity = this.activity;
        ArrayList nodes = activity.nodes;
        int refreshCounter = activity.refreshCounter;
        int requestId = this.requestId;
        // Ignore results from an outdated refresh.
        if (requestId == refreshCounter && !activity.isFinishing())
        {
            // The list is refilled in place, so the activity's reference to it stays valid.
            nodes.clear();
            nodes.addAll(loaded.nodes);
            activity.selectedId = loaded.selectedId;
            activity.renderNodes();
            if (nodes.isEmpty())
            {
                activity.hintView.setText("暂无可用线路，请稍后重试。");
            }
            // The loop runs over a copy, so changes to nodes while probes are queued do not affect
            // it.
            ArrayList nodeSnapshot = new ArrayList(nodes);
            int nodeCount = nodeSnapshot.size();
            int j = 0;
            while (j < nodeCount)
            {
                Object nodeObj = nodeSnapshot.get(j);
                j = j + 1;
                NodeInfo node = (NodeInfo)nodeObj;
                // Each node is reset to a blank status before its probe is queued, and the probe
                // is given this requestId.
                activity.latencyResults.put(node.id, new NodeStatus(false, false, 0L, 0L));
                activity.executor.execute(new NodeProbe(activity, node, requestId));
            }
            // Renders again so the reset statuses show.
            activity.renderNodes();
        }
    }
}
