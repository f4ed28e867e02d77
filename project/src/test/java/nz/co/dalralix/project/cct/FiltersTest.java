/*
 * Checks the Filters constants ROOT, SUBSUMING and SUBSUMED on methods of the deep fixture, the
 * tree's count of subsuming methods, and Filters.list. It also checks the and, or and not
 * combinators on plain integer predicates, including and and or called with no filters.
 */
package nz.co.dalralix.project.cct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import nz.co.dalralix.project.cct.analyze.Filters;

class FiltersTest {

	@Test
	void rootsAndFarReachingDeepMethodsAreSubsumingAndTheRestSubsumed() throws Exception {
		// In deep, d.A.m3 sits only three steps below T, so it is subsumed. X lies twelve steps
		// below its common parent, so it is subsuming like the top-level T.
		Tree tree = TreeFixtures.deep();
		Method top = tree.getMethod("d.T", "top", "()V");
		Method x = tree.getMethod("d.X", "x", "()V");
		Method near = tree.getMethod("d.A", "m3", "()V");

		// ROOT accepts null as well as a top-level method.
		assertTrue(Filters.ROOT.accept(null));
		assertTrue(Filters.ROOT.accept(top));
		assertFalse(Filters.ROOT.accept(x));
		assertTrue(Filters.SUBSUMING.accept(top));
		assertTrue(Filters.SUBSUMING.accept(x));
		assertTrue(Filters.SUBSUMED.accept(near));
		assertFalse(Filters.SUBSUMING.accept(near));
		assertEquals(2, tree.getSubsumingMethods());
		// list keeps only the accepted items, here dropping near.
		assertEquals(Arrays.asList(top), Filters.list(Arrays.asList(top, near), Filters.SUBSUMING));
	}

	@Test
	void andOrNotCombineFilters() {
		// Worked cases: 12 is even and big, 8 only even, 7 neither. An empty and accepts
		// everything, and an empty or accepts nothing.
		Filter<Integer> even = i -> i % 2 == 0;
		Filter<Integer> big = i -> i > 10;
		assertTrue(Filters.and(even, big).accept(12));
		assertFalse(Filters.and(even, big).accept(8));
		assertTrue(Filters.or(even, big).accept(8));
		assertFalse(Filters.or(even, big).accept(7));
		assertTrue(Filters.not(even).accept(7));
		assertTrue(Filters.<Integer>and().accept(1));
		assertFalse(Filters.<Integer>or().accept(1));
	}
}
