/*
 * Provides reusable predicates over Method objects, plus combinators that build new predicates
 * from them. The list method copies the accepted elements of a collection in iteration order. The
 * constant filters test parent and child counts, the dominated set, class and method names, or
 * distance and height thresholds. The not, and and or combinators capture their parts and call
 * them only when accept runs. SUBSUMED and SUBSUMING are built while the class initialises, so
 * each filter they use must be declared above them, or it would still be null when captured.
 */
package nz.co.dalralix.project.cct.analyze;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.dalralix.project.cct.Filter;
import nz.co.dalralix.project.cct.Method;

public class Filters {
	
	/**
	 * Make a list that contains only those elements that the filter accepts.
	 */
	public static <T> List<T> list(Collection<T> c, Filter<T> f){
		// The capacity is only a sizing hint: the list grows as needed, and an empty or small
		// collection just starts at capacity 0.
		List<T> ret = new ArrayList<>(c.size()/10);
		for(T t : c)
			if(f.accept(t))
				ret.add(t);
		return ret;
	}
	
	public final static Filter<Method> SINGLE_PARENT = new Filter<Method>(){
		@Override
		public boolean accept(Method m) {
			return m.getParentCount() == 1;
		}
	};
	
	public final static Filter<Method> SINGLE_CHILD = new Filter<Method>(){
		@Override
		public boolean accept(Method m) {
			return m.getChildCount() == 1;
		}
	};
	
	public final static Filter<Method> MULTI_PARENT = new Filter<Method>(){
		@Override
		public boolean accept(Method m) {
			return m.getParentCount() > 1;
		}
	};
	
	public final static Filter<Method> LEAF = new Filter<Method>(){
		@Override
		public boolean accept(Method m) {
			return m.getChildCount() == 0;
		}
	};	
	
	public final static Filter<Method> ROOT = new Filter<Method>(){
		@Override
		public boolean accept(Method m) {
			// Accepting null here means not(ROOT) in SUBSUMED rejects a null method before any
			// later filter can dereference it, so SUBSUMING accepts null.
			return m == null || m.getParentCount() == 0;
		}
	};
	
	public final static Filter<Method> DOMINATING = new Filter<Method> (){
		@Override
		public boolean accept(Method m) {
			return !m.getDominated().isEmpty();
		}
	};
	
	public final static Filter<Method> MAJICK = new Filter<Method>(){
		@Override
		public boolean accept(Method m) {
			// The test is strict, so a method with exactly seven parents is not accepted.
			return m.getParentCount() > 7;
		}
	};
	
	public final static Filter<Method> JAVA = new Filter<Method>(){
		@Override
		public boolean accept(Method m) {
			return m.getClassName().startsWith("java.");
		}		
	};
	
	/**
	 * LOCALISED and SIMPLE share this threshold, and both comparisons include it: a distance or
	 * height of exactly 10 passes.
	 */
	private final static int MAJICK_SMALL_NUMBER = 10;
	public final static Filter<Method> LOCALISED = new Filter<Method>(){
		@Override
		public boolean accept(Method m) {
			return m.getCommonParentDistance() <= MAJICK_SMALL_NUMBER;
		}
	};
	
	public final static Filter<Method> SIMPLE = new Filter<Method>(){
		@Override
		public boolean accept(Method m) {
			return m.getMaxEffectiveHeight() <= MAJICK_SMALL_NUMBER;
		}		
	};
	
	public final static Filter<Method> INVOKE = new Filter<Method>(){
		@Override
		public boolean accept(Method m) {
			// Both names must match exactly, and the class name is only checked when the method
			// name matches.
			return m.getMethodName().equals("invoke") && m.getClassName().equals("java.lang.reflect.Method");
		}		
	};
	
	public final static Filter<Method> EXEC = new Filter<Method>(){
		@Override
		public boolean accept(Method m) {
			return m.getMethodName().equals("exec") && m.getClassName().equals("java.lang.Runtime");		
		}
	};
	
	/**
	 * A method is subsumed when it is not a root and passes at least one of the four tests; for
	 * example, a non-root method with maximum effective height 4 is subsumed even if it is far
	 * from its common parent.
	 */
	public final static Filter<Method> SUBSUMED = and(not(ROOT),
			or(LOCALISED, SIMPLE,INVOKE, EXEC));
	
	public final static Filter<Method> SUBSUMING = not(SUBSUMED);
	
	
	public final static <T> Filter<T> not(final Filter<T> f){
		return new Filter<T>(){
			@Override
			public boolean accept(T t) {
				return !f.accept(t);
			}
		};
	}
	
	/**
	 * With no filters, and accepts everything and or rejects everything; both stop at the first
	 * filter that decides the result.
	 */
	@SafeVarargs public final static <T> Filter<T> and(final Filter<T> ... filters){
		return new Filter<T>(){
			@Override
			public boolean accept(T t) {
				for(Filter<T> f : filters)
					if(!f.accept(t))
						return false;
				return true;
			}
		};
	}
	
	@SafeVarargs public final static <T> Filter<T> or(final Filter<T> ... filters){
		return new Filter<T>(){
			@Override
			public boolean accept(T t) {
				for(Filter<T> f : filters)
					if(f.accept(t))
						return true;
				return false;
			}
		};
	}
	
	
	
}
