/*
 * Stand-in for the Trevis tree-visualisation library, which no package registry serves. Written
 * from this project's callers, with only the members they use.
 */
package ch.usi.inf.sape.trevis.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import ch.usi.inf.sape.trevis.model.ContextTree;
import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.BooleanAttribute;
import ch.usi.inf.sape.trevis.model.attribute.LongAttribute;
import ch.usi.inf.sape.trevis.model.attribute.StringAttribute;

/**
 * Draws a tree as an icicle, whichever renderer is given: one row per depth, the root across the
 * whole width and each child a share of its parent's width in proportion to the size attribute.
 * Boxes are coloured by the hue attribute, show the label attribute where it fits, and the tooltip
 * is the tooltip attribute of the node under the mouse.
 */
public class TreeView extends JComponent {

    private static final int ROW_HEIGHT = 18;

    private final TreeViewRenderer[] renderers;
    private ContextTree tree;
    private StringAttribute hueAttribute, labelAttribute, tooltipAttribute;
    private LongAttribute sizeAttribute;
    private boolean showPropertiesOverlay = true;
    private int rows = 1;
    // the layout of the last width asked for; a new tree or size attribute clears it
    private List<Box> boxes;
    private int boxesWidth;
    private final List<StringAttribute> availableHueAttributes = new ArrayList<StringAttribute>();
    private final List<LongAttribute> availableSaturationAttributes = new ArrayList<LongAttribute>();
    private final List<LongAttribute> availableSizeAttributes = new ArrayList<LongAttribute>();
    private final List<BooleanAttribute> availableHighlightAttributes = new ArrayList<BooleanAttribute>();

    public TreeView(TreeViewRenderer[] renderers) {
        this.renderers = renderers;
        // registers the view with the tooltip manager; the text comes from getToolTipText(event)
        setToolTipText("");
    }

    public void setTree(ContextTree tree) {
        this.tree = tree;
        rows = tree == null || tree.getRoot() == null ? 1 : height(tree.getRoot()) + 1;
        boxes = null;
        revalidate();
        repaint();
    }

    public void setHueAttribute(StringAttribute hueAttribute) {
        this.hueAttribute = hueAttribute;
    }

    public void setSizeAttribute(LongAttribute sizeAttribute) {
        this.sizeAttribute = sizeAttribute;
        boxes = null;
    }

    public void setLabelAttribute(StringAttribute labelAttribute) {
        this.labelAttribute = labelAttribute;
    }

    public void setTooltipAttribute(StringAttribute tooltipAttribute) {
        this.tooltipAttribute = tooltipAttribute;
    }

    public void setShowPropertiesOverlay(boolean showPropertiesOverlay) {
        this.showPropertiesOverlay = showPropertiesOverlay;
    }

    public void addAvailableHueAttribute(StringAttribute attribute) {
        availableHueAttributes.add(attribute);
    }

    public void addAvailableSaturationAttribute(LongAttribute attribute) {
        availableSaturationAttributes.add(attribute);
    }

    public void addAvailableSizeAttribute(LongAttribute attribute) {
        availableSizeAttributes.add(attribute);
    }

    public void addAvailableHighlightAttribute(BooleanAttribute attribute) {
        availableHighlightAttributes.add(attribute);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(800, rows * ROW_HEIGHT);
    }

    private static int height(ContextTreeNode<?> node) {
        int height = 0;
        for (ContextTreeNode<?> child : node) {
            height = Math.max(height, height(child) + 1);
        }
        return height;
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground() == null ? Color.WHITE : getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        FontMetrics metrics = g.getFontMetrics();
        for (Box box : boxes()) {
            Rectangle r = box.bounds;
            String hue = hueAttribute == null ? "" : String.valueOf(hueAttribute.evaluate(box.node));
            g.setColor(Color.getHSBColor((hue.hashCode() & 0xffff) / 65536f, 0.45f, 0.95f));
            g.fillRect(r.x, r.y, r.width, r.height);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(r.x, r.y, r.width, r.height);
            if (labelAttribute != null && r.width > 8) {
                String label = labelAttribute.evaluate(box.node);
                if (label != null && metrics.stringWidth(label) <= r.width - 4) {
                    g.setColor(Color.BLACK);
                    g.drawString(label, r.x + 2, r.y + r.height - metrics.getDescent() - 2);
                }
            }
        }
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        if (tooltipAttribute == null) {
            return null;
        }
        for (Box box : boxes()) {
            if (box.bounds.contains(event.getPoint())) {
                return tooltipAttribute.evaluate(box.node);
            }
        }
        return null;
    }

    /**
     * The boxes of the current size, parents before their children; boxes under a pixel wide are
     * left out together with their subtrees.
     */
    private List<Box> boxes() {
        if (boxes == null || boxesWidth != getWidth()) {
            boxes = new ArrayList<Box>();
            boxesWidth = getWidth();
            if (tree != null && tree.getRoot() != null) {
                layout(boxes, tree.getRoot(), 0, boxesWidth, 0);
            }
        }
        return boxes;
    }

    private void layout(List<Box> boxes, ContextTreeNode<?> node, double x, double width, int depth) {
        if (width < 1) {
            return;
        }
        boxes.add(new Box(node, new Rectangle((int) x, depth * ROW_HEIGHT, (int) width, ROW_HEIGHT)));
        // Children share the parent's width by size; when they add up to more than the parent's
        // own size, they share all of it.
        long total = size(node);
        long children = 0;
        for (ContextTreeNode<?> child : node) {
            children += size(child);
        }
        total = Math.max(total, children);
        if (total <= 0) {
            return;
        }
        double childX = x;
        for (ContextTreeNode<?> child : node) {
            double childWidth = width * size(child) / total;
            layout(boxes, child, childX, childWidth, depth + 1);
            childX += childWidth;
        }
    }

    private long size(ContextTreeNode<?> node) {
        return sizeAttribute == null ? 1 : Math.max(0, sizeAttribute.evaluate(node));
    }

    private static final class Box {
        private final ContextTreeNode<?> node;
        private final Rectangle bounds;

        private Box(ContextTreeNode<?> node, Rectangle bounds) {
            this.node = node;
            this.bounds = bounds;
        }
    }
}
