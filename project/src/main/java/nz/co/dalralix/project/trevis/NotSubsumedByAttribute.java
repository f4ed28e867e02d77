/*
 * Boolean attribute that is true when some node on the path from a node up to, but not including,
 * a stop node has a method the filter rejects.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.BooleanAttribute;

import nz.co.dalralix.project.cct.Filter;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Node;

public class NotSubsumedByAttribute extends BooleanAttribute {

    private final Node<?> root;
    private final Filter<Method> subsumed;

    public NotSubsumedByAttribute(Node<?> root, Filter<Method> subsumed) {
        this.root = root;
        this.subsumed = subsumed;
    }

    @Override
    public String getName() {
        return "Not Subsumed";
    }

    @Override
    public String getDescription() {
        return "True iff this node is not subsumed by the root of the current tree";
    }

    @Override
    public boolean evaluate(ContextTreeNode<?> node) {
        return notSubsumedBy((Node<?>) node);
    }

    private boolean notSubsumedBy(Node<?> node) {
        // The tree root, or the given root when it is not null, ends the walk with false without
        // testing its method.
        if (node.isRoot() || (root != null && root.equals(node))) {
            return false;
        }
        Method method = node.getMethod();
        // For root, A, B with B accepted and A rejected, B recurses to A, which returns true.
        return !subsumed.accept(method)  || notSubsumedBy(node.getParent());
    }
}
