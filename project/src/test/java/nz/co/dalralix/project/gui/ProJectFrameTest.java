/*
 * Runs the analyser end to end in real Swing windows, starting either through LaunchGUI or through
 * ProJectFrame.open on a tree file saved before each test. Each step drives menus, popup menus,
 * tables and trees on the event thread through the Gui helpers. The checks cover tab titles, the
 * figures in the summary tab, what opens in new frames, and saved or reopened trees. Windows are
 * found by title, so every test disposes all windows afterwards. The look and feel is global
 * state, so a test that changes it restores Metal before it ends.
 */
package nz.co.dalralix.project.gui;

import static nz.co.dalralix.project.cct.TreeFixtures.node;
import static nz.co.dalralix.project.cct.TreeFixtures.xml;
import static nz.co.dalralix.project.gui.Gui.await;
import static nz.co.dalralix.project.gui.Gui.find;
import static nz.co.dalralix.project.gui.Gui.menuItem;
import static nz.co.dalralix.project.gui.Gui.onEdt;
import static nz.co.dalralix.project.gui.Gui.run;
import static nz.co.dalralix.project.gui.Gui.tab;
import static nz.co.dalralix.project.gui.Gui.tabs;
import static nz.co.dalralix.project.gui.Gui.titles;
import static nz.co.dalralix.project.gui.Gui.window;
import static nz.co.dalralix.project.gui.Gui.windows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import ch.usi.inf.sape.trevis.swing.TreeView;
import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.Detail.DetailType;
import nz.co.dalralix.project.cct.DetailNode;
import nz.co.dalralix.project.cct.Serializer;
import nz.co.dalralix.project.cct.Tree;
import nz.co.dalralix.project.cct.TreeFixtures;

/**
 * The analyser's jobs, through ProJectFrame as LaunchGUI starts it, in real windows.
 */
class ProJectFrameTest {

	/**
	 * The tab titles, in order, of a fresh frame opened for TOTAL.
	 */
	private static final List<String> SIX_TABS = Arrays.asList("Summary for TOTAL", "CCT", "Methods", "Klasses",
			"TreVis All", "Subsuming");

	/**
	 * JUnit fills this with a new temporary directory for each test.
	 */
	@TempDir
	Path dir;

	/**
	 * The sample fixture written to dir before each test; the frames load it from there.
	 */
	private File sample;

	/**
	 * Saving runs before every test so each one opens a fresh copy of the sample file.
	 */
	@BeforeEach
	void saveSample() throws Exception {
		sample = TreeFixtures.save(TreeFixtures.sample(), dir.resolve("sample.tree").toFile());
	}

	/**
	 * window returns the first showing match, so a frame left over with the same title would be
	 * picked up by the next test.
	 */
	@AfterEach
	void closeWindows() throws Exception {
		Gui.disposeAll();
	}

	/**
	 * Opens through the same call the application uses, then waits for the showing frame titled
	 * "ProJect: " plus the file name.
	 */
	private static ProJectFrame open(File file) throws Exception {
		ProJectFrame.open(file, DetailType.TOTAL);
		return sized(window(ProJectFrame.class, "ProJect: " + file.getName()));
	}

	/**
	 * A fixed 1200 by 800 frame gives the later cell rectangles and tooltip points a known layout.
	 */
	private static ProJectFrame sized(ProJectFrame frame) throws Exception {
		// no window manager maximises the frame here
		run(() -> {
			frame.setSize(1200, 800);
			frame.validate();
		});
		return frame;
	}

	/**
	 * The first tab is a panel of JLabels in label and value pairs. The loop stops one short of
	 * the end so that i + 1 stays in range. It returns the text after the matching label, or null
	 * when no label matches.
	 */
	private static String summary(ProJectFrame frame, String label) throws Exception {
		return onEdt(() -> {
			Container panel = (Container) tab(tabs(frame), tabs(frame).getTitleAt(0));
			Component[] components = panel.getComponents();
			for (int i = 0; i < components.length - 1; i++) {
				if (label.equals(((JLabel) components[i]).getText())) {
					return ((JLabel) components[i + 1]).getText();
				}
			}
			return null;
		});
	}

	/**
	 * The first node that the method records, which for the sample fixture is its first occurrence
	 * in the file.
	 */
	private static DetailNode first(Tree tree, String className, String methodName) {
		return tree.getMethod(className, methodName, "()V").getNode(0);
	}

