/*
 * TreeModel with a tab name, a total time, per-node label text (null falls back to JTree's default
 * text in ComponentFactory.createTree) and an auto-expand test.
 */
package nz.co.dalralix.project.gui;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import nz.co.dalralix.project.cct.Detail;

public interface ExtendedTreeModel extends TreeModel {
	public String getName();
	public Detail getTotalTime();
	public String convertValueToText(Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus);
	public boolean shouldAutoExpand(TreePath path);
}
