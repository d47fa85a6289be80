/*
 * Renders project tree rows, choosing icon, label and tooltip by the type of the node object:
 * images, image groups, folio layouts shown as products, and image projects. The five icons are
 * loaded once in the constructor and reused for every row. Rendering first lets
 * DefaultTreeCellRenderer set its defaults, then replaces them for recognized types. Other objects
 * keep the default icon and text.
 */
package com.torberel.core.ui.view;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.design.FolioLayout;
import com.torberel.utils.ImageData;
import com.torberel.utils.ResourceLoader;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ProjectTreeCellRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 0L;
    Icon folioIcon      = null;
    Icon imageIcon      = null;
    Icon groupOpenIcon  = null;
    Icon groupShutIcon  = null;
    Icon projectIcon    = null;

    public ProjectTreeCellRenderer() {
        folioIcon       = ResourceLoader.loadImageIcon("icon-folio.gif");
        imageIcon       = ResourceLoader.loadImageIcon("icon-image.gif");
        groupOpenIcon   = ResourceLoader.loadImageIcon("icon-group-open.gif");
        groupShutIcon   = ResourceLoader.loadImageIcon("icon-group-shut.gif");
        projectIcon     = ResourceLoader.loadImageIcon("icon-project.gif");
    }
    
    /**
     * The tree passes the node object itself, so the instanceof checks match only when the model
     * stores these objects directly as nodes.
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, 
                                                  Object value, 
                                                  boolean sel,
                                                  boolean expanded,
                                                  boolean leaf, 
                                                  int row, 
                                                  boolean hasFocus) {
        // Must run first: it sets colours, font, the default icon and the text from value's
        // toString, which the branches below then replace.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
                row, hasFocus);
        // ImageData is checked only for leaves; a non-leaf image keeps the default icon. Group
        // icons follow expansion, and a group with 3 images gets the tooltip "Image Count: 3".
        if (leaf) {
            if (isImage(value)) {
                setIcon(imageIcon);
                // One renderer instance paints every row, so tooltips are cleared here and for
                // projects. Otherwise a group or product tooltip would carry over to the next row.
                setToolTipText(null);
            } else if (isGroup(value)) {
                setIcon(expanded ? groupOpenIcon : groupShutIcon);
                setToolTipText("Image Count: " + ((ImageGroup) value).getImages().size());
            } else if (isProduct(value)) {
                setIcon(folioIcon);
                // Product rows show the lab account number in place of toString, and the tooltip
                // reports the sheet count as the page count.
                setText("Product: "
                        + ((FolioLayout) value).getLabAccountNumber());
                setToolTipText("Page Count: " + ((FolioLayout) value).getSheetCount());
            } else if (isProject(value)) {
                setIcon(projectIcon);
                setText("Project: "
                        + ((ImageProject) value).getProjectName());
                setToolTipText(null);
            }
        } else {
            if (isGroup(value)) {
                setIcon(expanded ? groupOpenIcon : groupShutIcon);
                setToolTipText("Image Count: " + ((ImageGroup) value).getImages().size());
            } else if (isProduct(value)) {
                setIcon(folioIcon);
                setText("Product: " + ((FolioLayout) value).getLabAccountNumber());
                setToolTipText("Page Count: " + ((FolioLayout) value).getSheetCount());
            } else if (isProject(value)) {
                setIcon(projectIcon);
                setText("Project: " + ((ImageProject) value).getProjectName());
                setToolTipText(null);
            }
        }
        // Returns itself configured; the next row painted overwrites these settings.
        return this;
    }        
    
    /**
     * These four tests pick the branch; an object matching none keeps only the superclass
     * rendering.
     */
    boolean isProject(Object value) {
        return (value instanceof ImageProject);
    }
    
    boolean isProduct(Object value) {
        return (value instanceof FolioLayout);
    }

    boolean isGroup(Object value) {
        return (value instanceof ImageGroup);
    }

    boolean isImage(Object value) {
        return (value instanceof ImageData);
    }
}
