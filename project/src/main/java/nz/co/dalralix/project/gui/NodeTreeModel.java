/*
 * Tree model rooted at a fixed node whose inclusive detail is reported as the total; navigation
 * below the root is left to the super class.
 */
package nz.co.dalralix.project.gui;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.Node;

public class NodeTreeModel extends AbstractExtendedTreeModel {

    private final Node<?> root;

    public NodeTreeModel(String name, Node<?> root, Detail.DetailType type) {
        super(name, type);
        this.root = root;
    }

    // Extended


    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Detail getTotalTime() {
        return root.getInclusive();
    }
}
