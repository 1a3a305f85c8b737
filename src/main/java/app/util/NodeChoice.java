/*
 * Records a NodeSelection, its node read once when built, and the ticket that ServiceTask compares
 * with the TunnelManager generation.
 */
package app.util;

public final class NodeChoice {
    public final NodeSelection group;
    public final PlanNode node;
    public final long ticket;

    public NodeChoice(NodeSelection group, long ticket) {
        this.group = group;
        node = group.node;
        this.ticket = ticket;
    }
}
