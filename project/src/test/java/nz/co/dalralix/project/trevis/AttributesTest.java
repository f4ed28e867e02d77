/*
 * Checks four node attributes against the fixture trees: subsumed-by and its negation evaluated at
 * chosen nodes of the deep tree, the label that names a subsuming method, and a member-of
 * attribute driven by a depth predicate. Each test picks nodes through first() and compares the
 * evaluate results with fixed expectations.
 */
package nz.co.dalralix.project.trevis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nz.co.dalralix.project.cct.DetailNode;
import nz.co.dalralix.project.cct.Tree;
import nz.co.dalralix.project.cct.TreeFixtures;
import nz.co.dalralix.project.cct.analyze.Filters;

class AttributesTest {

	/**
	 * Looks up the no-argument void method "()V" of the given class and takes its node at index 0,
	 * so only such methods can be picked here.
	 */
	private static DetailNode first(Tree tree, String className, String methodName) {
		return tree.getMethod(className, methodName, "()V").getNode(0);
	}

	@Test
	void subsumedByHoldsWhileEveryMethodUpToTheGivenRootIsSubsumed() throws Exception {
		Tree tree = TreeFixtures.deep();
		DetailNode x = first(tree, "d.X", "x");
		DetailNode c5 = first(tree, "d.C", "m5");
		DetailNode top = first(tree, "d.T", "top");

		assertTrue(new SubsumedByAttribute(x, Filters.SUBSUMED).evaluate(c5));
		assertFalse(new SubsumedByAttribute(top, Filters.SUBSUMED).evaluate(c5));
		// A null root makes the attribute false at c5, even though root x makes it true there.
		assertFalse(new SubsumedByAttribute(null, Filters.SUBSUMED).evaluate(c5));
		assertTrue(new SubsumedByAttribute(top, Filters.SUBSUMED).evaluate(first(tree, "d.A", "m4")));
		assertFalse(new NotSubsumedByAttribute(x, Filters.SUBSUMED).evaluate(c5));
		assertTrue(new NotSubsumedByAttribute(top, Filters.SUBSUMED).evaluate(c5));
		// At x itself the negated attribute with root x is also false, not just at nodes below it.
		assertFalse(new NotSubsumedByAttribute(x, Filters.SUBSUMED).evaluate(x));
	}

	@Test
	void subsumedLabelNamesTheNearestSubsumingMethodAbove() throws Exception {
		Tree tree = TreeFixtures.deep();
		SubsumedLabelAttribute label = new SubsumedLabelAttribute(Filters.SUBSUMED);
		assertEquals("d.X.x()V", label.evaluate(first(tree, "d.C", "m5")));
		assertEquals("d.X.x()V", label.evaluate(first(tree, "d.X", "x")));
		assertEquals("d.T.top()V", label.evaluate(first(tree, "d.A", "m3")));
		// Evaluating the tree itself gives the four-letter text "null", not a null reference.
		assertEquals("null", label.evaluate(tree));
	}

	@Test
	void memberOfAsksItsFilterAboutTheNode() throws Exception {
		Tree tree = TreeFixtures.sample();
		// Only nodes deeper than 1 pass: run of a.Work does and main of a.Main does not.
		MemberOfAttribute deep = new MemberOfAttribute(node -> node.getDepth() > 1);
		assertTrue(deep.evaluate(first(tree, "a.Work", "run")));
		assertFalse(deep.evaluate(first(tree, "a.Main", "main")));
	}
}
