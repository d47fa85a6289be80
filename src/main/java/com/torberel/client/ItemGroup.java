/*
 * A crop tool that groups other crop tools and passes its own changes on to them. A move reaches
 * each child with each axis kept or zeroed according to where the child's centre lies against the
 * group's. Crop model, scale and display mode are copied to every child, and drawing and handle
 * painting also visit each child. Scale picks crop type 2 below 0.99 and type 1 above 1.01, and
 * the type becomes 3 when every size in the package has aspect 1.0. Children sit in an untyped
 * list and are cast to CropTool on each read.
 */
package com.torberel.client;

import com.torberel.utils.CropSet;
import com.torberel.utils.PrintSize;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ItemGroup is a crop tool for a print package that carries a list of child
 * crop tools along with it.
 */
public class ItemGroup extends CropTool {

    /**
     * Child crop tools, held untyped and cast to CropTool on each read; every loop in the class
     * walks it in index order.
     */
    protected ArrayList children = null;
    /**
     * Package whose print sizes decide whether the group is at natural scale; while it is null
     * that check reports false.
     */
    protected PrintPackage pkg = null;

    /**
     * Creates a group with no children.
     * 
     * @param comp
     * @param crop
     * @param panel
     * @param scale
     * @param pkg
     */
    public ItemGroup(Component comp, CropSet crop, ImageEditPanel panel,
            double scale, PrintPackage pkg) {
        super(comp, crop, panel, scale);
        this.pkg = pkg;
        this.enabled = true;
        this.children = new ArrayList();
    }

    /**
     * Creates a group with the given children, or none if null.
     * @param comp
     * @param crop
     * @param panel
     * @param scale
     * @param pkg
     * @param children
     */
    public ItemGroup(Component comp, CropSet crop, ImageEditPanel panel,
            double scale, PrintPackage pkg, ArrayList children) {
        super(comp, crop, panel, scale);
        this.pkg = pkg;
        this.enabled = true;
        // The given list is kept as it is, not copied, and its children keep their enabled flags,
        // unlike with setChildren.
        if (children != null)
            this.children = children;
        else
            this.children = new ArrayList();
    }

    /**
     * Copies the given list into a new one and disables each child on the way; a null list leaves
     * the current children unchanged.
     */
    public void setChildren(ArrayList children) {
        if (children == null)
            return;
        else {
            this.children = new ArrayList();
            for (int i = 0; i < children.size(); i++) {
                CropTool cur = (CropTool) children.get(i);
                cur.enabled = false;
                this.children.add(cur);
            }
        }
    }

    /**
     * Returns the live list, so changes made by the caller change the group's children.
     */
    public List getItems() {
        return this.children;
    }

    /**
     * Moves the group; a child follows a move only while that move brings
     * its centre towards the group's centre.
     */
    protected void moveClamped(double dx, double dy) {
        getImageSize();
        double dX = dx;
        double dY = dy;
        super.moveClamped(dx, dy);
        // Runs after super.moveClamped, so each child's centre is compared with the group's rect
        // as it stands after the group's own move.
        for (int i = 0; i < children.size(); i++) {
            CropTool cur = (CropTool) children.get(i);
            dX = dx;
            dY = dy;
            // Each axis is tested on its own: a child whose centre already lies on the side the
            // move heads to gets zero on that axis. Example: a group at x 100, width 50 has centre
            // 125; a child at x 130, width 10 has centre 135; dx = 5 is zeroed, dx = -5 is passed
            // on. Equal centres pass both directions.
            if (dX < 0) {
                if (cur.getRect().getX() + cur.getRect().getWidth() / 2f < rect
                        .getX()
                        + rect.getWidth() / 2f) {
                    dX = 0f;
                }
            }
            if (dX > 0) {
                if (cur.getRect().getX() + cur.getRect().getWidth() / 2f > rect
                        .getX()
                        + rect.getWidth() / 2f) {
                    dX = 0f;
                }
            }
            if (dY > 0) {
                if (cur.getRect().getY() + cur.getRect().getHeight() / 2f > rect
                        .getY()
                        + rect.getHeight() / 2f) {
                    dY = 0f;
                }
            }
            if (dY < 0) {
                if (cur.getRect().getY() + cur.getRect().getHeight() / 2f < rect
                        .getY()
                        + rect.getHeight() / 2f) {
                    dY = 0f;
                }
            }
            cur.moveClamped(dX, dY);
        }
    }

