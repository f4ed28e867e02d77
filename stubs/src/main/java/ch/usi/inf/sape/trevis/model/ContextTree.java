/*
 * Stand-in for the Trevis tree-visualisation library, which no package registry serves. Written
 * from this project's callers, with only the members they use.
 */
package ch.usi.inf.sape.trevis.model;

/**
 * A named tree whose root the view draws.
 */
public interface ContextTree {

    ContextTreeNode<?> getRoot();

    String getName();
}
