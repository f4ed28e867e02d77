/*
 * Stand-in for the Trevis tree-visualisation library, which no package registry serves. Written
 * from this project's callers, with only the members they use.
 */
package ch.usi.inf.sape.trevis.model.attribute;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;

/**
 * A named value worked out for each node of a tree.
 */
public abstract class BooleanAttribute {

    public abstract String getName();

    public abstract String getDescription();

    public abstract boolean evaluate(ContextTreeNode<?> node);
}
