/*
 * Returns a PlanNode's sort field as a long key, for APIs that take a ToLongFunction.
 */
package app.util;

import java.util.function.ToLongFunction;

public final class NodeBytesFunction implements ToLongFunction {
    @Override
    public final long applyAsLong(Object obj) {
        PlanNode node = (PlanNode)obj;
        return node.sort;
    }
}
