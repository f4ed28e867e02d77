/*
 * Tree model that hides nodes whose method the filter rejects and lifts their accepted descendants
 * up to the nearest shown ancestor. The root itself is shown without filtering. Each child query
 * rebuilds the filtered child list from scratch, so nothing is cached and changes to the
 * underlying nodes show on the next query.
 */
package nz.co.dalralix.project.gui;

import java.util.ArrayList;
import java.util.List;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.Filter;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Node;

/**
 * Provides a tree view of relevant nodes. This skips non-relevant nodes.
 *
 * @see NodeTreeModel
 */
public class FilteredNodeTreeModel extends NodeTreeModel {

    private final Filter<Method> filter;

    public FilteredNodeTreeModel(String name, Node<?> root, Detail.DetailType type, Filter<Method> filter) {
        super(name, root, type);
        this.filter = filter;
    }

    // Tree

    @Override
    public Object getChild(Object parent, int index) {
        return getFilteredChildren((Node<?>) parent).get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return getFilteredChildren((Node<?>) parent).size();
    }

    @Override
    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return getFilteredChildren((Node<?>) parent).indexOf(child);
    }

    private List<Node<?>> getFilteredChildren(Node<?> parent) {
        List<Node<?>> children = new ArrayList<>();
        getFilteredChildren(children, parent);
        return children;
    }

    /**
     * Works depth-first in child order, and a rejected child is replaced by its accepted
     * descendants. For children B (rejected, with accepted children C and D) and E (accepted), the
     * list is C, D, E.
     */
    private void getFilteredChildren(List<Node<?>> list, Node<?> parent) {
        for (Node<?> child : parent.children()) {
            if (filter.accept(child.getMethod())) {
                list.add(child);
            } else {
                getFilteredChildren(list, child);
            }
        }
    }
}
