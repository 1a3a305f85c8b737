/*
 * Result of TunnelManager.selectNode: the node to use (possibly null) and whether it was picked
 * automatically instead of being the saved node, in which case the user must confirm it first.
 */
package app.util;

public final class NodeSelection {
    public final PlanNode node;
    public final boolean automatic;

    public NodeSelection(PlanNode node, boolean automatic) {
        this.node = node;
        this.automatic = automatic;
    }
}
