/*
 * Boolean attribute, shown as "Subsumed", that is true for a node whose own method the given
 * filter accepts; it is the exact negation of SubsumedAttribute with the same filter.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.BooleanAttribute;

import nz.co.dalralix.project.cct.Filter;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Node;

public class SubsumingAttribute extends BooleanAttribute {

    private final Filter<Method> subsumed;

    public SubsumingAttribute(Filter<Method> subsumed) {
        this.subsumed = subsumed;
    }

    @Override
    public String getName() {
        return "Subsumed";
    }

    @Override
    public String getDescription() {
        return "True iff this method is subsumed";
    }

    @Override
    public boolean evaluate(ContextTreeNode<?> node) {
        Method method = ((Node<?>) node).getMethod();
        // No ancestors are checked here, unlike SubsumedByAttribute.
        return subsumed.accept(method);
    }
}
