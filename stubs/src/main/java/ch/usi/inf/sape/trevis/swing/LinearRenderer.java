/*
 * Stand-in for the Trevis tree-visualisation library, which no package registry serves. Written
 * from this project's callers, with only the members they use.
 */
package ch.usi.inf.sape.trevis.swing;

/**
 * Choice of a linear layout.
 */
public class LinearRenderer implements TreeViewRenderer {
}
