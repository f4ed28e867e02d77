/*
 * Boolean attribute, shown as "Subsuming", that is true for a node whose method the given filter
 * rejects.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.BooleanAttribute;

import nz.co.dalralix.project.cct.Filter;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Node;

public class SubsumedAttribute extends BooleanAttribute {

    private final Filter<Method> subsumed;

    public SubsumedAttribute(Filter<Method> subsumed) {
        this.subsumed = subsumed;
    }

    @Override
    public String getName() {
        return "Subsuming";
    }

    @Override
    public String getDescription() {
        return "True iff this method is subsuming";
    }

    @Override
    public boolean evaluate(ContextTreeNode<?> node) {
        Method method = ((Node<?>) node).getMethod();
        // Only the node's own method is tested; a filter that accepts it gives false.
        return !subsumed.accept(method);
    }
}
