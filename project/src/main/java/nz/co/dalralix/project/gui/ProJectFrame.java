/*
 * Main window for one call tree. It builds a fixed set of analysis tabs from the tree, rebuilds
 * them whenever the tree reports a change, and offers menus to open, save, switch look and feel,
 * and reopen the same tree under another detail type. Loading tries the serialized format first
 * and falls back to a second parser. Popup menus for tree and table items are produced here, each
 * ending with the shared Close Tab action.
 */
package nz.co.dalralix.project.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.parsers.ParserConfigurationException;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.EquivalenceClass;
import nz.co.dalralix.project.cct.JProfilerParser;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Node;
import nz.co.dalralix.project.cct.Serializer;
import nz.co.dalralix.project.cct.Tree;
import nz.co.dalralix.project.cct.analyze.Filters;
import nz.co.dalralix.project.trevis.TrevisPanel;

import org.xml.sax.SAXException;

/**
 * Main JFrame. Shows all the components.
 */
public class ProJectFrame extends JFrame {

    /**
     * Starting directory for both open choosers, this one and the launcher's; the save chooser
     * starts in the working directory instead.
     */
    public static final String PATHNAME = "/Users/jdoe/Code/ProJect/ThreadDumpAnalyser/data";

    private final JTabbedPane tabbedPane;
    private final Tree tree;
    /**
     * Fixed for the frame's life; a different detail type means a new frame opened from the State
     * menu.
     */
    private final Detail.DetailType type;
    private final String name;

