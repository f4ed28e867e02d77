/*
 * A disposable window that shows each given component in its own scrolled tab, titled with the
 * component's name.
 */
package nz.co.dalralix.project.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class TabbedFrame extends JFrame {
    private final JTabbedPane tabbedPane = new JTabbedPane();

    public TabbedFrame(String name) {
        super(name);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        setSize(800, 600);
        setLocationByPlatform(true);
    }

    public void openTab(Component component) {
        // The tab title is the component's name, which TrevisPanel sets from its tree name.
        tabbedPane.add(component.getName(), new JScrollPane(component));
    }
}
