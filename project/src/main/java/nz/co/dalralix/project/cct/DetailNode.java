/*
 * Calling-context tree node that carries call details: exclusive holds this method's own counts,
 * and inclusive adds in its children's. Inclusive is either shared with the parent at construction
 * or derived in subtreeComplete. Along a chain of nodes that each have one child and no counts of
 * their own, the same inclusive Detail object is shared. nextChild and countInherent split that
 * sharing before the values could diverge.
 */
package nz.co.dalralix.project.cct;

public class DetailNode extends Node<DetailNode> {
	private Detail inclusive;
	private Detail exclusive;
	private String info;
	DetailNode previousCousin;
	DetailNode nextCousin;

	private SubTreeNode subTree;

	/*
	 * A new child shares its parent's inclusive detail while that detail is
	 * still all zeros.
	 */
	protected DetailNode(Method method, DetailNode parent) {
		super(method, parent);
		inclusive = parent == null || !parent.inclusive.isAllZeros() ? new Detail() : parent.inclusive;
	}

	protected DetailNode(Method method, DetailNode parent, Detail exclusive) {
		super(method, parent);
		this.exclusive = exclusive;
	}

	@SuppressWarnings("boxing")
	public DetailNode(Method method, DetailNode parent, long callCount, long runTime, long exclusiveTime, String threadName) {
		super(method, parent);
		// inclusive is derived in subtreeComplete, like every other node's
		exclusive = new Detail();
		if (callCount > 0) {
			exclusive.set(Detail.DetailType.COUNT, callCount);
		}
		if (exclusiveTime > 0) {
			exclusive.set(Detail.DetailType.TOTAL, exclusiveTime);
		}
		info = threadName;
	}

	@Override
	public Detail getInclusive() {
		return inclusive;
	}

	@Override
	public Detail getExclusive() {
		return exclusive == null ? Detail.ALL_ZEROS : exclusive;
	}

	@Override
	public void subtreeComplete() {
		if (inclusive == null) {
			// A node with no counts of its own and exactly one child has the same inclusive as
			// that child, so it shares the object instead of copying it.
			if (getExclusive().isAllZeros() && getChildCount() == 1) {
				inclusive = firstChild.inclusive;
			} else {
				// getExclusive yields ALL_ZEROS when exclusive is null, and its copy is a fresh
				// Detail, so the sum never writes into the sentinel.
				inclusive = getExclusive().copy();
				for (DetailNode child : children()) {
					inclusive.add(child.getInclusive());
				}
			}
		}
		super.subtreeComplete();
	}

	public DetailNode nextChild(Method method) {
		// A lone child that does not match is about to get a sibling, after which this node's
		// inclusive can no longer equal that child's. So the shared chain below is split off
		// first.
		if (firstChild != null && firstChild == lastChild) {
			if (firstChild.getMethod().equals(method)) {
				return firstChild;
			} else {
				unshareChildDetails();
			}
		} else {
			for (DetailNode child = firstChild; child != null; child = child.next) {
				if (child.getMethod().equals(method)) {
					return child;
				}
			}
		}

		DetailNode child = new DetailNode(method, this);
		child.attach();
		return child;
	}

	/**
	 * Walks down the first-child chain while each child still holds this node's inclusive object,
	 * and gives them all one shared copy, so the chain below stays shared within itself.
	 */
	private void unshareChildDetails() {
		Detail newInclusive = null;
		DetailNode child = firstChild;
		while (child != null) {
			if (child.inclusive == inclusive) {
				if (newInclusive == null) {
					newInclusive = inclusive.copy();
				}
				child.inclusive = newInclusive;
				child = child.firstChild;
			} else {
				child = null;
			}
		}
	}

	/**
	 * Counting into its own exclusive detail sets this node apart, so it first stops sharing
	 * inclusive with its children and with its parent.
	 */
	public void countInherent(Detail.DetailType type) {
		unshareChildDetails();
		if (parent.inclusive == inclusive) {
			inclusive = inclusive.copy();
		}
		if (exclusive == null) {
			exclusive = new Detail();
		}
		exclusive.inc(type);
	}

	public String getInfo() {
		return info;
	}

	public SubTreeNode getSubTree() {
		return subTree;
	}

	/**
	 * Returns the nearest SubTreeNode set on this node or an ancestor, or null if there is none.
	 */
	public SubTreeNode getEffectiveSubTree() {
		return subTree == null && getParent() != null ? getParent().getEffectiveSubTree() : subTree;
	}

	public void setSubTree(SubTreeNode subTree) {
		this.subTree = subTree;
	}
}
