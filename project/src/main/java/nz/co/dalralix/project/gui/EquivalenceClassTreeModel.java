/*
 * Tree model rooted at one equivalence class, whose children are the root nodes of its sub-trees.
 * Each override tests for the class first, so the class is handled here and every other node goes
 * to AbstractExtendedTreeModel. Totals for percentages come from the class's inclusive time.
 */
package nz.co.dalralix.project.gui;

import javax.swing.tree.TreePath;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.Detail.DetailType;
import nz.co.dalralix.project.cct.EquivalenceClass;
import nz.co.dalralix.project.cct.SubTreeNode;

public class EquivalenceClassTreeModel extends AbstractExtendedTreeModel {
	private final EquivalenceClass klass;

	public EquivalenceClassTreeModel(EquivalenceClass klass, DetailType type) {
		super("Sub-trees", type);
		this.klass = klass;
	}

	@Override
	public Object getRoot() {
		return klass;
	}
	
	@Override
	public Detail getTotalTime() {
		return klass.getInclusive();
	}

	@Override
	public Object getChild(Object parent, int index) {
		if(parent instanceof EquivalenceClass) {
			// The index follows getSubTrees order, which getIndexOfChild must mirror.
			return ((EquivalenceClass) parent).getSubTrees().get(index).getRootedAt();
		}
		return super.getChild(parent, index);
	}

	@Override
	public int getChildCount(Object parent) {
		if(parent instanceof EquivalenceClass) {
			return ((EquivalenceClass) parent).getSubTrees().size();
		}
		return super.getChildCount(parent);
	}

	@Override
	public boolean isLeaf(Object node) {
		// The class is never a leaf, even when it has no sub-trees.
		if(node instanceof EquivalenceClass) {
			return false;
		}
		return super.isLeaf(node);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// Returns -1 for null arguments, as the TreeModel contract expects.
		if(parent == null || child == null) {
			return -1;
		}
		if(parent instanceof EquivalenceClass) {
			int count = 0;
			for(SubTreeNode subTree : ((EquivalenceClass) parent).getSubTrees()) {
				// A linear scan using equals; if two sub-trees share a root node, the first one
				// wins.
				if(subTree.getRootedAt().equals(child)) {
					return count;
				}
				count++;
			}
			return -1;
		}
		return super.getIndexOfChild(parent, child);
	}

	@Override
	public String convertValueToText(Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		if(value instanceof EquivalenceClass) {
			// Labels the class with its toString rather than the superclass's node text.
			return value.toString();
		}
		return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
	}

	@Override
	public boolean shouldAutoExpand(TreePath path) {
		// A path that ends at the class is never auto-expanded.
		if(path.getLastPathComponent() instanceof EquivalenceClass) {
			return false;
		}
		return super.shouldAutoExpand(path);
	}
}
