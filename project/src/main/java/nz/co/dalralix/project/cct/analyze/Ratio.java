package nz.co.dalralix.project.cct.analyze;

import nz.co.dalralix.project.cct.Detail;

public class Ratio implements Comparable<Ratio>{
	public static long gcd(long a, long b){
		return (b == 0) ? a : gcd(b, (a % b));
	}
	
	
	public final long numerator, denominator;
	
	/**
	 * Kept in lowest terms, e.g. 6/8 is stored as 3/4; if either part is zero, reduction is
	 * skipped and the values are stored as given.
	 */
	public Ratio(long numerator, long denominator){
		if(numerator == 0 || denominator == 0){//Don't do gcd.
			this.numerator = numerator;
			this.denominator = denominator;
		}else{
			long div = gcd(numerator, denominator);
			this.numerator = numerator / div;
			this.denominator = denominator / div;
		}
	}
	
	public boolean lessThan(Ratio other){
		// Compares by cross-multiplying rather than dividing, e.g. 1/2 against 2/3 tests 3 < 4.
		return numerator * other.denominator < other.numerator * denominator;
	}
	
	public boolean equals(Ratio other){
		return numerator * other.denominator == other.numerator * denominator;
	}
	
	@Override
	public int compareTo(Ratio o) {
		return Long.compare(numerator * o.denominator, o.numerator * denominator);
	}
	
	/**
	 * Multiply value by this ratio.
	 */
	public long multiply(long value){
		if(denominator == 0 && value != 0)
			System.out.println("bang");
		// Multiplies before dividing to keep integer precision, e.g. 10 times 3/4 gives 30/4 = 7;
		// a zero value returns 0 without dividing.
		return value == 0 ? 0 : (value * numerator) / denominator;
	}
	
	/**
	 * Divide value by this ratio.
	 */
	public long divide(long value){
		return value == 0 ? 0 : (value * denominator) / numerator;
	}
	
	/**
	 * Multiply a detail by this ratio.
	 * Will return a new detail - the given detail is left unchanged.
	 */
	public Detail multiply(Detail d){
		if(denominator == 0 && !d.isAllZeros())
			System.out.println("bang");
		// Works on a copy so the caller's detail is unchanged; an all-zero detail is returned as a
		// plain copy.
		Detail ret = d.copy();
		
		if(!ret.isAllZeros()){
			ret.multiply(this);		
		}
		return ret;
	}
	
	/**
	 * Divide a detail by this ratio.
	 * Will return a new detail - the given detail is left unchanged.
	 */
	public Detail divide(Detail d){
		Detail ret = d.copy();
		
		if(!ret.isAllZeros()){
			ret.divide(this);		
		}
		return ret;
	}
	
	public Ratio multiply(Ratio other){
		return new Ratio(numerator * other.numerator, denominator * other.denominator);
	}
}
