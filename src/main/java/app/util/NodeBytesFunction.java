package app.util;

import com.dalmelin.app.ui.NodesActivity;

import java.util.function.ToLongFunction;

public final class NodeBytesFunction implements ToLongFunction {
    @Override
    public final long applyAsLong(Object obj) {
        PlanNode node = (PlanNode)obj;
        int defaultValue = NodesActivity.DEFAULT_VALUE;
        // The value returned is node.sort, used as the ordering key.
        return node.sort;
    }
}
