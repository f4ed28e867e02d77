/*
 * Tree model whose root is a method and whose first level is that method's occurrence nodes,
 * indexed by their position in the method. Below that level the super class navigates the nodes.
 * The method's own inclusive detail is reported as the total.
 */
package nz.co.dalralix.project.gui;

import javax.swing.tree.TreePath;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.DetailNode;
import nz.co.dalralix.project.cct.Method;

/**
 * A tree model showing the sub-trees below each occurrence of a method.
 */
public class MethodTreeModel extends AbstractExtendedTreeModel {


    private final Method method;

    public MethodTreeModel(Method method, Detail.DetailType type) {
        super("Sub-trees", type);
        this.method = method;
    }

    @Override
    public Object getRoot() {
        return method;
    }

    @Override
    public Detail getTotalTime() {
        return method.getInclusive();
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Only the root is a Method, so this branch serves the first level; deeper parents are
        // occurrence nodes.
        if (parent instanceof Method) {
            return ((Method)parent).getNode(index);
        }
        return super.getChild(parent, index);
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent instanceof Method) {
            return ((Method)parent).getNodeCount();
        }
        return super.getChildCount(parent);
    }

    @Override
    public boolean isLeaf(Object node) {
        if (node instanceof Method) {
            // The method counts as a branch even when it has no occurrences.
            return false;
        }
        return super.isLeaf(node);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == null || child == null) {
            return -1;
        }
        // Linear scan by identity, not equals, over the method's occurrences or the node's
        // children; it gives -1 for nulls or a child that is not found. It relies on this
        // iteration order agreeing with getNode and with the super class's child order.
        int index = 0;
        Iterable<DetailNode> children;
        if (parent instanceof Method) {
            children = (Method) parent;
        } else {
            children = ((DetailNode) parent).children();
        }
        for (DetailNode detailNode : children) {
            if (detailNode == child) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof Method) {
            return value.toString();
        }
        return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
    }

    @Override
    public boolean shouldAutoExpand(TreePath path) {
        // Let the super class decide for the rest, but never auto-expand the method itself
        if (path.getLastPathComponent() instanceof Method) {
            return false;
        }
        return super.shouldAutoExpand(path);
    }
}
