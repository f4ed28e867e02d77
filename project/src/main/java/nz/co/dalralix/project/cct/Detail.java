/*
 * Holds counts per DetailType in one of two forms. While only one type is in use it keeps a single
 * type and count; once a second type appears it switches to an array with one slot per type. Reads
 * go through get, so both forms compare, hash and print alike, and in the single form the count
 * also answers for TOTAL. add, minus and the Ratio versions of multiply and divide change this in
 * place, while multiply(int) and divide(int) return changed copies. ALL_ZEROS is a shared
 * read-only value.
 */
package nz.co.dalralix.project.cct;

import java.util.Arrays;

import nz.co.dalralix.project.cct.analyze.Ratio;

public class Detail {

	public static enum DetailType {
		TOTAL, WAITING, BLOCKED, RUNNABLE, NET_IO, COUNT
	};

	private static final int TYPE_COUNT = DetailType.values().length;

	/**
	 * Null until a second type is stored; then indexed by ordinal, and reset zeroes it but never
	 * drops it.
	 */
	private long details[] = null;
	private long count = 0;
	private DetailType type = null;

	/**
	 * Sentinel for nodes with no exclusive detail. Its mutators and isGreaterThan throw, and copy
	 * returns a fresh empty Detail that callers can build on.
	 */
	public static final Detail ALL_ZEROS = new Detail() {
		@Override
		public boolean isAllZeros() {
			return true;
		};

		@Override
		public Detail copy() {
			return new Detail();
		}

		@Override
		public long get(DetailType type) {
			return 0;
		}

		@Override
		public void set(DetailType type, long count) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void inc(DetailType type) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void add(Detail detail) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isGreaterThan(Detail detail) {
			throw new UnsupportedOperationException();
		}
	};

	public void reset() {
		count = 0;
		type = null;
		if (details != null) {
			for (int i = 0; i < details.length; i++) {
				details[i] = 0;
			}
		}
	}

	/**
	 * In array form only positive slots count, so negative entries left by minus read as zero
	 * here.
	 */
	public boolean isAllZeros() {
		if (details == null) {
			return count == 0;
		} else {
			for (int i = 0; i < details.length; i++) {
				if (details[i] > 0) {
					return false;
				}
			}
			return true;
		}
	}

	public long get(DetailType type) {
		if (details == null) {
			// With type WAITING and count 4, get(WAITING) and get(TOTAL) both give 4 and
			// get(BLOCKED) gives 0.
			return this.type == type || DetailType.TOTAL == type ? this.count : 0;
		} else {
			return details[type.ordinal()];
		}
	}

	/**
	 * Unlike inc and add(Detail), set never raises TOTAL for another type: WAITING 5 then
	 * set(BLOCKED, 3) gives WAITING 5, TOTAL 5, BLOCKED 3. A single form whose count is zero
	 * simply takes on the new type.
	 */
	public void set(DetailType type, long value) {
		if (details == null) {
			if (this.type == type) {
				count = value;
			} else if (this.type == null || this.count == 0) {
				this.type = type;
				count = value;
			} else if (value == 0 || (type == DetailType.TOTAL && count == value)) {
				// zero, or a TOTAL equal to the current count, needs no change
			} else if (this.type == DetailType.TOTAL && count == value) {
				// the total equals the new value, so keep one entry under the new type
				this.type = type;
			} else {
				// Expands to the array: the old pair keeps its count, which also seeds TOTAL, and
				// then the new type is written.
				details = new long[TYPE_COUNT];
				details[this.type.ordinal()] = count;
				details[DetailType.TOTAL.ordinal()] = count;
				details[type.ordinal()] = value;
			}
		} else {
			details[type.ordinal()] = value;
		}
	}

	/**
	 * Read-modify-write through set, so it follows set's TOTAL rule.
	 */
	public void add(DetailType type, long value) {
		set(type, value + get(type));
	}

	public void inc(DetailType type) {
		inc(type, true);
	}

	/**
	 * Passing total as false leaves TOTAL untouched, so a type can be counted without adding to
	 * the total; incrementing TOTAL itself bumps it only once.
	 */
	public void inc(DetailType type, boolean total) {
		if (details == null) {
			if (this.type == type) {
				count++;
			} else if (this.type == null) {
				this.type = type;
				count = 1;
			} else {
				// WAITING 2 then inc(BLOCKED) gives WAITING 2, TOTAL 3, BLOCKED 1; TOTAL starts
				// from the old count, which single-pair form reported as TOTAL too.
				details = new long[TYPE_COUNT];
				details[this.type.ordinal()] = count;
				details[DetailType.TOTAL.ordinal()] = count;
				details[type.ordinal()]++;
				if (total && type != DetailType.TOTAL) {
					details[DetailType.TOTAL.ordinal()]++;
				}
			}
		} else {
			details[type.ordinal()]++;
			if (total && type != DetailType.TOTAL) {
				details[DetailType.TOTAL.ordinal()]++;
			}
		}
	}

