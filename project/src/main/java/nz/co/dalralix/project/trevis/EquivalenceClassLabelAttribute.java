/*
 * String attribute that labels a DetailNode with the text of its effective sub-tree's equivalence
 * class, offered as a hue choice.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.StringAttribute;

import nz.co.dalralix.project.cct.DetailNode;
import nz.co.dalralix.project.cct.SubTreeNode;

public class EquivalenceClassLabelAttribute extends StringAttribute {

    public String getName() {
        return "Equivalence Class";
    }

    @Override
    public String getDescription() {
        return "Just returns the toString from the nodes method";
    }

    @Override
    public String evaluate(ContextTreeNode<?> n) {
        // Non-detail nodes and detail nodes with no effective sub-tree both get the empty string,
        // so they all share one label value.
        if(n instanceof DetailNode) {
            final SubTreeNode subTree = ((DetailNode) n).getEffectiveSubTree();
            return subTree == null ? "" : subTree.getEquivalenceClass().toString();
        }
        return "";
    }
}
