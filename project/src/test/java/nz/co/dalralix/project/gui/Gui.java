/*
 * Static helpers for the GUI tests. onEdt and run execute code on the Swing event thread and wait
 * for it. onEdt hands back the result, or rethrows on the caller's thread an Exception the code
 * raised. await polls a supplier there until it yields a value or the test fails. windows and
 * window select showing windows by type and title. find, tabs, titles and tab dig components out
 * of a window's component tree, and the two menuItem methods locate menu and popup entries by
 * their text. disposeAll closes every window between tests.
 */
package nz.co.dalralix.project.gui;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Drives the windows on the event thread and finds their parts.
 */
final class Gui {

	private Gui() {
	}

	/**
	 * invokeAndWait blocks until the callable has run, and the two AtomicReferences carry its
	 * result or Exception back out of the lambda. Only Exception is caught: an Error such as a
	 * failed assertion reaches invokeAndWait, which reports it wrapped in
	 * InvocationTargetException. The method must not be called on the event thread itself, where
	 * invokeAndWait throws an Error.
	 */
	static <T> T onEdt(Callable<T> callable) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/**
	 * Same blocking hand-off as onEdt, for code with no result.
	 */
	static void run(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	/** Polls, on the event thread, until the supplier gives a value. */
	static <T> T await(Supplier<T> supplier) throws Exception {
		// Up to 100 tries 50 ms apart, about five seconds plus the time spent on the event thread.
		// fail throws, and its generic return only satisfies the compiler.
		for (int i = 0; i < 100; i++) {
			T value = onEdt(supplier::get);
			if (value != null) {
				return value;
			}
			Thread.sleep(50);
		}
		return fail("timed out");
	}

	/**
	 * Keeps only showing windows of the requested type. A non-null title is read through a Frame
	 * cast, so dialog lookups pass null.
	 */
	static <T extends Window> List<T> windows(Class<T> type, String title) {
		List<T> found = new ArrayList<>();
		for (Window window : Window.getWindows()) {
			if (type.isInstance(window) && window.isShowing()
					&& (title == null || title.equals(((java.awt.Frame) window).getTitle()))) {
				found.add(type.cast(window));
			}
		}
		return found;
	}

	static <T extends Window> T window(Class<T> type, String title) throws Exception {
		// Builds the list twice per poll and returns the first match in Window.getWindows order.
		return await(() -> windows(type, title).isEmpty() ? null : windows(type, title).get(0));
	}

	/**
	 * Depth-first and pre-order: a matching container is returned before its children are
	 * searched. Returns null when nothing matches.
	 */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> predicate) {
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && predicate.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, predicate);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static JTabbedPane tabs(Container root) {
		// The first JTabbedPane in that depth-first order, so nested tab panes are never reached.
		return find(root, JTabbedPane.class, pane -> true);
	}

	static List<String> titles(JTabbedPane pane) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pane.getTabCount(); i++) {
			titles.add(pane.getTitleAt(i));
		}
		return titles;
	}

	/** The tab's component inside the scroll pane that addTab wraps it in. */
	static Component tab(JTabbedPane pane, String title) {
		// The title must name an existing tab wrapped in a JScrollPane; otherwise indexOfTab gives
		// -1 or the cast fails, and the call throws.
		return ((javax.swing.JScrollPane) pane.getComponentAt(pane.indexOfTab(title))).getViewport().getView();
	}

	/**
	 * Takes the first top-level menu with that text and its first item with that text. getItem
	 * yields null for entries that are not menu items, such as separators, hence the null check.
	 */
	static JMenuItem menuItem(JMenuBar bar, String menu, String item) {
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu candidate = bar.getMenu(i);
			if (candidate.getText().equals(menu)) {
				for (int j = 0; j < candidate.getItemCount(); j++) {
					if (candidate.getItem(j) != null && item.equals(candidate.getItem(j).getText())) {
						return candidate.getItem(j);
					}
				}
			}
		}
		return fail("no " + menu + " > " + item);
	}

	/**
	 * Looks only at the popup's direct components.
	 */
	static JMenuItem menuItem(JPopupMenu popup, String item) {
		for (Component component : popup.getComponents()) {
			if (component instanceof JMenuItem && item.equals(((JMenuItem) component).getText())) {
				return (JMenuItem) component;
			}
		}
		return fail("no popup item " + item);
	}

	/**
	 * Disposes every window the application has created, hidden ones included, and waits until the
	 * event thread has done so.
	 */
	static void disposeAll() throws Exception {
		run(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}
}
