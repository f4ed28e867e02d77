/*
 * Long attribute giving a node's exclusive time for the detail type chosen at construction;
 * TrevisPanel uses it for saturation, highrise height and the tooltip.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.LongAttribute;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.Node;

public final class ExclusiveTimeAttribute extends LongAttribute {

    private final Detail.DetailType type;

    public ExclusiveTimeAttribute(Detail.DetailType type) {
        this.type = type;
    }

    @Override
    public String getName() {
        return "Inherent";
    }

    @Override
    public String getDescription() {
        return "Exclusive time of sub-tree at this node";
    }

    @Override
    public long evaluate(ContextTreeNode<?> node) {
        // Works on any Node, not only DetailNode; other ContextTreeNode types fail the cast.
        return ((Node<?>) node).getExclusive().get(type);
    }
}
