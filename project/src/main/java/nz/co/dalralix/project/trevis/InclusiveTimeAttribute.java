/*
 * Long attribute giving a node's inclusive time for one fixed detail type; TrevisPanel uses it as
 * the size attribute and in the tooltip.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.LongAttribute;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.Node;

public final class InclusiveTimeAttribute extends LongAttribute {

    private final Detail.DetailType type;

    public InclusiveTimeAttribute(Detail.DetailType type) {
        this.type = type;
    }

    @Override
    public String getName() {
        return "Time";
    }

    @Override
    public String getDescription() {
        return "Inclusive time of sub-tree at this node";
    }

    @Override
    public long evaluate(ContextTreeNode<?> node) {
        // Any Node subtype is accepted, and the value is looked up by the stored type.
        return ((Node<?>) node).getInclusive().get(type);
    }
}