	/**
	 * Builds the popup that the frame would show for a row object, a node or a method, and clicks
	 * the item without showing the menu.
	 */
	private static void click(ProJectFrame frame, Object row, String item) throws Exception {
		run(() -> menuItem(frame.getPopupMenu(row), item).doClick());
	}

	/**
	 * Sends a MOUSE_RELEASED event five pixels inside column 1 of the row. A popup trigger uses
	 * the right-button mask and BUTTON3; clicks is 2 for a double click.
	 */
	private static void mouse(JTable table, int row, int clicks, boolean popupTrigger) throws Exception {
		run(() -> {
			Rectangle cell = table.getCellRect(row, 1, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
					popupTrigger ? InputEvent.BUTTON3_DOWN_MASK : 0, cell.x + 5, cell.y + 5, clicks, popupTrigger,
					popupTrigger ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
		});
	}

	/**
	 * Waits for a TabbedFrame with that title and returns its tab titles.
	 */
	private static List<String> tabbedFrame(String title) throws Exception {
		TabbedFrame frame = window(TabbedFrame.class, title);
		return onEdt(() -> titles(tabs(frame)));
	}

	@Test
	void startingOnATreeFileShowsTheSixTabsAndTheTreeFigures() throws Exception {
		// The path argument goes straight to LaunchGUI.main, as on the command line.
		LaunchGUI.main(new String[] { sample.getPath() });
		ProJectFrame frame = sized(window(ProJectFrame.class, "ProJect: sample.tree"));

		assertEquals(SIX_TABS, onEdt(() -> titles(tabs(frame))));
		assertEquals("7", summary(frame, "Tree Size"));
		assertEquals("3", summary(frame, "Tree Height"));
		// Total time 10 + 40 + 20 + 25 + 2 + 3 = 100; one subsuming method of five unique ones
		// gives 20.000%.
		assertEquals("100", summary(frame, "Total Time"));
		assertEquals("5", summary(frame, "Unique Methods"));
		assertEquals("1 (20.000%)", summary(frame, "Subsuming Methods"));
	}

	@Test
	void aJProfilerExportOpensThroughTheFallback() throws Exception {
		// This export has real times and counts, so opening it takes the parser fallback rather
		// than the saved-tree format.
		File export = dir.resolve("export.xml").toFile();
		Files.writeString(export.toPath(), "<tree>\n"
				+ " <node leaf=\"false\" class=\"a.Main\" methodName=\"main\" methodSignature=\"([Ljava/lang/String;)V\" time=\"100\" count=\"1\" selfTime=\"10\" thread=\"main\">\n"
				+ "  <node leaf=\"false\" class=\"a.Work\" methodName=\"run\" methodSignature=\"()V\" time=\"60\" count=\"3\" selfTime=\"40\" thread=\"main\">\n"
				+ "   <node leaf=\"true\" class=\"a.Util\" methodName=\"calc\" methodSignature=\"(I)I\" time=\"20\" count=\"7\" selfTime=\"20\" thread=\"main\"/>\n"
				+ "  </node>\n"
				+ "  <node leaf=\"true\" class=\"a.Util\" methodName=\"calc\" methodSignature=\"(I)I\" time=\"30\" count=\"2\" selfTime=\"30\" thread=\"main\"/>\n"
				+ " </node>\n"
				+ "</tree>\n");
		Tree tree = open(export).getTree();

		assertEquals(100, tree.getRoot().getInclusive().get(DetailType.TOTAL));
		assertEquals(13, tree.getRoot().getInclusive().get(DetailType.COUNT));
		assertEquals(2, tree.getMethod("a.Util", "calc", "(I)I").getNodeCount());
	}

	/**
	 * The timeout runs the test on a separate thread, so a hang while opening a recursive tree
	 * fails after 20 seconds.
	 */
	@Test
	@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void aTopLevelMethodThatCallsItselfOrItsPartnerOpens() throws Exception {
		File rec = dir.resolve("rec.xml").toFile();
		Files.writeString(rec.toPath(), xml(node("a.Rec", "go", 10, node("a.Rec", "go", 20, node("a.Util", "calc", 20)))));
		File mutual = dir.resolve("mutual.xml").toFile();
		Files.writeString(mutual.toPath(),
				xml(node("m.A", "a", 10, node("m.B", "b", 10, node("m.A", "a", 10, node("m.C", "c", 5))))));

		// Inclusive times: 10 + 20 + 20 = 50 for the self call, and 10 + 10 + 10 + 5 = 35 for the
		// pair.
		assertEquals(50, open(rec).getTree().getRoot().getInclusive().get(DetailType.TOTAL));
		assertEquals(35, open(mutual).getTree().getRoot().getInclusive().get(DetailType.TOTAL));
	}

	@Test
	void saveWritesAFileThatOpensAgainToTheSameTree() throws Exception {
		ProJectFrame frame = open(sample);
		File saved = dir.resolve("saved.tree").toFile();
		// invokeLater is used because Save opens a modal file chooser; invokeAndWait would block
		// until the dialog closed. await then polls the showing dialogs for the chooser.
		javax.swing.SwingUtilities.invokeLater(() -> menuItem(frame.getJMenuBar(), "File", "Save").doClick());
		JFileChooser chooser = await(() -> {
			for (JDialog dialog : windows(JDialog.class, null)) {
				JFileChooser found = find(dialog, JFileChooser.class, c -> true);
				if (found != null) {
					return found;
				}
			}
			return null;
		});
		// Picks the target file and approves it as a user would.
		run(() -> {
			chooser.setSelectedFile(saved);
			chooser.approveSelection();
		});
		// Waits until no dialog is showing before the saved file is read.
		await(() -> windows(JDialog.class, null).isEmpty() ? saved : null);

		// The file must open in a new frame and also deserialize directly to the same method
		// count.
		Tree reopened = open(saved).getTree();
		assertEquals(frame.getTree().getSize(), reopened.getSize());
		assertEquals(frame.getTree().getInclusive(), reopened.getInclusive());
		try (InputStream input = new FileInputStream(saved)) {
			assertEquals(frame.getTree().getMethods().size(), Serializer.deserialize(input).getMethods().size());
		}
	}

	@Test
	void theStateMenuOpensTheTreeForAnotherTypeInANewWindow() throws Exception {
		// The new frame gets the same title, so both are listed; the second one shows WAITING, and
		// both share an equal tree.
		ProJectFrame frame = open(sample);
		run(() -> menuItem(frame.getJMenuBar(), "State", "WAITING").doClick());

		List<ProJectFrame> frames = onEdt(() -> windows(ProJectFrame.class, "ProJect: sample.tree"));
		assertEquals(2, frames.size());
		assertEquals("Summary for WAITING", onEdt(() -> tabs(frames.get(1)).getTitleAt(0)));
		assertEquals("Summary for TOTAL", onEdt(() -> tabs(frame).getTitleAt(0)));
		assertEquals(frame.getTree(), frames.get(1).getTree());
	}

	@Test
	void theLafMenuRestylesTheOpenWindows() throws Exception {
		// Switching to Nimbus must restyle the open frame's menu bar with a Synth UI.
		ProJectFrame frame = open(sample);
		try {
			run(() -> menuItem(frame.getJMenuBar(), "LAF", "Nimbus").doClick());
			assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
			assertTrue(onEdt(() -> frame.getJMenuBar().getUI().getClass().getName()).contains("Synth"));
		} finally {
			// UIManager is global, so Metal is put back for the tests that follow.
			UIManager.setLookAndFeel(new MetalLookAndFeel());
		}
	}

	@Test
	void closeTabRemovesTheSelectedTabFromTheMenuAndFromAPopup() throws Exception {
		// Close Tab removes the selected tab; Methods is selected first so that it is the one
		// removed.
		ProJectFrame frame = open(sample);
		JTabbedPane pane = onEdt(() -> tabs(frame));
		run(() -> pane.setSelectedIndex(pane.indexOfTab("Methods")));
		run(() -> menuItem(frame.getJMenuBar(), "File", "Close Tab").doClick());
		assertEquals(-1, (int) onEdt(() -> pane.indexOfTab("Methods")));

		run(() -> pane.setSelectedIndex(pane.indexOfTab("CCT")));
		// The popup for the tree root ends with Close Tab, and clicking it removes the CCT tab
		// that is now selected, leaving four tabs.
		JPopupMenu popup = onEdt(() -> frame.getPopupMenu(frame.getTree().getRoot()));
		assertEquals("Close Tab", ((javax.swing.JMenuItem) popup.getComponent(popup.getComponentCount() - 1)).getText());
		click(frame, frame.getTree().getRoot(), "Close Tab");
		assertEquals(Arrays.asList("Summary for TOTAL", "Klasses", "TreVis All", "Subsuming"), onEdt(() -> titles(pane)));
	}

	@Test
	void theCctTabShowsTimesAndExpandingARowExpandsItsHeavyChildren() throws Exception {
		ProJectFrame frame = open(sample);
		// The row text shows the inclusive time with its percentage, then the exclusive time with
		// its percentage, followed by further node figures.
		JTree tree = onEdt(() -> (JTree) tab(tabs(frame), "CCT"));
		Tree cct = frame.getTree();
		DetailNode main = first(cct, "a.Main", "main");
		String text = onEdt(() -> tree.convertValueToText(main, false, false, false, 0, false));
		assertEquals(String.format("a.Main.main()V 100 - %2.2f%% (10 - %2.2f%%) 1 2 6 6 true", 100.0, 10.0), text);

		// Row 0 is main. Expanding it also expands a.Work.run, 60 of the 100, but not a.Log.debug,
		// which holds 5.
		run(() -> tree.expandRow(0));
		TreePath mainPath = new TreePath(new Object[] { cct, main });
		assertTrue(onEdt(() -> tree.isExpanded(mainPath.pathByAddingChild(first(cct, "a.Work", "run")))));
		assertFalse(onEdt(() -> tree.isExpanded(mainPath.pathByAddingChild(first(cct, "a.Log", "debug")))));
	}

	@Test
	void theMethodsTabFiltersSortsAndInspectsOnDoubleClick() throws Exception {
		// All five unique methods are listed at first.
		ProJectFrame frame = open(sample);
		Container methods = onEdt(() -> (Container) tab(tabs(frame), "Methods"));
		JTable table = find(methods, JTable.class, t -> true);
		JTextField search = find(methods, JTextField.class, t -> true);
		JCheckBox subsuming = find(methods, JCheckBox.class, c -> true);
		assertEquals(5, (int) onEdt(table::getRowCount));

		// "n" matches only a.Main.main and a.Work.run; the subsuming box then leaves main alone.
		run(() -> search.setText("n"));
		assertEquals(2, (int) onEdt(table::getRowCount));
		run(() -> subsuming.setSelected(true));
		assertEquals(1, (int) onEdt(table::getRowCount));
		assertEquals("a.Main.main()V", onEdt(() -> table.getValueAt(0, 1).toString()));

		run(() -> subsuming.setSelected(false));
		run(() -> search.setText(""));
		// Sorting column 1 ascending puts a.Log.debug first, and a double click opens its
		// inspection frame.
		run(() -> table.getRowSorter().toggleSortOrder(1));
		assertEquals("a.Log.debug()V", onEdt(() -> table.getValueAt(0, 1).toString()));
		mouse(table, 0, 2, false);
		assertEquals("Summary", tabbedFrame("a.Log.debug()V").get(0));
	}

	@Test
	void inspectMethodOpensItsFiveTabs() throws Exception {
		ProJectFrame frame = open(sample);
		// Inspect Method on calc opens a frame titled with the method and five tabs.
		click(frame, frame.getTree().getMethod("a.Util", "calc", "()V"), "Inspect Method");
		assertEquals(Arrays.asList("Summary", "Callers", "Sub-trees", "Aggregated", "Visualise Aggregated"),
				tabbedFrame("a.Util.calc()V"));
	}

	@Test
	void setAsRootRebuildsTheTabsForTheNodeAndShowAllBringsTheTreeBack() throws Exception {
		ProJectFrame frame = open(sample);
		// The copy keeps the one-percent figures so that they can be compared after the tree is
		// restored.
		Detail onePercentMethods = frame.getTree().getOnePercentMethods().copy();
		DetailNode run = first(frame.getTree(), "a.Work", "run");
		// Set As Root on a.Work.run leaves run and calc: size 2 and time 40 + 20 = 60. The same
		// six tabs are rebuilt, with run as the CCT root.
		click(frame, run, "Set As Root");
		assertEquals("2", summary(frame, "Tree Size"));
		assertEquals("60", summary(frame, "Total Time"));
		assertEquals(SIX_TABS, onEdt(() -> titles(tabs(frame))));
		assertEquals(run, onEdt(() -> ((JTree) tab(tabs(frame), "CCT")).getModel().getRoot()));
		// the new root's method, whose node now has no parent, still aggregates
		click(frame, run.getMethod(), "Inspect Method");
		assertEquals("Aggregated", tabbedFrame("a.Work.run()V").get(3));

		// Show All brings back the full tree: size 7, the Tree as CCT root and the one-percent
		// figures unchanged.
		click(frame, run, "Show All");
		assertEquals("7", summary(frame, "Tree Size"));
		assertEquals(frame.getTree(), onEdt(() -> ((JTree) tab(tabs(frame), "CCT")).getModel().getRoot()));
		assertEquals(onePercentMethods, frame.getTree().getOnePercentMethods());
	}

	@Test
	void visualiseShowsTheNodesSubtree() throws Exception {
		ProJectFrame frame = open(sample);
		// Visualise opens a TabbedFrame with a single TreVis tab that holds a TreeView.
		click(frame, first(frame.getTree(), "a.Work", "run"), "Visualise");
		TabbedFrame view = window(TabbedFrame.class, "Single node of a.Work.run()V");
		assertEquals(Arrays.asList("TreVis"), onEdt(() -> titles(tabs(view))));
		assertNotNull(onEdt(() -> find(view, TreeView.class, v -> true)));
	}

	@Test
	void theTrevisTabDrawsTheTreeWithTooltipsFromTheAttributes() throws Exception {
		ProJectFrame frame = open(sample);
		TreeView view = onEdt(() -> find((Container) tab(tabs(frame), "TreVis All"), TreeView.class, v -> true));
		// At 1000 by 400, the point (5, 25) is expected to fall on main's node. The tooltip lists
		// the method with its exclusive and inclusive times.
		run(() -> view.setSize(1000, 400));
		String tooltip = onEdt(() -> view.getToolTipText(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, 5, 25, 0, false)));
		assertEquals("<html><b>a.Main.main()V</b><br>Exclusive: <b>10</b><br>Inclusive: <b>100", tooltip);
	}

