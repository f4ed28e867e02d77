/*
 * Stand-in for the Trevis tree-visualisation library, which no package registry serves. Written
 * from this project's callers, with only the members they use.
 */
package ch.usi.inf.sape.trevis.swing;

/**
 * Choice of a radial layout; the stand-in keeps only the flag it was made with.
 */
public class RadialRenderer implements TreeViewRenderer {

    private final boolean flag;

    public RadialRenderer(boolean flag) {
        this.flag = flag;
    }
}
