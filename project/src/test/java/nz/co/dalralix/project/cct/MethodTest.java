/*
 * Checks Method's common-parent distance and common parent, its parent count and its bounded time
 * on the deep and sample fixtures. A hand-built recursive chain checks how DetailNode reports its
 * real parent, its effective parent and both depths when a pair of methods keeps calling each
 * other.
 */
package nz.co.dalralix.project.cct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class MethodTest {

	@Test
	void commonParentDistanceIsTheWorstCaseToTheNearestSharedAncestor() throws Exception {
		// Each X node is reached from T through eleven d.A or d.B methods, so the worst case is 11
		// + 1 = 12 steps, with T as the common parent.
		Tree tree = TreeFixtures.deep();
		Method x = tree.getMethod("d.X", "x", "()V");
		assertEquals(12, x.getCommonParentDistance());
		assertSame(tree.getMethod("d.T", "top", "()V"), x.getCommonParent());

		// d.C.m1 is the first node under each X, so it is one step away and X is its common
		// parent.
		Method single = tree.getMethod("d.C", "m1", "()V");
		assertEquals(1, single.getCommonParentDistance());
		assertSame(x, single.getCommonParent());

		Tree sample = TreeFixtures.sample();
		// calc occurs under a.Work.run and directly under a.Main.main, so two parents are counted.
		Method calc = sample.getMethod("a.Util", "calc", "()V");
		assertEquals(2, calc.getParentCount());
		// a.Main.main is one step above one node and two above the other
		assertEquals(2, calc.getCommonParentDistance());
		assertSame(sample.getMethod("a.Main", "main", "()V"), calc.getCommonParent());
	}

	@Test
	void boundedTimeAtLevelZeroIsTheExclusiveTimeOfEveryNode() throws Exception {
		// Level zero adds only the exclusive times of calc's two nodes: 20 + 25 = 45.
		Method calc = TreeFixtures.sample().getMethod("a.Util", "calc", "()V");
		assertEquals(45, calc.getBoundedTime(0).get(Detail.DetailType.TOTAL));
	}

	@Test
	void effectiveParentSkipsARepeatedRecursiveCycle() {
		// The chain a1, b1, a2, b2, a3 is built by hand. Each node is attached right after
		// construction, so its parent already holds it before the next node is made.
		Tree tree = new Tree();
		Method a = tree.getMethod("r.R", "a", "()V");
		Method b = tree.getMethod("r.R", "b", "()V");
		DetailNode a1 = attach(new DetailNode(a, tree, 0, 0, 1, null));
		DetailNode b1 = attach(new DetailNode(b, a1, 0, 0, 1, null));
		DetailNode a2 = attach(new DetailNode(a, b1, 0, 0, 1, null));
		DetailNode b2 = attach(new DetailNode(b, a2, 0, 0, 1, null));
		DetailNode a3 = attach(new DetailNode(a, b2, 0, 0, 1, null));

		// a2 and b2 keep their real parents as effective parents. a3 repeats the a-b cycle that a2
		// and b2 started, so its effective parent skips back to b1. That gives depth 5 but
		// effective depth 2 + 1 = 3.
		assertSame(b1, a2.getEffectiveParent());
		assertSame(a2, b2.getEffectiveParent());
		assertSame(b2, a3.getParent());
		assertSame(b1, a3.getEffectiveParent());
		assertEquals(5, a3.getDepth());
		assertEquals(3, a3.getEffectiveDepth());
	}

	/**
	 * Returns the attached node so that each line can build and link one node in a single
	 * expression.
	 */
	private static DetailNode attach(DetailNode node) {
		node.attach();
		return node;
	}
}
