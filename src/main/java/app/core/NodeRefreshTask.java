package app.core;

import com.dalmelin.app.ui.NodesActivity;

public final class NodeRefreshTask implements Runnable{
public final NodesActivity activity;
public final int requestId;
public final NodeInfo node;
public final NodeStatus result;

public NodeRefreshTask(NodesActivity a,int i,NodeInfo n,NodeStatus r){activity=a;requestId=i;node=n;result=r;}

@Override public void run(){
NodesActivity activity0=activity;
// A result is dropped if a newer refresh has started or the activity is closing.
if(requestId!=activity0.refreshCounter||activity0.isFinishing()||activity0.isDestroyed())return;
activity0.latencyResults.put(node.id,result);
activity0.renderNodes();
}
}
