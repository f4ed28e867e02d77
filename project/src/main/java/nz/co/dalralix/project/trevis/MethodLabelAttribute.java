/*
 * String attribute that labels a node with its method's text form.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.StringAttribute;

import nz.co.dalralix.project.cct.Node;

public class MethodLabelAttribute extends StringAttribute {

    @Override
    public String getName() {
        return "Method Label";
    }

    @Override
    public String getDescription() {
        return "Just returns the toString from the nodes method";
    }

    @Override
    public String evaluate(ContextTreeNode<?> node) {
        // String.valueOf turns a null method into the text "null" instead of throwing.
        return String.valueOf(((Node<?>) node).getMethod());
    }
}
