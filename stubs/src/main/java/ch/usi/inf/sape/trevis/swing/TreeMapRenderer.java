/*
 * Stand-in for the Trevis tree-visualisation library, which no package registry serves. Written
 * from this project's callers, with only the members they use.
 */
package ch.usi.inf.sape.trevis.swing;

/**
 * Choice of a tree-map layout.
 */
public class TreeMapRenderer implements TreeViewRenderer {
}
