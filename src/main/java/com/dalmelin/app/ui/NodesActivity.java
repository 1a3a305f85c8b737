/*
 * Lists the plan's nodes as cards, each showing its status, latency and bandwidth. loadNodes
 * clears the old latency results and starts a background task whose NodeListConsumer is tagged
 * with the current generation. renderNodes rebuilds every card from the nodes list and the
 * latencyResults map. The activity registers itself as a tunnel listener only between onResume and
 * onPause, and it bumps loadGeneration on destroy.
 */
package com.dalmelin.app.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.util.ActionRunnable;
import app.util.NodeListConsumer;
import app.util.PlanNode;
import app.util.ActivityTask;
import app.util.StatusListener;
import app.util.TimedFlag;
import app.util.AuroraHelper;
import app.util.TunnelManager;

/** Node picker: lists each line with its status, latency and measured bandwidth. */
public final class NodesActivity extends BaseActivity implements StatusListener {
    public TextView descriptionView;
    public LinearLayout nodeListLayout;
    /**
     * Compared with each node's id in renderNodes to pick the highlighted card. It starts at 0, so
     * no node is marked until it is set.
     */
    public int selectedNodeId;
    /** Bumped on each load and on destroy so that results of older loads can be told apart. */
    public int loadGeneration;
    /** Latest latency probe results, keyed by node id. */
    public final ConcurrentHashMap<Integer, TimedFlag> latencyResults
            = new ConcurrentHashMap<>();
    /** Nodes from the latest load; read by renderNodes. */
    public final ArrayList<PlanNode> nodes = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout("选择线路");
        // If there is no session, the rest of setup is skipped and no load is started.
        if (!requireSession()) return;
        descriptionView = AuroraHelper.createTextView(this,
                "选择要连接的线路。延迟为服务端连通性探测，带宽为服务端记录的实测值。", 14);
        descriptionView.setTextColor(0xffa4b4cc);
        content.addView(descriptionView);
        addRoutingModeSetting();
        action("重新加载线路 / 重新测速", new ActionRunnable(this, (byte) 1));
        nodeListLayout = new LinearLayout(this);
        nodeListLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(nodeListLayout);
        // The first load starts only after nodeListLayout exists, so a render triggered by the
        // result has a container to fill.
        loadNodes();
    }

    @Override
    public void onPause() {
        // Guards against app or its tunnelManager being null before the listener is removed.
        if (app != null) {
            TunnelManager vpn = app.tunnelManager;
            if (vpn != null) {
                vpn.listeners.remove(this);
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (app != null) {
            TunnelManager vpn = app.tunnelManager;
            if (vpn != null) {
                // addIfAbsent keeps repeated resumes from registering this activity twice. The
                // matching removal happens in onPause.
                vpn.listeners.addIfAbsent(this);
                vpn.mainHandler.post(new ActivityTask(vpn, this, (byte) 5));
            }
        }
    }

    @Override
    public final void onState(String message, int state) {
    }

    @Override
    public final void onTraffic(long downloadBytes, long uploadBytes) {
    }

    @Override
    public final void reportError(String message) {
    }

    /**
     * Every call drops all cards and builds one card per node, in list order, so it can be called
     * again whenever nodes or latencyResults change. An empty list leaves the area blank.
     */
    public final void renderNodes() {
        if (nodeListLayout == null) return;
        nodeListLayout.removeAllViews();
        if (nodes.isEmpty()) {
            return;
        }
        for (PlanNode node : nodes) {
            final int nodeId = node.id;
            final long lastTest = node.bandwidthTestedAt;
            final String resultStatus = node.bandwidthNote;
            final String mbps = node.bandwidthMbps;
            final String description = node.description;
            // Only the node whose id equals selectedNodeId gets the highlight colors and the
            // "current" mark after its name.
            final boolean selected = nodeId == selectedNodeId;

            LinearLayout card = AuroraHelper.createCardLayout(this);
            card.setBackground(AuroraHelper.createGradientBackground(selected ? 0xff23524f : 0xff1c2d49,
                    selected ? 0xff173a48 : 0xff132136, 18, this));
            // A node that is not available starts out neither clickable nor focusable.
            card.setClickable(node.isAvailable());
            card.setFocusable(node.isAvailable());

            TextView nameView = AuroraHelper.createTextView(this,
                    node.name + (selected ? "   ✓ 当前使用" : ""), 19);
            nameView.setTypeface(null, Typeface.BOLD);
            card.addView(nameView);
            card.addView(createLabel("状态：" + (node.isAvailable() ? "可用" : "暂不可用")
                    + (node.isDefault ? " · 默认线路" : "")));
            // description, bandwidthMbps and bandwidthNote are dereferenced without null checks,
            // so every PlanNode must carry non-null strings for them.
            if (!description.isEmpty()) {
                card.addView(createLabel(description));
            }
            // There are three latency cases. With no entry yet, the node shows as still measuring.
            // With flag false, there is no server probe value. With flag true and both numbers
            // non-negative, first=42 and second=57 render as "42 ms（平均 57 ms）", and a negative
            // value in either one renders as "—".
            TimedFlag slot = latencyResults.get(nodeId);
            final String latencyLine;
            if (slot == null) {
                latencyLine = "延迟：测量中…";
            } else if (!slot.flag) {
                latencyLine = "延迟：— · 暂无服务端探测值";
            } else {
                String latency = (slot.first >= 0 && slot.second >= 0)
                        ? slot.first + " ms（平均 " + slot.second + " ms）" : "—";
                latencyLine = "延迟：" + latency;
            }
            card.addView(createLabel(latencyLine));
            // Nothing recorded → an explicit "—" rather than a bare trailing unit.
            card.addView(createLabel("实测最大带宽："
                    + (mbps.isEmpty() ? "—" : mbps + " Mbps")));
            if (!resultStatus.isEmpty()) card.addView(createLabel("测试说明：" + resultStatus));
            // A timestamp of 0 or less is treated as never tested, and the line is left out.
            if (lastTest > 0L) {
                card.addView(createLabel("测试时间：" + AuroraHelper.formatDateTime(lastTest)));
            }
            card.setOnClickListener(new NodeClickListener(this, node));
            nodeListLayout.addView(card);
        }
    }

    /**
     * Builds a 14-size label in the same muted color as the description text.
     */
    public final TextView createLabel(String text) {
        TextView view = AuroraHelper.createTextView(this, text, 14);
        view.setTextColor(0xffa4b4cc);
        return view;
    }

    /** Starts a node-list load in the background; each load gets a new generation number. */
    public final void loadNodes() {
        // A press while a load is still running is ignored, without bumping the generation or
        // clearing results.
        if (isTaskRunning()) return;
        // The pre-increment gives the first load generation 1. onDestroy also increments, so no
        // load started earlier shares a number with a later one.
        final int generation = ++loadGeneration;
        // Clearing the results first makes every card show the measuring text until new probes
        // arrive.
        latencyResults.clear();
        task(new ActivityTask(this, (byte) 1), new NodeListConsumer(this, generation));
    }

    @Override
    public void onDestroy() {
        loadGeneration++;  // invalidates callbacks of a load still in flight
        super.onDestroy();
    }
}
