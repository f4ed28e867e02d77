/*
 * Stand-in for the Trevis tree-visualisation library, which no package registry serves. Written
 * from this project's callers, with only the members they use.
 */
package ch.usi.inf.sape.trevis.model.attribute;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;

/**
 * The values of its parts for a node, joined in order.
 */
public class StringConcat extends StringAttribute {

    private final StringAttribute[] parts;

    public StringConcat(StringAttribute[] parts) {
        this.parts = parts;
    }

    @Override
    public String getName() {
        StringBuilder name = new StringBuilder();
        for (StringAttribute part : parts) {
            name.append(part.getName());
        }
        return name.toString();
    }

    @Override
    public String getDescription() {
        return "Concatenation of " + parts.length + " attributes";
    }

    @Override
    public String evaluate(ContextTreeNode<?> node) {
        StringBuilder value = new StringBuilder();
        for (StringAttribute part : parts) {
            value.append(part.evaluate(node));
        }
        return value.toString();
    }
}
