/*
 * Stand-in for the Trevis tree-visualisation library, which no package registry serves. Written
 * from this project's callers, with only the members they use.
 */
package ch.usi.inf.sape.trevis.swing;

/**
 * A way of drawing a tree. This stand-in's TreeView draws one plain layout whichever renderer is
 * chosen, so renderers only name the choices.
 */
public interface TreeViewRenderer {
}