	/**
	 * Copies the array, so the copy and its source can change apart.
	 */
	public Detail copy() {
		Detail copy = new Detail();
		if (details == null) {
			copy.type = type;
			copy.count = count;
		} else {
			copy.details = new long[details.length];
			System.arraycopy(details, 0, copy.details, 0, details.length);
		}
		return copy;
	}

	/**
	 * Stays in single form only when both sides are single and the types agree, or when this is
	 * empty. Otherwise this expands, and a single other adds its count to its own type and to
	 * TOTAL, unless that type is TOTAL. Example: WAITING 2 plus BLOCKED 3 gives WAITING 2, BLOCKED
	 * 3, TOTAL 5.
	 */
	public void add(Detail other) {
		if (details == null && other.details == null && (type == null || type == other.type)) {
			type = other.type;
			count += other.count;
		} else {
			if (details == null) {
				details = new long[TYPE_COUNT];
				if (type != null) {
					details[type.ordinal()] = count;
					details[DetailType.TOTAL.ordinal()] = count;
				}
			}
			if (other.details == null) {
				if (other.type != null) {
					details[other.type.ordinal()] += other.count;
					if (other.type != DetailType.TOTAL) {
						details[DetailType.TOTAL.ordinal()] += other.count;
					}
				}
			} else {
				for (int i = 0; i < details.length; i++) {
					details[i] += other.details[i];
				}
			}
		}
	}

	/**
	 * Mirrors add(Detail) but subtracts, so slots can go negative.
	 */
	public void minus(Detail other) {
		if (details == null && other.details == null && (type == null || type == other.type)) {
			type = other.type;
			count -= other.count;
		} else {
			if (details == null) {
				details = new long[TYPE_COUNT];
				if (type != null) {
					details[type.ordinal()] = count;
					details[DetailType.TOTAL.ordinal()] = count;
				}
			}
			if (other.details == null) {
				if (other.type != null) {
					details[other.type.ordinal()] -= other.count;
					if (other.type != DetailType.TOTAL) {
						details[DetailType.TOTAL.ordinal()] -= other.count;
					}
				}
			} else {
				for (int i = 0; i < details.length; i++) {
					details[i] -= other.details[i];
				}
			}
		}
	}

	/**
	 * Applies the Ratio slot by slot to this; the int versions below leave this unchanged.
	 */
	public void multiply(Ratio ratio) {
		if (details == null) {
			count = ratio.multiply(count);
		} else {
			for (int i = 0; i < details.length; i++) {
				details[i] = ratio.multiply(details[i]);
			}
		}
	}

	public void divide(Ratio ratio) {
		if (details == null) {
			count = ratio.divide(count);
		} else {
			for (int i = 0; i < details.length; i++) {
				details[i] = ratio.divide(details[i]);
			}
		}
	}

	public Detail multiply(int multiplier) {
		Detail copy = copy();
		if (copy.details == null) {
			copy.count *= multiplier;
		} else {
			for (int i = 0; i < copy.details.length; i++) {
				copy.details[i] *= multiplier;
			}
		}

		return copy;
	}

	public Detail divide(int divisor) {
		Detail copy = copy();
		if (copy.details == null) {
			copy.count /= divisor;
		} else {
			for (int i = 0; i < copy.details.length; i++) {
				copy.details[i] /= divisor;
			}
		}

		return copy;
	}

	/**
	 * Compares only TOTAL, which in single form is the lone count whatever its type.
	 */
	public boolean isGreaterThan(Detail other) {
		return get(DetailType.TOTAL) > other.get(DetailType.TOTAL);
	}

	/**
	 * Sums get for every type, so a single-form and an array-form Detail with equal values hash
	 * alike; the compound assignment narrows the long sum to int.
	 */
	@Override
	public int hashCode() {
		int count = 31;
		for (DetailType type : DetailType.values()) {
			count += get(type) * 7;
		}
		return count;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof Detail) {
			Detail other = (Detail) object;
			for (DetailType type : DetailType.values()) {
				if (get(type) != other.get(type)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		long[] all = new long[TYPE_COUNT];
		for (DetailType type : DetailType.values()) {
			all[type.ordinal()] = get(type);
		}
		return Arrays.toString(all);
	}
}
