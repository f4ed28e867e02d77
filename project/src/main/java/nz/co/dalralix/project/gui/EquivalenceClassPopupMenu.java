/*
 * Extends the method popup menu of the class's method with an Inspect action. Inspect opens a
 * window with four tabs, each built for the given detail type: the class summary, its sub-trees, a
 * tree of the shared nodes, and a TrevisPanel view of those shared nodes.
 */
package nz.co.dalralix.project.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import nz.co.dalralix.project.cct.Detail.DetailType;
import nz.co.dalralix.project.cct.EquivalenceClass;
import nz.co.dalralix.project.trevis.NodeContextTree;
import nz.co.dalralix.project.trevis.TrevisPanel;

public class EquivalenceClassPopupMenu extends MethodPopupMenu {
	public EquivalenceClassPopupMenu(final ProJectFrame frame, final EquivalenceClass klass, final DetailType type) {
		super(frame, klass.getMethod(), type);
		this.add(new AbstractAction("Inspect") {
			public void actionPerformed(ActionEvent e) {
				TabbedFrame tabbed = new TabbedFrame(klass.toString());
				tabbed.openTab(ComponentFactory.createSummaryPanel(klass, type));
				tabbed.openTab(ComponentFactory.createTree(frame, new EquivalenceClassTreeModel(klass, type)));
				tabbed.openTab(ComponentFactory.createTree(frame, new NodeTreeModel("Shared", klass.getShared(), type)));
				tabbed.openTab(new TrevisPanel(new NodeContextTree("Visualise Shared", klass.getShared()), type));
				tabbed.setVisible(true);
			}
		});
	}
}
