package nz.co.dalralix.project.gui;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.DetailNode;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Node;

/**
 * A tree showing anyone who calls this method.
 */
public class MethodCallersTreeModel extends AbstractExtendedTreeModel {

    private final CallersNode root;

    /**
     * Builds an inverted tree. The method is the root, and each occurrence's chain of ancestors
     * becomes a path of callers below it.
     */
    public MethodCallersTreeModel(Method method, Detail.DetailType type) {
        super("Callers", type);
        root = new CallersNode(method, null);
        root.inclusive = method.getInclusive().copy();

        // Each occurrence adds its own inclusive time along its whole caller path, so a caller
        // reached by several occurrences sums them.
        for (DetailNode node : method) {
            addCaller(root, node.getParent(), node.getInclusive());
            root.subtreeComplete();
        }
    }

    /**
     * Walks upward until the tree root, which is never shown as a caller; an occurrence shown as
     * the root has no parent and no callers. Callers with the same method under one tree parent
     * share a single node.
     */
    private void addCaller(CallersNode treeParent, DetailNode node, Detail inclusive) {
        if (node == null || node.isRoot()) {
            return;
        }
        CallersNode treeNode = treeParent.getChild(node.getMethod());
        if (treeNode == null) {
            treeNode = new CallersNode(node.getMethod(), treeParent);
            treeNode.attach();
        }
        treeNode.inclusive.add(inclusive);
        addCaller(treeNode, node.getParent(), inclusive);
        treeNode.subtreeComplete();
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Detail getTotalTime() {
        return root.getInclusive();
    }

    private static class CallersNode extends Node<CallersNode> {

        public CallersNode(Method method, CallersNode parent) {
            super(method, parent);
        }

        private Detail inclusive = new Detail();

        @Override
        public Detail getInclusive() {
            return inclusive;
        }

        @Override
        public Detail getExclusive() {
            // Exclusive is always zero here. Only the inclusive time carried up from occurrences
            // is meaningful.
            return Detail.ALL_ZEROS;
        }

    }
}
