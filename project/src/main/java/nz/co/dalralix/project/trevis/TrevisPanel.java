/*
 * Builds a Swing panel around a Trevis tree view for one context tree and wires this package's
 * node attributes to its visual channels. Colour comes from the subsumed-method label by default,
 * saturation and highrise height come from exclusive time, and size comes from inclusive time. The
 * view also offers extra highlight choices and an HTML tooltip. Every attribute casts nodes to
 * Node, so the tree must be built from Node objects, as NodeContextTree is. The detail type picks
 * which time figures are shown.
 */
package nz.co.dalralix.project.trevis;

import ch.usi.inf.sape.trevis.model.ContextTree;
import ch.usi.inf.sape.trevis.model.ContextTreeNode;
import ch.usi.inf.sape.trevis.model.attribute.StringAttribute;
import ch.usi.inf.sape.trevis.model.attribute.StringConcat;
import ch.usi.inf.sape.trevis.model.attribute.StringConstant;
import ch.usi.inf.sape.trevis.model.attribute.ToString;
import ch.usi.inf.sape.trevis.swing.HighriseRenderer;
import ch.usi.inf.sape.trevis.swing.LinearRenderer;
import ch.usi.inf.sape.trevis.swing.RadialRenderer;
import ch.usi.inf.sape.trevis.swing.TreeMapRenderer;
import ch.usi.inf.sape.trevis.swing.TreeView;
import ch.usi.inf.sape.trevis.swing.TreeViewRenderer;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.Filter;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Node;
import nz.co.dalralix.project.cct.analyze.Filters;

public class TrevisPanel extends JPanel {
    
    public TrevisPanel(ContextTree tree, Detail.DetailType type) {
        // The panel's name becomes the tab title when TabbedFrame.openTab adds it.
        this.setName(tree.getName());
        this.setLayout(new BorderLayout());
        // Kept in a variable so its height attribute can be set after the view is built.
        HighriseRenderer highrise = new HighriseRenderer();

        TreeView treeView = new TreeView(new TreeViewRenderer[]{new RadialRenderer(false), highrise, new LinearRenderer(),
                new TreeMapRenderer()});
        
        // The three shared attributes each serve several channels below, so one instance of each
        // is reused.
        final SubsumedLabelAttribute subsumedLabel = new SubsumedLabelAttribute(Filters.SUBSUMED);
        final ExclusiveTimeAttribute exclusiveTime = new ExclusiveTimeAttribute(type);
        final InclusiveTimeAttribute inclusiveTime = new InclusiveTimeAttribute(type);

        treeView.setHueAttribute(subsumedLabel);
        treeView.addAvailableHueAttribute(subsumedLabel);
        treeView.addAvailableHueAttribute(new MethodLabelAttribute());
        treeView.addAvailableHueAttribute(new EquivalenceClassLabelAttribute());
        // Every node evaluates to the same string, which gives one uniform hue.
        treeView.addAvailableHueAttribute(new StringAttribute() {
            @Override
            public String getName() {
                return "Black";
            }

            @Override
            public String getDescription() {
                return getName();
            }

            @Override
            public String evaluate(ContextTreeNode<?> n) {
                return "Black1";
            }
        });
        treeView.addAvailableSaturationAttribute(exclusiveTime);
        treeView.setSizeAttribute(inclusiveTime);
        treeView.addAvailableSizeAttribute(inclusiveTime);
        treeView.addAvailableHighlightAttribute(new CommonAttribute());
        // The tree's root becomes the stop node for the not-subsumed-by highlight.
        Node<?> root = (Node<?>) tree.getRoot();
        treeView.addAvailableHighlightAttribute(new SubsumedAttribute(Filters.SUBSUMED));
        treeView.addAvailableHighlightAttribute(new NotSubsumedByAttribute(root, Filters.SUBSUMED));
        treeView.addAvailableHighlightAttribute(new MemberOfAttribute(new Filter<Node<?>>() {
            @Override
            public boolean accept(Node<?> node) {
                // Walks from the node through each parent until null, returning true if the node
                // or any ancestor has the one fixed class and method named here.
                while(node != null) {
                    Method method = node.getMethod();
                    if (method != null && method.getClassName().equals("org.apache.xmlgraphics.ps.PSGenerator") && method.getMethodName().equals("formatDouble")) {
                        return true;
                    }
                    node = node.getParent();
                }
                return false;
            }
        }));
        treeView.setLabelAttribute(subsumedLabel);

        // The tooltip shows the method label in bold, then exclusive and inclusive time as text,
        // each on its own line.
        StringAttribute tooltip = new StringConcat(new StringAttribute[]{
                new StringConstant("<html><b>"),
                new MethodLabelAttribute(),
                new StringConstant("</b><br>Exclusive: <b>"),
                new ToString(exclusiveTime),
                new StringConstant("</b><br>Inclusive: <b>"),
                new ToString(inclusiveTime)});

        treeView.setTooltipAttribute(tooltip);
        treeView.setShowPropertiesOverlay(false);
        highrise.setHeightAttribute(exclusiveTime);
        highrise.addAvailableHeightAttribute(exclusiveTime);

        treeView.setTree(tree);

        this.add(treeView, BorderLayout.CENTER);

    }
}
