/*
 * Stores one node's latency result on the nodes screen, then redraws the list.
 */
package app.core;

import com.dalmelin.app.ui.NodesActivity;

import app.util.PlanNode;
import app.util.TimedFlag;

public final class NodeRefreshTask implements Runnable{
public final NodesActivity activity;
public final int requestId;
public final PlanNode node;
public final TimedFlag result;

public NodeRefreshTask(NodesActivity a,int i,PlanNode n,TimedFlag r){activity=a;requestId=i;node=n;result=r;}

@Override public void run(){
// Drops the result when a newer load has started or the activity is closing, so stale results
// never reach the list.
if(requestId!=activity.loadGeneration||activity.isFinishing()||activity.isDestroyed())return;
activity.latencyResults.put(node.id,result);
activity.renderNodes();
}
}