    /**
     * tree may be null, which gives a frame with menus but no tabs. When a tree is present, the
     * tabs are rebuilt whenever it reports a change, until the frame is closed.
     */
    public ProJectFrame(String name, Tree tree, Detail.DetailType type) {
        super("ProJect: " + name);
        tabbedPane = new JTabbedPane();
        this.name = name;
        this.type = type;
        this.tree = tree;
        // Dispose rather than hide, so windowClosed fires and the tree listener below is removed.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        setJMenuBar(createMenuBar());

        if (tree != null) {
            buildTreeComponents(tree, type);
            final Tree.TreeChangeListener listener = new Tree.TreeChangeListener() {
                @Override
                public void treeChanged() {
                    // Uses the frame's own type, so every rebuild keeps the detail type this frame
                    // was opened with.
                    buildTreeComponents(tree, ProJectFrame.this.type);
                }
            };
            tree.addListener(listener);
            // a closed frame stops following the tree that other frames still share
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    tree.removeListener(listener);
                }
            });
        }
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        setExtendedState(JFrame.MAXIMIZED_BOTH);
    }

    public Tree getTree() {
        return tree;
    }

    private void buildTreeComponents(Tree cct, Detail.DetailType type) {
        // Clearing first means each rebuild brings back any tabs the user closed.
        tabbedPane.removeAll();

        // Tab order is summary, call tree, methods table, classes table, visualisation, then the
        // subsuming view.
        addTab(ComponentFactory.createSummaryPanel(cct, this.type));
        addTab(ComponentFactory.createTree(this, new NodeTreeModel("CCT", cct.getRoot(), this.type)));
        addTab(ComponentFactory.createMethodsTable(this, new MethodsTableModel(cct, this.type)));
        addTab(ComponentFactory.createKlassesTable(this, new EquivalenceClassTableModel(cct, this.type)));
        addTab(new TrevisPanel(cct, type));
        // The tree itself serves as root here, and only nodes the subsuming filter accepts are
        // shown.
        addTab(ComponentFactory.createTree(this, new FilteredNodeTreeModel("Subsuming", cct, this.type, Filters.SUBSUMING)));
    }

    private void addTab(Component component) {
        // The tab title comes from the component's name, and each component is wrapped in a scroll
        // pane.
        tabbedPane.add(component.getName(), new JScrollPane(component));
    }

    // GUI Methods

    protected JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(createFileMenu());
        menuBar.add(createLookAndFeelMenu());
        menuBar.add(createDetailTypeMenu());
        return menuBar;
    }

    protected JMenu createFileMenu() {
        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);

        menu.add(new AbstractAction("Open") {
            {
                putValue(MNEMONIC_KEY, KeyEvent.VK_O);
                // The accelerator uses the platform's menu shortcut modifier, for example Command
                // on macOS and Control elsewhere.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                openNewFile();
            }
        });

        menu.add(new AbstractAction("Save") {
            {
                putValue(MNEMONIC_KEY, KeyEvent.VK_S);
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                saveFile();
            }
        });

        // closeTab is declared further down, but all field initializers run before the constructor
        // body, so it is set by the time this menu is built. The same Action instance is shared
        // with every popup menu.
        menu.add(closeTab);
        return menu;
    }

    private JMenu createLookAndFeelMenu() {
        JMenu menu = new JMenu("LAF");
        for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            menu.add(new JMenuItem(new AbstractAction(info.getName()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        UIManager.setLookAndFeel(info.getClassName());
                        // Updates every open window of the application, not only this frame, since
                        // the look and feel is global.
                        for (Window window : Window.getWindows()) {
                            SwingUtilities.updateComponentTreeUI(window);
                        }
                    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1) {
                        // A failed switch is only printed to standard error.
                        e1.printStackTrace();
                    }
                }
            }));
        }
        return menu;
    }

    protected JMenu createDetailTypeMenu() {
        JMenu menu = new JMenu("State");
        menu.setMnemonic(KeyEvent.VK_S);

        for (final Detail.DetailType detailType : Detail.DetailType.values()) {
            menu.add(new AbstractAction(detailType.name()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Opens a further frame on the same tree object; both frames then listen to
                    // it, and this frame stays open.
                    ProJectFrame.open(name, tree, detailType);
                }
            });
        }
        return menu;
    }

    // Actions

    private final Action closeTab = new AbstractAction("Close Tab") {
        {
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Component selectedComponent = tabbedPane.getSelectedComponent();
            // Does nothing when no tab is open.
            if (selectedComponent != null) {
                tabbedPane.remove(selectedComponent);
            }
        }
    };

    // Popup Menus

    public JPopupMenu getPopupMenu(Object o) {
        // The order of these tests decides which menu an object gets if it matches more than one.
        // Any other object gets null, so callers must check for it.
        JPopupMenu menu;
        if (o instanceof Method) {
            menu = new MethodPopupMenu(this, (Method)o, type);
        } else if (o instanceof EquivalenceClass) {
            menu = new EquivalenceClassPopupMenu(this, (EquivalenceClass)o, type);
        } else if (o instanceof Node) {
            menu = new NodePopupMenu(this, (Node<?>)o, type);
        } else {
            menu = null;
        }
        if (menu != null) {
            // Every non-null menu ends with a separator and the shared Close Tab action.
            menu.addSeparator();
            menu.add(closeTab);
        }
        return menu;
    }

    // Loading

    private void openNewFile() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(PATHNAME));
        int retVal = fileChooser.showOpenDialog(this);
        if (retVal == JFileChooser.APPROVE_OPTION) {
            open(fileChooser.getSelectedFile(), type);
        }
    }

    /**
     * Any exception from the first attempt, including one thrown while building the frame,
     * triggers the second parser. If both fail, only the first attempt's stack trace is printed
     * and no frame opens.
     */
    public static void open(File file, Detail.DetailType detailType) {
        try {
            open(file.getName(), load(file), detailType);
        } catch (Exception e) {
            try {
                open(file.getName(), loadJProfiler(file), detailType);
            } catch (Exception e1) {
                e.printStackTrace();
            }
        }
    }

    private static Tree loadJProfiler(File file) throws ParserConfigurationException, SAXException, IOException {
        // try-with-resources closes the stream on success and on failure alike.
        try (InputStream inputStream = new FileInputStream(file)) {
            return JProfilerParser.parse(inputStream);
        }
    }

    private static Tree load(File file) throws IOException {
        System.out.println("Loading data from file: " + file.getCanonicalPath());
        try (InputStream inputStream = new FileInputStream(file)) {
            return Serializer.deserialize(inputStream);
        }
    }

    /**
     * Every successful load gets its own new, visible frame.
     */
    private static void open(String name, Tree tree, Detail.DetailType detailType) {
        new ProJectFrame(name, tree, detailType).setVisible(true);
    }

    // Saving

    private void saveFile() {
        JFileChooser fileChooser = new JFileChooser();
        // Unlike opening, saving starts in the process's working directory.
        fileChooser.setCurrentDirectory(new File("."));
        int retVal = fileChooser.showSaveDialog(this);
        if (retVal == JFileChooser.APPROVE_OPTION) {
            try {
                // Write failures are only printed; the user sees no dialog.
                save(fileChooser.getSelectedFile());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void save(File file) throws IOException {
        try (OutputStream outputStream = new FileOutputStream(file)) {
            // Writes this frame's tree with the same Serializer that load uses to read.
            Serializer.serialize(tree, outputStream);
        }
    }
}
