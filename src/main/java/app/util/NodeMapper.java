/*
 * Maps an object to a string according to the type byte. Type 0 returns a PlanNode's name, and any
 * other type returns an EndpointParser's value().
 */
package app.util;

import java.util.function.Function;

public final class NodeMapper implements Function {
    public final byte type;

    public NodeMapper(byte b) {
        this.type = b;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.type) {
            case 0:
                PlanNode node = (PlanNode)obj;
                return node.name;
            default:
                EndpointParser endpoint = (EndpointParser)obj;
                return endpoint.value();
        }
    }
}
