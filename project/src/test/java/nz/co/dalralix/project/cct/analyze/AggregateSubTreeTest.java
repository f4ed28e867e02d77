/*
 * Checks AggregateSubTree, which merges every occurrence subtree of one method into a single
 * AggregateNode tree. Merged children sum their times and node counts, and a child counts as
 * common only when it appears in every occurrence. A recursive call is subtracted instead of
 * merged. The common time of the aggregate adds only its common parts. The last test captures
 * System.out to check the text report that analyze prints for a whole tree.
 */
package nz.co.dalralix.project.cct.analyze;

import static nz.co.dalralix.project.cct.TreeFixtures.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import nz.co.dalralix.project.cct.AggregateNode;
import nz.co.dalralix.project.cct.Detail.DetailType;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Tree;
import nz.co.dalralix.project.cct.TreeFixtures;
import nz.co.dalralix.project.trevis.CommonAttribute;

class AggregateSubTreeTest {

	/** g.W.work under two callers, calling g.Y.y both times and g.Z.z only the first time. */
	private static Tree twice() throws Exception {
		// Each g.W.work occurrence totals 100: 10 + 30 + 60 under g.P and 10 + 90 under g.Q.
		return TreeFixtures.parse(node("g.M", "main", 0,
				node("g.P", "p", 0, node("g.W", "work", 10, node("g.Y", "y", 30), node("g.Z", "z", 60))),
				node("g.Q", "q", 0, node("g.W", "work", 10, node("g.Y", "y", 90)))));
	}

	@Test
	void occurrencesMergeIntoOneTreeAndOnlyTheCommonPartCountsAsCommonTime() throws Exception {
		// The aggregate sums both occurrences: node count 2, inclusive 100 + 100 = 200, exclusive
		// 10 + 10 = 20. The y child merges 30 + 90 = 120 over its two nodes.
		Tree tree = twice();
		Method work = tree.getMethod("g.W", "work", "()V");
		AggregateNode aggregate = AggregateSubTree.aggregateSubTrees(work);

		assertEquals(2, aggregate.getNodeCount());
		assertEquals(200, aggregate.getInclusive().get(DetailType.TOTAL));
		assertEquals(20, aggregate.getExclusive().get(DetailType.TOTAL));
		AggregateNode y = aggregate.getChild(tree.getMethod("g.Y", "y", "()V"));
		AggregateNode z = aggregate.getChild(tree.getMethod("g.Z", "z", "()V"));
		assertEquals(2, y.getNodeCount());
		assertEquals(120, y.getInclusive().get(DetailType.TOTAL));
		// g.Z.z holds 60 of its caller's 100 in one tree and is missing from the other
		assertTrue(y.isCommon());
		assertFalse(z.isCommon());
		// CommonAttribute gives the same answer as isCommon for each node.
		assertTrue(new CommonAttribute().evaluate(y));
		assertFalse(new CommonAttribute().evaluate(z));
		// 140 is work's own 20 plus y's 120; z's 60 is left out because z is not common.
		assertEquals(140, aggregate.getCommonTime().get(DetailType.TOTAL));
	}

	@Test
	void aRecursiveCallIsSubtractedInsteadOfMerged() throws Exception {
		// The tree is walk 10 over walk 5 over leaf 20. The inner walk must not appear as a child
		// of the aggregate.
		Tree tree = TreeFixtures.parse(node("g.R", "walk", 10, node("g.R", "walk", 5, node("g.L", "leaf", 20))));
		AggregateNode aggregate = AggregateSubTree.aggregateSubTrees(tree.getMethod("g.R", "walk", "()V"));

		assertNull(aggregate.getChild(tree.getMethod("g.R", "walk", "()V")));
		// outer 35 less its recursive call's 25, plus the inner occurrence's 25
		assertEquals(35, aggregate.getInclusive().get(DetailType.TOTAL));
		// The exclusive time is the two walk occurrences' own times, 10 + 5.
		assertEquals(15, aggregate.getExclusive().get(DetailType.TOTAL));
	}

	@Test
	void analyzePrintsEveryMethodWithItsCommonTimeLast() throws Exception {
		// The report goes to System.out, so a buffer replaces it. The finally block puts the
		// console stream back even when analyze throws, so later output is not lost into the
		// buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			AggregateSubTree.analyze(twice(), DetailType.TOTAL);
		} finally {
			System.setOut(out);
		}
		// \R splits on any line break. Line one counts the six methods and one line per method
		// follows, seven lines in all. The last line is g.M.main with 200 and 100.000 percent;
		// 70.000 is g.W.work's common 140 of 200.
		String[] lines = printed.toString("UTF-8").split("\\R");
		assertEquals("6 unique methods", lines[0]);
		assertEquals(7, lines.length);
		String last = lines[6];
		assertTrue(last.trim().startsWith("g.M.main()V"), last);
		assertTrue(last.endsWith(" 200 " + String.format("%5.3f", 100.0)), last);
		assertTrue(printed.toString("UTF-8").contains(String.format("%5.3f", 70.0)));
	}
}
