/*
 * Serves as the base for Swing tree models over profiler Node trees. Child lookups go through
 * getChildren, which orders each parent's children by descending inclusive value of the chosen
 * detail type. The class keeps its own listener list and renders each node as inclusive and
 * exclusive values with percentages of the root's total. Subclasses supply getRoot and call
 * fireTreeStructureChanged when a subtree is rebuilt.
 */
package nz.co.dalralix.project.gui;

import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.DetailNode;
import nz.co.dalralix.project.cct.EquivalenceClass;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Node;
import nz.co.dalralix.project.cct.analyze.Filters;

public abstract class AbstractExtendedTreeModel implements ExtendedTreeModel{

	private final List<TreeModelListener> listeners = new LinkedList<>();
	private final String name;
	private final Detail.DetailType type;
	private IdentityHashMap<Node<?>, Node<?>[]> children = new IdentityHashMap<>(); 

	public AbstractExtendedTreeModel(String name, Detail.DetailType type){
		this.name = name;
		this.type = type;
	}

	@Override
	public String getName() {
		return name;
	}
	
	private Object[] getChildren(Node<?> parent){
		Node<?>[] childArray = children.get(parent);
		if(childArray == null){
			// The array is sized from getChildCount, so children() must yield exactly that many
			// nodes: more overflows the array, and fewer leaves null slots that the comparator
			// would dereference.
			childArray = new Node<?>[parent.getChildCount()];
			int index = 0;
			for(Node<?> child : parent.children())
				childArray[index++] = child;
			
			// Largest inclusive value first.
			Comparator<Node<?>> comparator = new Comparator<Node<?>>(){
				@Override
				public int compare(Node<?> o1, Node<?> o2) {
					// Swapping the arguments gives descending order, so children with inclusive
					// values 30 and 70 come out as 70 and then 30. Ties keep their children()
					// order because Arrays.sort on objects is stable.
					return Long.compare(o2.getInclusive().get(type), o1.getInclusive().get(type));
				}
			};
			Arrays.sort(childArray, comparator);
		}
		
		return childArray;
	}
	
	@Override
	public Object getChild(Object parent, int index) {
		// The index is a position in the sorted order, not in children() order.
		return getChildren((Node<?>)parent)[index];
	}

	@Override
	public int getChildCount(Object parent) {
		return ((Node<?>)parent).getChildCount();
	}

	@Override
	public boolean isLeaf(Object node) {
		return ((Node<?>) node).isLeaf();
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// Children are matched by identity, and -1 signals a child that is absent or null.
		if(parent == null || child == null)
			return -1;
		int index = 0;
		
		for(Object o : getChildren((Node<?>)parent)){
			if(o == child)
				return index;
			index++;
		}
		
		return -1;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}
	
	
	protected void fireTreeStructureChanged(TreePath path){
		TreeModelEvent tme = new TreeModelEvent(this, path);
		for(TreeModelListener listener : listeners)
			listener.treeStructureChanged(tme);
	}

	@Override
	public String convertValueToText(Object value, boolean selected,
	        boolean expanded, boolean leaf, int row, boolean hasFocus) {
	    String stringValue = null;
	    // Values that are not Nodes render as null text.
	    if(value instanceof Node<?>){
			Node<?> tn = (Node<?>)value;
	    	long rootTotal;
	    	Object root = getRoot();
	    	// Percentages divide by the root's total, so an inclusive value of 250 under a root
	    	// total of 1000 shows 25.00%. A zero root total gives Infinity or NaN rather than an
	    	// exception, because the division is done in double.
	    	if(root instanceof Method)
	    		rootTotal = ((Method)root).getInclusive().get(type);
	    	else if(root instanceof EquivalenceClass)
	    		rootTotal = ((EquivalenceClass)root).getInclusive().get(type);
	    	else
	    		rootTotal = ((Node<?>)root).getInclusive().get(type);
	    	long incTotal = tn.getInclusive().get(type);
	    	long excTotal = tn.getExclusive().get(type);
	    	stringValue = String.format("%s %d - %2.2f%% (%d - %2.2f%%) %d %d %d %d %b", tn.getMethod(),
					tn.getInclusive().get(type), incTotal * 100d / rootTotal,
					tn.getExclusive().get(type), excTotal * 100d / rootTotal,
					tn.getDepth(),
					tn.getHeight(),
					tn.getSize(),
					tn.getSubsumedSize(),
					Filters.SUBSUMING.accept(tn.getMethod()));
	    }
	    
	    return stringValue;
	  }

	@Override
	public boolean shouldAutoExpand(TreePath path) {
		Object last = path.getLastPathComponent();
		
		if(last instanceof DetailNode){
		
			// This node must have a parent. A child of 150 under a parent of 1000 expands, since
			// 1000 < 1500, while a child of exactly 100 does not, since 1000 < 1000 is false.
			// Nodes that are not DetailNodes never auto-expand.
			DetailNode dn = (DetailNode)last;
			// Expand when the node holds more than a tenth of its parent's inclusive value.
			return (dn.getParent().getInclusive().get(type) < 10 * dn.getInclusive().get(type));
		}else
			return false;
	}
	
}
