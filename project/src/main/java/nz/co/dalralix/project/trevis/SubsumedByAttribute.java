/*
 * Boolean attribute that is true when every node from a node up to, but not including, a stop node
 * has a method the filter accepts.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.BooleanAttribute;

import nz.co.dalralix.project.cct.Filter;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Node;

public class SubsumedByAttribute extends BooleanAttribute {

    private final Node<?> root;
    private final Filter<Method> subsumed;

    public SubsumedByAttribute(Node<?> root, Filter<Method> subsumed) {
        this.root = root;
        this.subsumed = subsumed;
    }

    @Override
    public String getName() {
        return "Subsumed By";
    }

    @Override
    public String getDescription() {
        return "True iff this node is subsumed by the root of the current tree";
    }

    @Override
    public boolean evaluate(ContextTreeNode<?> node) {
        return subsumedBy((Node<?>) node);
    }

    private boolean subsumedBy(Node<?> node) {
        // Reaching the tree root, or the given root if it is not null, ends the walk with true, so
        // a root node itself always evaluates true.
        if (node.isRoot() || (root != null && root.equals(node))) {
            return true;
        }
        Method method = node.getMethod();
        // The && stops at the first rejected method: for root, A, B with B accepted and A
        // rejected, B gives false.
        return subsumed.accept(method) && subsumedBy(node.getParent());
    }
}