	@Test
	void theSubsumingTabSkipsSubsumedNodes() throws Exception {
		Tree deep = TreeFixtures.deep();
		// The frame is built directly on the event thread, without a file.
		ProJectFrame frame = onEdt(() -> new ProJectFrame("deep", deep, DetailType.TOTAL));
		JTree subsuming = onEdt(() -> (JTree) tab(tabs(frame), "Subsuming"));
		DetailNode top = first(deep, "d.T", "top");
		DetailNode x = first(deep, "d.X", "x");

		// The Subsuming view has top as the tree's only child and X's two nodes as top's children,
		// skipping the subsumed d.A and d.B chains. There x is a leaf, while the CCT still shows
		// d.C.m1 under it.
		assertEquals(1, subsuming.getModel().getChildCount(deep));
		assertEquals(2, subsuming.getModel().getChildCount(top));
		assertEquals(x, subsuming.getModel().getChild(top, 0));
		assertTrue(subsuming.getModel().isLeaf(x));
		assertEquals(1, ((JTree) onEdt(() -> tab(tabs(frame), "CCT"))).getModel().getChildCount(x));
	}

	@Test
	void theKlassesTabListsTheClassesAndItsPopupInspectsOne() throws Exception {
		// The Klasses table lists two classes, with 2 and 1 in column 2, the same grouping that
		// EquivalenceClassTest checks.
		ProJectFrame frame = open(TreeFixtures.save(TreeFixtures.klasses(), dir.resolve("klasses.tree").toFile()));
		JTable table = onEdt(() -> find((Container) tab(tabs(frame), "Klasses"), JTable.class, t -> true));
		assertEquals(2, (int) onEdt(table::getRowCount));
		assertEquals(2, onEdt(() -> table.getValueAt(0, 2)));
		assertEquals(1, onEdt(() -> table.getValueAt(1, 2)));
		run(() -> table.getRowSorter().toggleSortOrder(1));
		assertEquals("k.Task.run()V", onEdt(() -> table.getValueAt(0, 1).toString()));

		// The Klasses tab is selected so that the table is showing when the right-click arrives.
		// The shown popup is then found through the menu selection path.
		run(() -> tabs(frame).setSelectedIndex(tabs(frame).indexOfTab("Klasses")));
		mouse(table, 0, 1, true);
		JPopupMenu popup = await(() -> {
			for (MenuElement element : MenuSelectionManager.defaultManager().getSelectedPath()) {
				if (element instanceof JPopupMenu) {
					return (JPopupMenu) element;
				}
			}
			return null;
		});
		run(() -> menuItem(popup, "Inspect").doClick());
		// Inspect on a class opens a frame with four tabs, among them the shared tree and its
		// view.
		assertEquals(Arrays.asList("Summary", "Sub-trees", "Shared", "Visualise Shared"), tabbedFrame("k.Task.run()V"));
	}

	@Test
	void percentShowsThreeDecimals() {
		// Three decimals, with at least two digits before the point: 1 of 3 is 33.333, 5 of 1000
		// is 00.500, and 7 of 7 is 100.000.
		assertEquals("33.333", Utils.percent(1, 3));
		assertEquals("00.500", Utils.percent(5, 1000));
		assertEquals("100.000", Utils.percent(7, 7));
	}
}