    public boolean isAtNaturalScale() {
        // True only when the package has at least one size and every size has aspect exactly 1.0;
        // an empty map or a null package gives false. On true only the group's own crop model is
        // set to type 3, not the children's.
        boolean done = false;
        if (this.pkg != null) {
            Set set = pkg.getSizeCounts().keySet();
            done = (set.size() == 0) ? false : true;
            Iterator i = set.iterator();
            while (i.hasNext()) {
                PrintSize cur = (PrintSize) i.next();
                if (cur.getAspect() != 1.0) {
                    done = false;
                    break;
                }
            }
            if (done)
                cropModel.setType(3);
        }
        return done;
    }

    /**
     * Static form of isAtNaturalScale for any tool: only an ItemGroup can pass, and on success the
     * type goes through setDisplayMode, so the children get type 3 as well.
     */
    public static boolean checkNaturalScale(PrintPackage pkg, CropTool tool) {
        boolean done = false;
        if (pkg != null && tool instanceof ItemGroup) {
            Set set = pkg.getSizeCounts().keySet();
            done = (set.size() == 0) ? false : true;
            Iterator i = set.iterator();
            while (i.hasNext()) {
                PrintSize cur = (PrintSize) i.next();
                if (cur.getAspect() != 1.0) {
                    done = false;
                    break;
                }
            }
            if (done)
                ((ItemGroup) tool).setDisplayMode(3);
        }
        return done;
    }

    public void setCropModel(CropSet crop) {
        if (crop == null)
            return;
        else {
            super.setCropModel(crop);
            setDisplayMode(crop.getType());
            if (children == null)
                return;
            else {
                // Every child receives the same CropSet instance as the group, so afterwards they
                // all share one model.
                for (int i = 0; i < children.size(); i++) {
                    CropTool cur = (CropTool) children.get(i);
                    cur.setCropModel(crop);
                }
            }
        }
    }

    /**
     * Sets the scale and the crop type that goes with it; children get the
     * inverted scale when it is below 1.
     */
    public void setScale(double scale) {
        // The field keeps the scale as given, while the local variable is inverted for the
        // children when below 0.99: with 0.5 the group stores 0.5 and each child 2.0. Between 0.99
        // and 1.01 the crop type is left as it was.
        this.scale = scale;
        if (scale < .99) {
            cropModel.setType(2);
            scale = 1 / scale;
        } else if (scale > 1.01) {
            cropModel.setType(1);
        }

        updateTargetRatio();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                CropTool cur = (CropTool) children.get(i);
                cur.scale = scale;
                cur.updateTargetRatio();
                // Children copy the group's type as it is before isAtNaturalScale runs, so a later
                // switch to type 3 lands only on the group's model unless the models are shared.
                cur.getCropModel().setType(this.cropModel.getType());
            }
        }
        isAtNaturalScale();
    }

    public void setDisplayMode(int mode) {
        cropModel.setType(mode);
        if (this.children != null) {
            for (int i = 0; i < children.size(); i++) {
                CropTool cur = (CropTool) children.get(i);
                cur.getCropModel().setType(mode);
            }
        }
    }

    public boolean hasSelection() {
        boolean hasSelection = false;
        // True as soon as any child is out of bounds; with no children the result is false.
        for (int i = 0; i < children.size(); i++) {
            CropTool tool = (CropTool) children.get(i);
            if (tool.isOutOfBounds()) {
                hasSelection = true;
                break;
            }
        }
        return hasSelection;
    }

    /**
     * Lets each child build its shape first, then returns this tool's own.
     */
    public Shape getDrawShape(Graphics2D g2) {
        // The shapes the children return are ignored; only the group's own shape is returned.
        for (int i = 0; i < children.size(); i++) {
            ((CropTool) children.get(i)).getDrawShape(g2);
        }
        return super.getDrawShape(g2);
    }

    /**
     * Paints this tool's handles, then those of each child.
     */
    public void paintHandles(Graphics2D graphics) {
        super.paintHandles(graphics);
        for (int i = 0; i < children.size(); i++)
            ((CropTool) children.get(i)).paintHandles(graphics);
    }

}
