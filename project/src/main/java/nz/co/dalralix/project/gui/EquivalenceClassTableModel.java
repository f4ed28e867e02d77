/*
 * Serves a table of every equivalence class of every method in a tree. Its columns show
 * occurrences, height, parent and child counts, and exclusive and inclusive time as percentages of
 * the tree's inclusive time. The full array is built once in the constructor. setFilter swaps in a
 * filtered copy, or restores the full list, and tells listening tables to reload.
 */
package nz.co.dalralix.project.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import nz.co.dalralix.project.cct.Detail.DetailType;
import nz.co.dalralix.project.cct.EquivalenceClass;
import nz.co.dalralix.project.cct.Filter;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Tree;

public class EquivalenceClassTableModel extends AbstractTableModel {
	/**
	 * Order must match getColumnClass and getValueAt. Column 1 holds the class itself, which the
	 * shared table code passes to the frame.
	 */
	private static final String[] names = new String[]{"#", "Method", "Occurrances", "Height", "Parents", "Children", "Count", "Inherent", "Total"};

	private final Tree cct;
	private final DetailType type;
	private final EquivalenceClass[] classes;
	/**
	 * Null means unfiltered; rows then index classes directly.
	 */
	private EquivalenceClass[] filtered;
	
	public EquivalenceClassTableModel(Tree cct, DetailType type) {
		this.cct = cct;
		this.type = type;
		List<EquivalenceClass> temp = new ArrayList<EquivalenceClass>();
		for(Method method : cct.getMethods()) {
			temp.addAll(method.getEquivalenceClasses());
		}
		classes = temp.toArray(new EquivalenceClass[temp.size()]);
	}

	/**
	 * Each filter is applied to the full list, so a new filter never narrows an earlier result,
	 * and null restores all rows.
	 */
	public void setFilter(Filter<EquivalenceClass> filter) {
		if(filter == null) {
			filtered = null;
		} else {
			List<EquivalenceClass> temp = new ArrayList<EquivalenceClass>(classes.length);
			for(EquivalenceClass clazz : classes) {
				if(filter.accept(clazz)) {
					temp.add(clazz);
				}
			}
			filtered = temp.toArray(new EquivalenceClass[temp.size()]);
		}
		fireTableDataChanged();
	}

	@Override
	public int getColumnCount() {
		return names.length;
	}

	@Override
	public Class<?> getColumnClass(int column) {
		switch(column) {
		case 0: return Count.class;
		// Not Comparable, so the row sorter orders the classes by their toString.
		case 1: return EquivalenceClass.class;
		case 2: return Integer.class;
		case 3: return Integer.class;
		case 4: return Integer.class;
		case 5: return Integer.class;
		case 6: return Integer.class;
		case 7: return String.class;
		case 8: return String.class;
		default: return String.class;
		}
	}

	@Override
	public String getColumnName(int column) {
		return names[column];
	}

	@Override
	public int getRowCount() {
		return filtered == null ? classes.length : filtered.length;
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Row is a model index; the JTable translates sorted view rows before calling this.
		EquivalenceClass klass = filtered == null ? classes[row] : filtered[row];
		switch(column) {
		case -1: return klass;
		case 0: return Count.THE_COUNT;
		case 1: return klass;
		case 2: return klass.getSubTrees().size();
		case 3: return klass.getHeight();
		case 4: return klass.getParents().size();
		case 5: return klass.getChildren().size();
		case 6: return 0;
		// For example, exclusive time 250 against a tree inclusive time of 1000 for the type gives
		// Utils.percent(250, 1000).
		case 7: return percent(klass.getExclusive().get(type));
		case 8: return percent(klass.getInclusive().get(type));
		default: return null;
		}
	}

	private String percent(long value) {
		return Utils.percent(value, cct.getInclusive().get(type));
	}
}
