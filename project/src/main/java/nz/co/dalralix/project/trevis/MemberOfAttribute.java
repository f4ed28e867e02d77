/*
 * Boolean attribute that is true for nodes the wrapped node filter accepts; TrevisPanel passes a
 * filter that looks for one method in a node and its ancestors.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.BooleanAttribute;

import nz.co.dalralix.project.cct.Filter;
import nz.co.dalralix.project.cct.Node;

public class MemberOfAttribute extends BooleanAttribute {
    private final Filter<Node<?>> filter;

    public MemberOfAttribute(Filter<Node<?>> filter) {
        this.filter = filter;
    }

    @Override
    public String getName() {
        return "In crowd";
    }

    @Override
    public String getDescription() {
        return "Just returns the toString from the nodes method";
    }

    @Override
    public boolean evaluate(ContextTreeNode<?> node) {
        // The filter receives the whole node, not just its method.
        return filter.accept((Node<?>) node);
    }
}
