/*
 * Extends the method popup with items that act on one node: rerooting the owning frame's main
 * tree, restoring it, and visualising the node's subtree in a new window.
 */
package nz.co.dalralix.project.gui;

import ch.usi.inf.sape.trevis.model.ContextTree;
import ch.usi.inf.sape.trevis.model.ContextTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.DetailNode;
import nz.co.dalralix.project.cct.Node;
import nz.co.dalralix.project.trevis.TrevisPanel;

/**
 * A method popup with additional Node specific items.
 */
public class NodePopupMenu extends MethodPopupMenu {

    public NodePopupMenu(final ProJectFrame frame, final Node<?> node, final Detail.DetailType type) {
        // The inherited Inspect Method item comes first and acts on the node's method.
        super(frame, node.getMethod(), type);

        add(new AbstractAction("Set As Root") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The cast requires a DetailNode; choosing this item on any other Node type throws
                // ClassCastException.
                frame.getTree().setAsRoot((DetailNode)node);
            }
        });

        add(new AbstractAction("Show All") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Null is the argument this item passes to go back to the whole tree.
                frame.getTree().setAsRoot(null);
            }
        });

        add(new AbstractAction("Visualise") {
            @Override
            public void actionPerformed(ActionEvent e) {
                TabbedFrame tabbedFrame = new TabbedFrame("Single node of " + node.getMethod());
                // Anonymous ContextTree whose root is this node, so the panel draws only the
                // subtree below it.
                tabbedFrame.openTab(new TrevisPanel(new ContextTree() {
                    @Override
                    public ContextTreeNode<?> getRoot() {
                        return node;
                    }

                    @Override
                    public String getName() {
                        return "TreVis";
                    }
                }, type));
                tabbedFrame.setVisible(true);
            }
        });
    }
}
