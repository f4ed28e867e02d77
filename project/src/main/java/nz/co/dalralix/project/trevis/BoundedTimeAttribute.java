/*
 * Trevis long attribute that reads a node's bounded time for one detail type, with the depth bound
 * fixed at construction.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.LongAttribute;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.DetailNode;

public final class BoundedTimeAttribute extends LongAttribute {

    private final Detail.DetailType type;
    private final int bound;

    public BoundedTimeAttribute(Detail.DetailType type, int bound) {
        this.type = type;
        this.bound = bound;
    }

    @Override
    public String getName() {
        // With a bound of 3 the name reads "3-bounded time".
        return bound + "-bounded time";
    }

    @Override
    public String getDescription() {
        return "Inclusive time of sub-tree limited to depth of " + bound + " at this node";
    }

    @Override
    public long evaluate(ContextTreeNode<?> node) {
        // Only DetailNode trees work here; any other node type fails the cast with a
        // ClassCastException.
        return ((DetailNode) node).getBoundedTime(bound).get(type);
    }
}
