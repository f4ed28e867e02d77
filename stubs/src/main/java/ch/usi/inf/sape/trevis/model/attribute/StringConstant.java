/*
 * Stand-in for the Trevis tree-visualisation library, which no package registry serves. Written
 * from this project's callers, with only the members they use.
 */
package ch.usi.inf.sape.trevis.model.attribute;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;

/**
 * The same string for every node.
 */
public class StringConstant extends StringAttribute {

    private final String value;

    public StringConstant(String value) {
        this.value = value;
    }

    @Override
    public String getName() {
        return value;
    }

    @Override
    public String getDescription() {
        return "The constant \"" + value + "\"";
    }

    @Override
    public String evaluate(ContextTreeNode<?> node) {
        return value;
    }
}
