/*
 * Checks how the occurrence subtrees of one Method are grouped into EquivalenceClass instances,
 * using the TreeFixtures klasses and deep trees. Covered are the number and order of classes, the
 * shared tree each class keeps, a class's inclusive time and height, and the parent and child
 * links between a class and the classes nested inside its subtrees.
 */
package nz.co.dalralix.project.cct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import nz.co.dalralix.project.cct.Detail.DetailType;

class EquivalenceClassTest {

	@Test
	void subsumingSubtreesThatMatchShareAClassAndTheSharedTreeKeepsTheirCommonPart() throws Exception {
		// Of klasses' three k.Task.run subtrees, the two alike ones form the first class and the
		// third is alone in the second. The subtree list holds the same objects that the method's
		// nodes return.
		Tree tree = TreeFixtures.klasses();
		Method run = tree.getMethod("k.Task", "run", "()V");
		List<EquivalenceClass> classes = run.getEquivalenceClasses();
		assertEquals(2, classes.size());
		EquivalenceClass alike = classes.get(0);
		assertEquals(2, alike.getSubTrees().size());
		assertEquals(1, classes.get(1).getSubTrees().size());
		assertSame(alike.getSubTrees().get(1), run.getNode(1).getSubTree());

		// the second subtree scaled by 100/200: root 10 and k.A.work 90; k.B.io is missing
		Node<?> shared = alike.getShared();
		// The asserted shared values take, node by node, the smaller of the first subtree and the
		// scaled second: root min(20, 10) = 10, k.A.work min(50, 90) = 50, k.B.io min(30, 0) = 0.
		// The inclusive time is therefore 10 + 50 = 60.
		assertEquals(10, shared.getExclusive().get(DetailType.TOTAL));
		assertEquals(50, shared.getChild(tree.getMethod("k.A", "work", "()V")).getExclusive().get(DetailType.TOTAL));
		assertEquals(0, shared.getChild(tree.getMethod("k.B", "io", "()V")).getInclusive().get(DetailType.TOTAL));
		assertEquals(60, shared.getInclusive().get(DetailType.TOTAL));

		// The class's inclusive time is the unscaled sum of its members: 100 + 200 = 300.
		assertEquals(300, alike.getInclusive().get(DetailType.TOTAL));
		assertEquals(1, alike.getHeight());
	}

	@Test
	void aClassAloneKeepsItsSubtreeAsSharedAndNestedSubtreesLinkTheirClasses() throws Exception {
		// T's class has a single member, so its shared tree keeps that subtree whole: the tree's
		// full inclusive time and one node fewer than tree.getSize().
		Tree tree = TreeFixtures.deep();
		EquivalenceClass top = tree.getMethod("d.T", "top", "()V").getEquivalenceClasses().get(0);
		Node<?> shared = top.getShared();
		assertEquals(tree.getInclusive(), shared.getInclusive());
		assertEquals(tree.getSize() - 1, shared.getSize());

		// Both X occurrences fall in one class. That class is linked as the only child of T's
		// class, and T's class as its only parent.
		List<EquivalenceClass> xs = tree.getMethod("d.X", "x", "()V").getEquivalenceClasses();
		assertEquals(1, xs.size());
		assertEquals(List.of(top), xs.get(0).getParents());
		assertEquals(List.of(xs.get(0)), top.getChildren());
		// 49 nodes of 1 each, less the two nested X subtrees of 13
		assertEquals(23, top.getSubTrees().get(0).getExclusive().get(DetailType.TOTAL));
	}
}
