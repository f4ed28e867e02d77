/*
 * Stand-in for the Trevis tree-visualisation library, which no package registry serves. Written
 * from this project's callers, with only the members they use.
 */
package ch.usi.inf.sape.trevis.model.attribute;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;

/**
 * The decimal text of a long attribute's value.
 */
public class ToString extends StringAttribute {

    private final LongAttribute attribute;

    public ToString(LongAttribute attribute) {
        this.attribute = attribute;
    }

    @Override
    public String getName() {
        return attribute.getName();
    }

    @Override
    public String getDescription() {
        return attribute.getDescription();
    }

    @Override
    public String evaluate(ContextTreeNode<?> node) {
        return Long.toString(attribute.evaluate(node));
    }
}
