/*
 * Adapts a Node root and a display name to Trevis's ContextTree, which TrevisPanel reads for its
 * panel name and tree view.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTree;
import ch.usi.inf.sape.trevis.model.ContextTreeNode;

import nz.co.dalralix.project.cct.Node;

public class NodeContextTree implements ContextTree {

    private final String name;
    private final Node<?> root;

    public NodeContextTree(String name, Node<?> root) {
        this.name = name;
        this.root = root;
    }

    @Override
    public ContextTreeNode<?> getRoot() {
        return root;
    }

    @Override
    public String getName() {
        return name;
    }
}
