/*
 * Builds the Swing views of a calling-context tree and its methods and equivalence classes: a
 * JTree over an ExtendedTreeModel, tables that can be filtered, and label/value summary panels.
 * Trees and tables both ask the ProJectFrame for a popup menu for the clicked node or column-1
 * value, and show it only when one comes back. A double-click in a table runs the first item of
 * that menu. The model supplies the tree's labels, with JTree's default text as fallback, and
 * decides which child paths expand along with their parent. The methods table rebuilds a
 * MethodFilter from its search field and checkbox on every change.
 */
package nz.co.dalralix.project.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

import nz.co.dalralix.project.cct.Detail.DetailType;
import nz.co.dalralix.project.cct.DetailNode;
import nz.co.dalralix.project.cct.EquivalenceClass;
import nz.co.dalralix.project.cct.Filter;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Tree;
import nz.co.dalralix.project.cct.analyze.Filters;

public class ComponentFactory {
	/**
	 * Hides the root and shows root handles, so the model's top-level children appear as the first
	 * visible rows.
	 */
	public static JTree createTree(final ProJectFrame frame, final ExtendedTreeModel model) {
		final JTree tree = new JTree() {
			@Override
			public String convertValueToText(Object value, boolean selected,
					boolean expanded, boolean leaf, int row,
					boolean hasFocus) {
				// A null from the model means it has no label for this value, so JTree's default
				// text is used instead.
				String ret = model.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
				if(ret == null) {
					ret = super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
				}
				return ret;
			}
		};
		tree.setName(model.getName());
		tree.setModel(model);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setScrollsOnExpand(true);
		tree.setExpandsSelectedPaths(true);
		tree.setLargeModel(true);
		tree.addTreeExpansionListener(new TreeExpansionListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				Object last = event.getPath().getLastPathComponent();
				// Expands each child the model marks. expandPath fires this listener again for
				// that child, so auto-expansion cascades down through marked descendants.
				for(int i=0; i<model.getChildCount(last); i++) {
					TreePath child = event.getPath().pathByAddingChild(model.getChild(last, i));
					if(model.shouldAutoExpand(child)) {
						tree.expandPath(child);
					}
				}
			}
			@Override
			public void treeCollapsed(TreeExpansionEvent event) {}
		});
		tree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// The popup trigger is checked on both press and release because platforms differ
				// on which event carries it.
				if (e.isPopupTrigger()) {
					doPopup(e);
				}
			}
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					doPopup(e);
				}
			}
			private void doPopup(MouseEvent e) {
				TreePath path = tree.getClosestPathForLocation(e.getX(), e.getY());
				// The frame picks a menu for the node. With no row or a null menu the selection is
				// left unchanged.
				JPopupMenu menu = path == null ? null : frame.getPopupMenu(path.getLastPathComponent());
				if(menu != null) {
					tree.setSelectionPath(path);
					menu.show(tree, e.getX(), e.getY());
				}
				e.consume();
			}
		});
		return tree;
	}

	/**
	 * The search field and checkbox sit side by side above the table. A change to either rebuilds
	 * the filter from the current state of both, so the result is the same whichever one changed.
	 */
	public static Component createMethodsTable(final ProJectFrame frame, final MethodsTableModel model) {
		JPanel panel = new JPanel(new GridLayout(1,2));
		final JTextField search = new JTextField();
		final JCheckBox subsuming = new JCheckBox("Subsuming methods");
		search.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent event) {updateFilter();}
			public void removeUpdate(DocumentEvent event) {updateFilter();}
			// Attribute changes also rebuild the filter; the text is unchanged, so the rows stay
			// the same.
			public void changedUpdate(DocumentEvent event) {updateFilter();}
			
			private void updateFilter() {
				model.setFilter(new MethodFilter(subsuming.isSelected(), search.getText()));
			}
		});
		subsuming.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				model.setFilter(new MethodFilter(subsuming.isSelected(), search.getText()));
			}
		});
		panel.add(search);
		panel.add(subsuming);
		Component result = createTable(frame, model, panel);
		result.setName("Methods");
		return result;
	}

	public static Component createKlassesTable(final ProJectFrame frame, final EquivalenceClassTableModel model) {
		Component result = createTable(frame, model, null);
		result.setName("Klasses");
		return result;
	}

	/**
	 * Shared by both tables; the search panel is optional and is null for the classes table.
	 * Column 1 must hold the row's domain object, because popups and double-clicks hand it to the
	 * frame. The model also needs at least two columns for the width setting below.
	 */
	private static Component createTable(final ProJectFrame frame, TableModel model, JPanel search) {
		JPanel panel = new JPanel(new BorderLayout());
		if(search != null) {
			panel.add(search, BorderLayout.NORTH);
		}
		final JTable table = new JTable(model);
		table.getColumnModel().getColumn(1).setPreferredWidth(500);
		// With the auto-created sorter, JTable.getValueAt takes view rows, so the value handed to
		// the frame belongs to the clicked row even after sorting.
		table.setAutoCreateRowSorter(true);
		table.setRowSelectionAllowed(true);
		// Turning on both row and column selection gives cell selection, limited to one contiguous
		// block.
		table.setColumnSelectionAllowed(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		table.setDefaultRenderer(Count.class, new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				// Ignores the model value and draws the 1-based view row, so the # column numbers
				// rows in sorted order: the third visible row shows 3 whatever class sits there.
				super.getTableCellRendererComponent(table, row + 1, isSelected, hasFocus, row, column);
				setHorizontalAlignment(SwingConstants.RIGHT);
				return this;
			}
		});
		table.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Right-aligns String columns, which the models use for percentage text.
				setHorizontalAlignment(SwingConstants.RIGHT);
				return this;
			}
		});
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					doPopup(e);
				}
			}
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					doPopup(e);
				} else if(e.getClickCount() == 2) {
					doDefaultAction(e);
				}
			}
			private void doPopup(MouseEvent e) {
				int index = table.rowAtPoint(e.getPoint());
				Object userObject = table.getValueAt(index, 1);
				JPopupMenu menu = frame.getPopupMenu(userObject);
				if(menu != null) {
					// The row is selected before the menu appears, so the clicked row is
					// highlighted while the menu is open.
					table.setRowSelectionInterval(index, index);
					menu.show(table, e.getX(), e.getY());
				}
				e.consume();
			}
			private void doDefaultAction(MouseEvent e) {
				int index = table.rowAtPoint(e.getPoint());
				Object userObject = table.getValueAt(index, 1);
				JPopupMenu menu = frame.getPopupMenu(userObject);
				if(menu != null) {
					table.setRowSelectionInterval(index, index);
					((JMenuItem)menu.getComponent(0)).getAction().actionPerformed(null);
				}
				e.consume();
			}
		});
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Tree summary as label/value rows. Constraint w places the label, and c ends the row
	 * (REMAINDER). Percentages use the unique method count unless noted. Height, size and time are
	 * those of the current root, so they follow Set As Root.
	 */
	public static JPanel createSummaryPanel(Tree tree, DetailType type) {
		JPanel panel = new JPanel();
		panel.setName("Summary for " + type);
		panel.setLayout(new GridBagLayout());
		
		// w leaves the default gridwidth, so the value added next with c lands on the same row,
		// and c's REMAINDER then closes that row.
		GridBagConstraints w = new GridBagConstraints();
		w.fill = GridBagConstraints.HORIZONTAL;
		w.insets = new Insets(0,50,0,20);
		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,20,0,0);

		// This is the denominator for every percentage below except Hot Subsuming Methods.
		int totalMethods = tree.getMethods().size();

		panel.add(createLabel("Tree Height"), w);
		panel.add(createValue(String.valueOf(tree.getRoot().getHeight())), c);
		
		panel.add(createLabel("Subsuming Height"), w);
		panel.add(createValue(String.valueOf(tree.getRoot().getSubsumingHeight())), c);
		
		panel.add(createLabel("Tree Size"), w);
		panel.add(createValue(String.valueOf(tree.getRoot().getSize())), c);
		
		panel.add(createLabel("Subsuming Size"), w);
		panel.add(createValue(String.valueOf(tree.getSubsumingNodes())), c);
		
		panel.add(createLabel("Total Time"), w);
		panel.add(createValue(String.valueOf(tree.getRoot().getInclusive().get(type))), c);

		panel.add(createLabel("Unique Methods"), w);
		panel.add(createValue(String.valueOf(totalMethods)), c);
		
		panel.add(createLabel("Hot Methods"), w);
		panel.add(createValue(percentValue(tree.workOutHotMethods(type), totalMethods)), c);
		
		panel.add(createLabel("Single Node Methods"), w);
		panel.add(createValue(percentValue(tree.getSingleLocationMethods(), totalMethods)), c);
		
		panel.add(createLabel("Root Methods"), w);
		panel.add(createValue(percentValue(tree.getRootMethods(), totalMethods)), c);
		
		panel.add(createLabel("Leaf Methods"), w);
		panel.add(createValue(percentValue(tree.getLeafMethods(), totalMethods)), c);
		
		panel.add(createLabel("Single Parent Methods"), w);
		panel.add(createValue(percentValue(tree.getSingleParentMethods(), totalMethods)), c);
		
		panel.add(createLabel("Single Child Methods"), w);
		panel.add(createValue(percentValue(tree.getSingleChildMethods(), totalMethods)), c);

		panel.add(createLabel("Subsuming Methods"), w);
		panel.add(createValue(percentValue(tree.getSubsumingMethods(), totalMethods)), c);

		panel.add(createLabel("Hot Subsuming Methods"), w);
		// Measured against the subsuming methods rather than all methods: 3 hot out of 12
		// subsuming is a share of 12, whatever the unique total is.
		panel.add(createValue(percentValue(tree.workOutHotSubsumingMethods(type), tree.getSubsumingMethods())), c);
		
		panel.add(createLabel("4-CPD Methods"), w);
		panel.add(createValue(percentValue(tree.getFourCpdMethods(), totalMethods)), c);
		
		panel.add(createLabel("8-CPD Methods"), w);
		panel.add(createValue(percentValue(tree.getEightCpdMethods(), totalMethods)), c);
		
		panel.add(createLabel("Dominating Methods"), w);
		panel.add(createValue(percentValue(tree.getDominatingMethods(), totalMethods)), c);

		// Only the final row gets vertical weight. It absorbs the spare height and, anchored to
		// its top, keeps all the rows packed at the top of the panel.
		w.weighty = 1;
		w.anchor = GridBagConstraints.PAGE_START;
		c.weighty = 1;
		c.anchor = GridBagConstraints.PAGE_START;
		
		panel.add(createLabel("ProJect"), w);
		panel.add(createValue("by jsmith"), c);
		
		return panel;
	}

	/**
	 * Shows the count followed by Utils.percent of it against the total in parentheses; 12 of 48
	 * with percent text 25 reads "12 (25%)".
	 */
	private static String percentValue(int value, int totalMethods) {
		return String.valueOf(value) + " (" +Utils.percent(value, totalMethods) + "%)";
	}

	private static Component createLabel(String string) {
		JLabel label = new JLabel(string);
		label.setHorizontalAlignment(SwingConstants.TRAILING);
		label.setFont(Font.decode("Arial-BOLD-12"));
		return label;
	}

	private static Component createValue(String string) {
		JLabel label = new JLabel(string);
		label.setHorizontalAlignment(SwingConstants.LEADING);
		return label;
	}

	/**
	 * Uses the same two-constraint layout as the tree summary, for one method. Its times are
	 * percentages of the whole tree's inclusive time for type.
	 */
	public static JPanel createSummaryPanel(Method method, DetailType type) {
		JPanel panel = new JPanel();
		panel.setName("Summary");
		panel.setLayout(new GridBagLayout());

		GridBagConstraints w = new GridBagConstraints();
		w.fill = GridBagConstraints.HORIZONTAL;
		w.insets = new Insets(0,50,0,20);
		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,20,0,0);

		// Walks up from the method's first node to the tree root to get the total. A method with
		// no nodes would make next() throw NoSuchElementException.
		DetailNode root = method.iterator().next();
		while(!root.isRoot()) {root = root.getParent();}
		long total = root.getInclusive().get(type);

		panel.add(createLabel("Occurances"), w);
		panel.add(createValue(String.valueOf(method.getNodeCount())), c);
		
		panel.add(createLabel("Height"), w);
		panel.add(createValue(String.valueOf(method.getMaxHeight())), c);
		
		panel.add(createLabel("Effective Height"), w);
		panel.add(createValue(String.valueOf(method.getMaxEffectiveHeight())), c);
		
		panel.add(createLabel("Depth"), w);
		panel.add(createValue(String.valueOf(method.getMinDepth())), c);
		
		panel.add(createLabel("CPD"), w);
		panel.add(createValue(String.valueOf(method.getCommonParentDistance())), c);
		
		panel.add(createLabel("Common Parent"), w);
		panel.add(createValue(String.valueOf(method.getCommonParent())), c);
		
		panel.add(createLabel("Subsuming Height"), w);
		panel.add(createValue(String.valueOf(method.getSubsumingHeight())), c);
		
		panel.add(createLabel("Subsumed Height"), w);
		panel.add(createValue(String.valueOf(method.getSubsumedHeight())), c);

		panel.add(createLabel("Subsumed Size"), w);
		panel.add(createValue(String.valueOf(method.getSubsumedSize())), c);
		
		panel.add(createLabel("Parent Count"), w);
		panel.add(createValue(String.valueOf(method.getParentCount())), c);
		
		panel.add(createLabel("Child Count"), w);
		panel.add(createValue(String.valueOf(method.getChildCount())), c);
		
		panel.add(createLabel("Exclusive Time"), w);
		// Unlike the tree summary, these rows show only the text from Utils.percent, with no raw
		// value and no appended %.
		panel.add(createValue(String.valueOf(Utils.percent(method.getExclusive().get(type), total))), c);

		panel.add(createLabel("Inclusive Time"), w);
		panel.add(createValue(String.valueOf(Utils.percent(method.getInclusive().get(type), total))), c);

		panel.add(createLabel("Subsumed Time"), w);
		panel.add(createValue(String.valueOf(Utils.percent(method.getSubsumedTime().get(type), total))), c);

		w.weighty = 1;
		w.anchor = GridBagConstraints.PAGE_START;
		c.weighty = 1;
		c.anchor = GridBagConstraints.PAGE_START;
		
		panel.add(createLabel("ProJect"), w);
		panel.add(createValue("by jsmith"), c);
		
		return panel;
	}

	/**
	 * Occurrences here are the class's sub-trees. Times are relative to the root's inclusive time,
	 * reached from the class's method.
	 */
	public static JPanel createSummaryPanel(EquivalenceClass klass, DetailType type) {
		JPanel panel = new JPanel();
		panel.setName("Summary");
		panel.setLayout(new GridBagLayout());

		GridBagConstraints w = new GridBagConstraints();
		w.fill = GridBagConstraints.HORIZONTAL;
		w.insets = new Insets(0,50,0,20);
		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,20,0,0);

		DetailNode root = klass.getMethod().iterator().next();
		// Reaches the root by following parent links until none is left, which needs the method to
		// have at least one node.
		while(root.getParent() != null) {root = root.getParent();}
		long total = root.getInclusive().get(type);

		panel.add(createLabel("Occurances"), w);
		panel.add(createValue(String.valueOf(klass.getSubTrees().size())), c);
		
		panel.add(createLabel("Max Height"), w);
		panel.add(createValue(String.valueOf(klass.getHeight())), c);
		
		panel.add(createLabel("Parent Count"), w);
		panel.add(createValue(String.valueOf(klass.getParents().size())), c);
		
		panel.add(createLabel("Child Count"), w);
		panel.add(createValue(String.valueOf(klass.getChildren().size())), c);
		
		panel.add(createLabel("Exclusive Time"), w);
		panel.add(createValue(String.valueOf(Utils.percent(klass.getExclusive().get(type), total))), c);

		panel.add(createLabel("Inclusive Time"), w);
		panel.add(createValue(String.valueOf(Utils.percent(klass.getInclusive().get(type), total))), c);
		
		w.weighty = 1;
		w.anchor = GridBagConstraints.PAGE_START;
		c.weighty = 1;
		c.anchor = GridBagConstraints.PAGE_START;
		
		panel.add(createLabel("ProJect"), w);
		panel.add(createValue("by jsmith"), c);
		
		return panel;
	}

	/**
	 * Accepts a method only if it passes the subsuming filter when that box is ticked and, when
	 * search text is present, its toString contains that text. The match is case-sensitive.
	 */
	public static class MethodFilter implements Filter<Method> {
		private final boolean subsuming;
		private final String search;

		public MethodFilter(boolean subsuming, String search) {
			this.subsuming = subsuming;
			this.search = search;
		}

		public boolean accept(Method toClassify) {
			if(subsuming) {
				if(!Filters.SUBSUMING.accept(toClassify)) {
					return false;
				}
			}
			// A null or empty search applies no text test, so ticking the box alone lists exactly
			// the subsuming methods.
			if(search != null && search.length() > 0) {
				return toClassify.toString().contains(search);
			}
			return true;
		}
	}

}
