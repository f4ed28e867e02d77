/*
 * Stand-in for the Trevis tree-visualisation library, which no package registry serves. Written
 * from this project's callers, with only the members they use.
 */
package ch.usi.inf.sape.trevis.model;

/**
 * A node of a calling-context tree; iterating it gives its children in order.
 */
public interface ContextTreeNode<T extends ContextTreeNode<T>> extends Iterable<T> {

    T getParent();

    T getChild(int index);

    T getChild(Object label);

    int indexOfChild(T child);
}
