/*
 * A single test telling whether an item is accepted.
 */
package nz.co.dalralix.project.cct;

public interface Filter<T> {
	public boolean accept(T item);
}
