/*
 * Popup menu whose one item opens a new window of tabs that analyse a single method under the
 * given detail type; subclasses add their items after it.
 */
package nz.co.dalralix.project.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

import nz.co.dalralix.project.cct.AggregateNode;
import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.analyze.AggregateSubTree;
import nz.co.dalralix.project.trevis.NodeContextTree;
import nz.co.dalralix.project.trevis.TrevisPanel;

/**
 * A popup menu for methods. Extended by other popups.
 */
public class MethodPopupMenu extends JPopupMenu {

    public MethodPopupMenu(ProJectFrame frame, final Method method, final Detail.DetailType type) {
        add(new AbstractAction("Inspect Method") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click builds a fresh window, with tabs opened in order: summary, callers,
                // sub-trees, aggregated tree and its visualisation.
                TabbedFrame tabbedFrame = new TabbedFrame(method.toString());
                tabbedFrame.openTab(ComponentFactory.createSummaryPanel(method, type));
                tabbedFrame.openTab(ComponentFactory.createTree(frame, new MethodCallersTreeModel(method, type)));
                tabbedFrame.openTab(ComponentFactory.createTree(frame, new MethodTreeModel(method, type)));
                // Aggregated once and shared by the next two tabs, so the tree view and the
                // visualisation show the same aggregate.
                AggregateNode aggTree = AggregateSubTree.aggregateSubTrees(method);
                tabbedFrame.openTab(ComponentFactory.createTree(frame, new NodeTreeModel("Aggregated", aggTree, type)));
                TrevisPanel trevisPanel = new TrevisPanel(new NodeContextTree("Visualise Aggregated", aggTree), type);
                tabbedFrame.openTab(trevisPanel);
                tabbedFrame.setVisible(true);
            }
        });
    }


}
