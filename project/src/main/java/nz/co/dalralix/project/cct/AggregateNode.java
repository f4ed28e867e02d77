/*
 * Merges the DetailNodes that several trees hold at the same place into one node, with one slot
 * per tree index. aggregate sums their inclusive and exclusive details and flags the node as
 * significant. subtreeComplete then decides whether the node is common. It builds commonTime from
 * its own exclusive time plus that of each common child, so children must be completed before
 * their parent.
 */
package nz.co.dalralix.project.cct;

public class AggregateNode extends Node<AggregateNode> {
	private int nodeCount;
	private Detail inclusive = new Detail();
	private Detail exclusive = new Detail();
	private boolean common = true;
	private boolean significant = false;
	private Detail commonTime;

	/**
	 * One slot per tree; a null slot means that tree has no node here.
	 */
	private final DetailNode[] nodes;

	public AggregateNode(Method method, int max) {
		super(method);
		nodes = new DetailNode[max];
	}

	public AggregateNode(Method method, AggregateNode parent, int max) {
		super(method, parent);
		nodes = new DetailNode[max];
	}

	/* update aggregate details */
	public void aggregate(DetailNode node, int index) {
		nodeCount++;
		nodes[index] = node;
		inclusive.add(node.getInclusive());
		exclusive.add(node.getExclusive());
		// Marks this node significant once any merged node takes more than a tenth of its own
		// parent's inclusive time; a node shown as the root has no parent to take it from.
		if (node.getParent() != null && isSignificant(node, node.getParent())) {
			significant = true;
		}
	}

	public void setNotCommon() {
		common = false;
	}

	public boolean isCommon() {
		return common && (getParent() == null || getParent().isCommon());
	}

	public int getNodeCount() {
		return nodeCount;
	}

	@Override
	public Detail getInclusive() {
		return inclusive;
	}

	@Override
	public Detail getExclusive() {
		return exclusive;
	}

	public Detail getCommonTime() {
		return commonTime;
	}

	@Override
	public void subtreeComplete() {
		super.subtreeComplete();
		common = workOutCommon();
		commonTime = exclusive.copy();
		for (AggregateNode child : children()) {
			if (child.common) {
				commonTime.add(child.commonTime);
			}
		}
	}

	/**
	 * Returns false only for a significant non-root node that is missing from some tree whose node
	 * at the parent is itself significant against the parent aggregate.
	 */
	private boolean workOutCommon() {
		if (isRoot()) {
			return true;
		}
		if (nodeCount == nodes.length) {
			return true;
		}
		if (!significant) {
			return true;
		}

		AggregateNode parent = getParent();
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] == null && parent.nodes[i] != null && isSignificant(parent.nodes[i], parent)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * True when a's inclusive TOTAL times ten exceeds b's: 11 against 100 gives 110 > 100, but 10
	 * gives exactly 100 and fails.
	 */
	private boolean isSignificant(Node<?> a, Node<?> b) {
		return a.getInclusive().multiply(10).isGreaterThan(b.getInclusive());
	}
}
