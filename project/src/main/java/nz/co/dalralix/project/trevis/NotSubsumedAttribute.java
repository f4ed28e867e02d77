/*
 * Boolean attribute that is true for a node whose own method the given method filter rejects; it
 * looks only at the node, not its ancestors.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.BooleanAttribute;

import nz.co.dalralix.project.cct.Filter;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Node;

public class NotSubsumedAttribute extends BooleanAttribute {

    private final Filter<Method> subsumed;

    public NotSubsumedAttribute(Filter<Method> subsumed) {
        this.subsumed = subsumed;
    }

    @Override
    public String getName() {
        return "Not Subsumed";
    }

    @Override
    public String getDescription() {
        return "True iff this method has more than one parent in the dynamic call graph";
    }

    @Override
    public boolean evaluate(ContextTreeNode<?> node) {
        Method method = ((Node<?>) node).getMethod();
        // This is the same rule as SubsumedAttribute: a method the filter rejects gives true, and
        // one it accepts gives false.
        return !subsumed.accept(method);
    }
}
