/*
 * String attribute that labels each node with the text of getSubsumingMethod for the given filter;
 * TrevisPanel uses it as the default hue and as the label.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.StringAttribute;

import nz.co.dalralix.project.cct.Filter;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Node;

public class SubsumedLabelAttribute extends StringAttribute {

    private final Filter<Method> subsumed;

    public SubsumedLabelAttribute(Filter<Method> subsumed) {
        this.subsumed = subsumed;
    }

    @Override
    public String getName() {
        return "Subsumed Method Label";
    }

    @Override
    public String getDescription() {
        return "Just returns the toString from the nodes method";
    }

    @Override
    public String evaluate(ContextTreeNode<?> node) {
        // A null result becomes the text "null", so all such nodes share that label.
        return String.valueOf(((Node<?>) node).getSubsumingMethod(subsumed));
    }
}
