/*
 * Abstract JFrame subclass that adds no members of its own.
 */
package nz.co.dalralix.project.gui;

import javax.swing.JFrame;

public abstract class SimpleFrame extends JFrame {
}
