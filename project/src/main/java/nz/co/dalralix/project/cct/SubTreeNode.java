/*
 * A subtree of the context tree that starts at one DetailNode and belongs to an equivalence class;
 * nodes point to the subtree they start through getSubTree. A subtree runs down from its root
 * until it reaches nodes that start another subtree. Parent and child subtrees are found by
 * walking the node tree, and the exclusive detail is the root's inclusive detail minus the
 * inclusive detail of each child subtree.
 */
package nz.co.dalralix.project.cct;

import java.util.ArrayList;
import java.util.List;

public class SubTreeNode {

    private final EquivalenceClass klass;
    private final DetailNode rootedAt;

    public SubTreeNode(EquivalenceClass klass, DetailNode rootedAt) {
        this.klass = klass;
        this.rootedAt = rootedAt;
    }

    public EquivalenceClass getEquivalenceClass() {
        return klass;
    }

    public DetailNode getRootedAt() {
        return rootedAt;
    }

    public int getHeight() {
        return height(rootedAt);
    }

    /**
     * A node that starts another subtree counts as one level below its parent but is not
     * descended. Example: a root whose only child starts another subtree has height 1.
     */
    private int height(DetailNode root) {
        if (root.getSubTree() != null && root.getSubTree() != this) {
            return 0;
        } else {
            int h = 0;
            for (DetailNode child : root.children()) {
                h = Math.max(h, height(child) + 1);
            }
            return h;
        }
    }

    /**
     * Copies first so that subtracting does not change the root node's own inclusive detail.
     * Example: inclusive 100 with child subtrees of 30 and 20 leaves 50.
     */
    public Detail getExclusive() {
        Detail d = rootedAt.getInclusive().copy();
        for (SubTreeNode c : getChildren()) {
            d.minus(c.getRootedAt().getInclusive());
        }
        return d;
    }

    public Detail getInclusive() {
        return rootedAt.getInclusive();
    }

    /**
     * Nearest real ancestor that starts a subtree; null when none does.
     */
    public SubTreeNode getParent(){
        for(DetailNode p = rootedAt.getParent(); p != null; p = p.getParent())
            if(p.getSubTree() != null)
                return p.getSubTree();
        return null;
    }
    
    public List<SubTreeNode> getChildren() {
        List<SubTreeNode> results = new ArrayList<SubTreeNode>();
        for (DetailNode node : rootedAt.children()) {
            collectChildren(results, node);
        }
        return results;
    }
    
    /**
     * Stops at the first node in each branch that starts a subtree, so only the nearest nested
     * subtrees are returned, in child order.
     */
    private void collectChildren(List<SubTreeNode> results, DetailNode node){
        if(node.getSubTree() != null)
            results.add(node.getSubTree());
        else
            for(DetailNode c: node.children())
                collectChildren(results, c);
    }
}
