/*
 * Stand-in for the Trevis tree-visualisation library, which no package registry serves. Written
 * from this project's callers, with only the members they use.
 */
package ch.usi.inf.sape.trevis.swing;

import java.util.ArrayList;
import java.util.List;

import ch.usi.inf.sape.trevis.model.attribute.LongAttribute;

/**
 * Choice of a layout with heights; the stand-in keeps the height attribute and its choices.
 */
public class HighriseRenderer implements TreeViewRenderer {

    private LongAttribute heightAttribute;
    private final List<LongAttribute> availableHeightAttributes = new ArrayList<LongAttribute>();

    public void setHeightAttribute(LongAttribute heightAttribute) {
        this.heightAttribute = heightAttribute;
    }

    public void addAvailableHeightAttribute(LongAttribute attribute) {
        availableHeightAttributes.add(attribute);
    }
}
