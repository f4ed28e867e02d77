/*
 * Groups SubTreeNodes judged alike and keeps one MatchingNode tree, shared, holding what they have
 * in common. match tests whether a DetailNode subtree overlaps shared enough to join. add records
 * a subtree and trims shared down to the overlap. complete links classes to their parent and child
 * classes through the parents of their subtrees, and height and summed times are computed lazily
 * from the recorded subtrees.
 */
package nz.co.dalralix.project.cct;

import java.util.LinkedList;
import java.util.List;

import nz.co.dalralix.project.cct.analyze.Ratio;

public class EquivalenceClass {
	private final Method method;
	private final MatchingNode shared;
	private final List<SubTreeNode> subTrees = new LinkedList<>();
	private final List<EquivalenceClass> parents = new LinkedList<>();
	private final List<EquivalenceClass> children = new LinkedList<>();
	/**
	 * -1 marks height as not yet computed. Like the two time caches it is filled on first read and
	 * not cleared by add, so read them only after every add.
	 */
	private int height = -1;
	private Detail exclusiveTime;
	private Detail inclusiveTime;

	private static final Ratio MATCH_RATIO = new Ratio(50, 100);

	public EquivalenceClass(Method method) {
		this.method = method;
		// Shared starts as a lone node with empty details.
		shared = new MatchingNode(method, null);
	}

	public EquivalenceClass(Method method, DetailNode node) {
		this.method = method;
		shared = createMatching(null, node);
	}

	public Node<?> getShared() {
		return shared;
	}

	/**
	 * Returns the greatest height of the subtrees in this class.
	 */
	public int getHeight() {
		if (height < 0) {
			height = 0;
			for (SubTreeNode subTree : subTrees) {
				height = Math.max(height, subTree.getHeight());
			}
		}
		return height;
	}

	/**
	 * Return sum of all exclusive times of subtrees rooted here.
	 */
	public Detail getExclusive() {
		if (exclusiveTime == null) {
			exclusiveTime = new Detail();
			for (SubTreeNode subTree : subTrees) {
				exclusiveTime.add(subTree.getExclusive());
			}
		}
		return exclusiveTime;
	}

	/**
	 * Return sum of all inclusive times of subtrees rooted here.
	 */
	public Detail getInclusive() {
		if (inclusiveTime == null) {
			inclusiveTime = new Detail();
			for (SubTreeNode subTree : subTrees) {
				inclusiveTime.add(subTree.getInclusive());
			}
		}
		return inclusiveTime;
	}

	public Method getMethod() {
		return method;
	}

	/**
	 * Deep copy of other's subtree that adds into fresh Details, so shared never aliases the
	 * source. Each child is completed and attached before its parent is completed.
	 */
	private MatchingNode createMatching(MatchingNode parent, DetailNode other) {
		MatchingNode self = new MatchingNode(other.getMethod(), parent);
		self.inclusive.add(other.getInclusive());
		self.exclusive.add(other.getExclusive());
		for (DetailNode child : other.children()) {
			MatchingNode newChild = createMatching(self, child);
			newChild.attach();
		}
		self.subtreeComplete();
		return self;
	}

	public void add(SubTreeNode node, Detail.DetailType target) {
		subTrees.add(node);
		// The Ratio is built from shared's and the root's inclusive values for target, and merge
		// multiplies other's exclusive values by it before taking minima.
		merge(shared, node.getRootedAt(),
				new Ratio(shared.getInclusive().get(target), node.getRootedAt().getInclusive().get(target)));
	}

	/**
	 * Keeps in ours what it shares with other: type by type the smaller exclusive time, other's
	 * scaled by ratio. A node other lacks drops to zero with its subtree.
	 */
	private void merge(MatchingNode ours, DetailNode other, Ratio ratio) {
		// Stays empty when other is null, so ours and its whole subtree drop to zero.
		final Detail exclusive = new Detail();
		if (other != null) {
			for (Detail.DetailType type : Detail.DetailType.values()) {
				exclusive.set(type, Math.min(ours.exclusive.get(type), ratio.multiply(other.getExclusive().get(type))));
			}
		}
		ours.exclusive = exclusive;
		ours.inclusive = exclusive.copy();
		// Only ours' children are visited, so children that exist only in other are ignored.
		// Inclusive is rebuilt from the bottom up after each child merge.
		for (MatchingNode ourChild : ours.children()) {
			merge(ourChild, other == null ? null : other.getChild(ourChild.getMethod()), ratio);
			ours.inclusive.add(ourChild.inclusive);
		}
	}

	/**
	 * Sums the matched exclusive TOTAL over nodes found in both trees by method path. It accepts
	 * when MATCH_RATIO is lessThan that sum over shared's inclusive TOTAL.
	 */
	public boolean match(DetailNode other) {
		Ratio totalRatio = new Ratio(shared.getInclusive().get(Detail.DetailType.TOTAL),
				other.getInclusive().get(Detail.DetailType.TOTAL));
		long same = match(shared, other, totalRatio);
		return MATCH_RATIO.lessThan(new Ratio(same, shared.getInclusive().get(Detail.DetailType.TOTAL)));
	}

	private long match(MatchingNode ours, DetailNode other, Ratio totalRatio) {
		long ourExclusive = ours.exclusive.get(Detail.DetailType.TOTAL);
		long otherExclusive = totalRatio.multiply(other.getExclusive().get(Detail.DetailType.TOTAL));
		// The matched amount at a node is the smaller side: ours 30 against other's scaled 20
		// counts 20. A child that other lacks adds nothing, though its time still counts in
		// shared's total.
		long same = Math.min(ourExclusive, otherExclusive);
		for (MatchingNode ourChild : ours.children()) {
			DetailNode otherChild = other.getChild(ourChild.getMethod());
			if (otherChild != null) {
				same += match(ourChild, otherChild, totalRatio);
			}
		}
		return same;
	}

	/**
	 * Links this class with the class of each subtree's parent in both directions, skipping
	 * duplicates; a subtree with no parent adds no link.
	 */
	public void complete() {
		for (SubTreeNode subTree : subTrees) {
			SubTreeNode parentNode = subTree.getParent();
			if (parentNode != null) {
				EquivalenceClass parentClass = parentNode.getEquivalenceClass();
				if (!parents.contains(parentClass)) {
					parents.add(parentClass);
				}
				if (!parentClass.children.contains(this)) {
					parentClass.children.add(this);
				}
			}
		}
	}

	public List<SubTreeNode> getSubTrees() {
		return subTrees;
	}

	public List<EquivalenceClass> getParents() {
		return parents;
	}

	public List<EquivalenceClass> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		return method.toString();
	}

	private static class MatchingNode extends Node<MatchingNode> {

		private Detail inclusive = new Detail();
		private Detail exclusive = new Detail();

		public MatchingNode(Method method, MatchingNode parent) {
			super(method, parent);
		}

		@Override
		public Detail getInclusive() {
			return inclusive;
		}

		@Override
		public Detail getExclusive() {
			return exclusive;
		}
	}
}
