/*
 * Boolean Trevis attribute that marks nodes as common, offered as a highlight choice.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.BooleanAttribute;

import nz.co.dalralix.project.cct.AggregateNode;

public class CommonAttribute extends BooleanAttribute {

    @Override
    public String getName() {
        return "Common";
    }

    @Override
    public String getDescription() {
        return "Just returns the toString from the nodes method";
    }

    @Override
    public boolean evaluate(ContextTreeNode<?> node) {
        // Nodes that are not AggregateNode count as common and give true; aggregate nodes report
        // their own isCommon flag.
        return !(node instanceof AggregateNode) || ((AggregateNode) node).isCommon();
    }
}
