/*
 * Marker type whose column class selects the row-number renderer; all cells share one instance.
 */
package nz.co.dalralix.project.gui;

public class Count {
	public static final Count THE_COUNT = new Count();
	private Count() {}
}
