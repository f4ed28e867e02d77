/*
 * Checks Detail, a counter keyed by DetailType, through set, get, inc, add, minus, copy, equals
 * and the shared ALL_ZEROS instance. The helper of builds a Detail from three values. The helper
 * assertDetail checks TOTAL, WAITING and BLOCKED together and puts the Detail's string form in
 * each failure message. The tests fix how TOTAL relates to the other types: a Detail holding one
 * non-TOTAL pair reads that value as TOTAL too, and adding or subtracting such a pair also moves
 * TOTAL.
 */
package nz.co.dalralix.project.cct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nz.co.dalralix.project.cct.Detail.DetailType;

class DetailTest {

	/**
	 * TOTAL is set last, so the given total is what get returns afterwards; of(3, 1, 2) reads back
	 * as 3, 1, 2 in copyIsIndependentAndAllZerosRefusesChanges.
	 */
	private static Detail of(long total, long waiting, long blocked) {
		Detail detail = new Detail();
		detail.set(DetailType.WAITING, waiting);
		detail.set(DetailType.BLOCKED, blocked);
		detail.set(DetailType.TOTAL, total);
		return detail;
	}

	/**
	 * Compares all three types, so a stray change to any one of them fails the check.
	 */
	private static void assertDetail(Detail detail, long total, long waiting, long blocked) {
		assertEquals(total, detail.get(DetailType.TOTAL), "TOTAL of " + detail);
		assertEquals(waiting, detail.get(DetailType.WAITING), "WAITING of " + detail);
		assertEquals(blocked, detail.get(DetailType.BLOCKED), "BLOCKED of " + detail);
	}

	@Test
	void singlePairReportsItsCountAlsoAsTotalAndExpandsOnASecondType() {
		// One WAITING pair of 5 also answers TOTAL with 5. Setting BLOCKED to 3 afterwards keeps
		// TOTAL at 5 instead of summing to 8.
		Detail detail = new Detail();
		detail.set(DetailType.WAITING, 5);
		assertDetail(detail, 5, 5, 0);
		detail.set(DetailType.BLOCKED, 3);
		assertDetail(detail, 5, 5, 3);

		// Each single-argument inc adds one to its type and to TOTAL: two WAITING and one BLOCKED
		// give 3, 2, 1. The inc with false raises BLOCKED to 2 but leaves TOTAL at 3.
		Detail counted = new Detail();
		counted.inc(DetailType.WAITING);
		counted.inc(DetailType.WAITING);
		counted.inc(DetailType.BLOCKED);
		assertDetail(counted, 3, 2, 1);
		counted.inc(DetailType.BLOCKED, false);
		assertDetail(counted, 3, 2, 2);
	}

	@Test
	void addSumsEachTypeAndANonTotalPairAlsoAddsToTotal() {
		// Two adds of WAITING, 2 then 3, give 5, and TOTAL follows. Adding a Detail that holds
		// only BLOCKED 4 also adds 4 to TOTAL (9, 5, 4). Adding of(10, 1, 2) adds each type
		// separately, giving 19, 6, 6.
		Detail detail = new Detail();
		detail.add(DetailType.WAITING, 2);
		detail.add(DetailType.WAITING, 3);
		assertDetail(detail, 5, 5, 0);

		Detail blocked = new Detail();
		blocked.set(DetailType.BLOCKED, 4);
		detail.add(blocked);
		assertDetail(detail, 9, 5, 4);
		detail.add(of(10, 1, 2));
		assertDetail(detail, 19, 6, 6);
	}

	@Test
	void copyIsIndependentAndAllZerosRefusesChanges() {
		// Incrementing the copy's BLOCKED gives 4, 1, 3 while the source stays 3, 1, 2. The last
		// check shows equals compares by value.
		Detail detail = of(3, 1, 2);
		Detail copy = detail.copy();
		copy.inc(DetailType.BLOCKED);
		assertDetail(detail, 3, 1, 2);
		assertDetail(copy, 4, 1, 3);
		assertEquals(detail, of(3, 1, 2));

		// ALL_ZEROS refuses inc with UnsupportedOperationException, yet its copy reads 0, 0, 0
		// like any fresh Detail.
		assertTrue(Detail.ALL_ZEROS.isAllZeros());
		assertThrows(UnsupportedOperationException.class, () -> Detail.ALL_ZEROS.inc(DetailType.TOTAL));
		assertDetail(Detail.ALL_ZEROS.copy(), 0, 0, 0);
	}

	@Test
	void minusMirrorsAddForASinglePairOfAnotherType() {
		// Subtracting a lone BLOCKED 1 lowers both BLOCKED and TOTAL, so 3, 1, 2 becomes 2, 1, 1.
		// An add followed by a minus of that pair restores the start value, and subtracting of(2,
		// 1, 1) then reaches all zeros.
		Detail detail = of(3, 1, 2);
		Detail blocked = new Detail();
		blocked.set(DetailType.BLOCKED, 1);
		detail.minus(blocked);
		assertDetail(detail, 2, 1, 1);

		Detail sum = of(3, 1, 2);
		sum.add(blocked);
		sum.minus(blocked);
		assertEquals(of(3, 1, 2), sum);

		detail.minus(of(2, 1, 1));
		assertTrue(detail.isAllZeros());
	}
}
