/*
 * Table model listing the tree's methods one per row, where each column's header, class and value
 * come from one entry of a provider array. An optional filter narrows the rows to a subset kept in
 * the original order. Time columns are formatted against the tree root's inclusive value for the
 * chosen detail type.
 */
package nz.co.dalralix.project.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.Filter;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Tree;

public class MethodsTableModel extends AbstractTableModel {

    /**
     * Column index is array position, so reordering entries reorders the columns. Every row of the
     * first column gets the same Count.THE_COUNT object. The time columns read the field type only
     * when a cell is requested, so it is set by then even though this array is built before the
     * constructor body runs.
     */
    private final ValueProvider valueProviders[] = {
            new ValueProvider("#", Count.class) { @Override public Object getValue(Method method) { return Count.THE_COUNT; } },
            new ValueProvider("Method", Method.class) { @Override public Object getValue(Method method) { return method; } },
            new ValueProvider("Occurrances", Integer.class) { @Override public Object getValue(Method method) { return method.getNodeCount(); } },
            new ValueProvider("Height", Integer.class) { @Override public Object getValue(Method method) { return method.getMaxHeight(); } },
            new ValueProvider("Effective Height", Integer.class) { @Override public Object getValue(Method method) { return method.getMaxEffectiveHeight(); } },
            new ValueProvider("Depth", Integer.class) { @Override public Object getValue(Method method) { return method.getMinDepth(); } },
            new ValueProvider("Subsumed Size", Integer.class) { @Override public Object getValue(Method method) { return method.getSubsumedSize(); } },
            new ValueProvider("Parents", Integer.class) { @Override public Object getValue(Method method) { return method.getParentCount(); } },
            new ValueProvider("Children", Integer.class) { @Override public Object getValue(Method method) { return method.getChildCount(); } },
            new ValueProvider("CPD", Integer.class) { @Override public Object getValue(Method method) { return method.getCommonParentDistance(); } },
            new ValueProvider("Dominated", Integer.class) { @Override public Object getValue(Method method) { return method.getDominated().size(); } },
            new ValueProvider("Sub-Dom", Integer.class) { @Override public Object getValue(Method method) { return method.getSubsumedDominated().size(); } },
            new ValueProvider("Exclusive", String.class) { @Override public Object getValue(Method method) { return percent(method.getExclusive().get(type)); } },
            new ValueProvider("Inclusive", String.class) { @Override public Object getValue(Method method) { return percent(method.getInclusive().get(type)); } },
            new ValueProvider("Subsumed", String.class) { @Override public Object getValue(Method method) { return percent(method.getSubsumedTime().get(type)); } },
    };

    private final Tree cct;
    /**
     * Array snapshot taken at construction; rows come from this fixed copy.
     */
    private final Method[] methods;
    /**
     * Null means unfiltered; otherwise it holds the accepted subset of methods, in the same order.
     */
    private Method[] filtered;
    private final Detail.DetailType type;

    public MethodsTableModel(Tree cct, Detail.DetailType type) {
        this.cct = cct;
        this.type = type;
        Collection<Method> methods = cct.getMethods();
        this.methods = methods.toArray(new Method[methods.size()]);
    }

    /**
     * Each call filters the full method array, so a new filter replaces the old one rather than
     * stacking on it. The rows change under the table, hence the full data-changed event.
     */
    public void setFilter(Filter<Method> filter) {
        if (filter == null) {
            this.filtered = null;
        } else {
            List<Method> filtered = new ArrayList<>(methods.length);
            for (Method method : methods) {
                if (filter.accept(method)) {
                    filtered.add(method);
                }
            }
            this.filtered = filtered.toArray(new Method[filtered.size()]);
        }
        fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return valueProviders.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return valueProviders[columnIndex].getName();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return valueProviders[columnIndex].getType();
    }

    @Override
    public int getRowCount() {
        return filtered == null ? methods.length : filtered.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row index is a model index into whichever array is active, matching getRowCount.
        Method method = filtered == null ? methods[rowIndex] : filtered[rowIndex];
        return valueProviders[columnIndex].getValue(method);
    }

    /**
     * The denominator is the root's inclusive value for this table's type. For an exclusive value
     * of 250 against a root total of 1000, Utils.percent receives 250 and 1000.
     */
    private String percent(long value) {
        return Utils.percent(value, cct.getRoot().getInclusive().get(type));
    }

    /**
     * getType feeds getColumnClass, which JTable uses to pick the cell renderer and sorting for
     * the column.
     */
    private abstract static class ValueProvider {
        private final String name;
        private final Class<?> type;

        public ValueProvider(String name, Class<?> type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public abstract Object getValue(Method method);
    }
}
