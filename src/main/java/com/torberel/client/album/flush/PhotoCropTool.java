/*
 * Lets the user move a crop rectangle over an image shown on a ScaledImagePanel, or resize it at
 * its corners. The crop is stored as fractions (0 to 1) of the panel's scaled image size, and
 * getScreenRect converts it to pixels on every use. A mouse press runs startDrag, which uses
 * findHandle to choose a corner handle or move mode from the corners of the rotated rectangle
 * (found by getCornerPoints). Drags go to moveCrop or resizeCrop; each clamps the rectangle to the
 * image in pixels and then writes fractions back. A release runs endDrag, which may show a
 * small-crop warning and always calls saveCropSets on the editor.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.MonthNames;
import com.torberel.utils.SwingUtils;
import info.clearthought.layout.TableLayout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * UI Tool for drawing/resizing/moving a crop set rectangle around an image
 */
public class PhotoCropTool
implements MouseListener, MouseMotionListener, ItemListener {

    /**
     * Limit on crop area as a fraction of the whole image. Because cropRect is fractional, width
     * times height is that fraction directly: a 0.4 by 0.5 crop covers 0.2 of the image and falls
     * below 0.25.
     */
    private final static double MIN_AREA_RATIO = .25;

    /**
     * Degrees used only by paint to rotate the drawing. Hit testing, moving and resizing use
     * layer.getRotation() instead, so the two values are set independently.
     */
    private double rotation = 0;

    /**
     * The actual crop rectangle in 0-1.0 FCS, for scale-independent crops
     */
    private Rectangle2D cropRect = null;

    /**
     * Old location of the mouse (used for computing changes)
     */
    private Point dragOrigin = null;

    // hit distance around the corner handles of the selection
    private final static int HANDLE_TOLERANCE = 10;

    // current drag handle in use
    private int dragHandle = -1;

    /**
     * Source of the image size used for the aspect ratio; endDrag also calls its saveCropSets.
     */
    private ImageData editor = null;
    /**
     * CropSet being edited; supplies the initial crop rectangle and the rotation used for hit
     * testing and clamping.
     */
    public CropSet layer = null;
    /**
     * Panel that supplies the scaled image size and the image offset within the panel, and that
     * receives cursor changes and repaint requests.
     */
    private ScaledImagePanel canvas = null;
    /**
     * Width-to-height ratio that resizeCrop keeps. It is computed once in the constructor and does
     * not change afterwards.
     */
    private double aspectRatio = 1.0;

    /**
     * Cleared when the user ticks the "Ignore" box in the warning dialog; this stops later
     * small-crop warnings for this tool instance.
     */
    private boolean showSizeWarning = true;

    // drag modes: moving the whole selection or dragging one of its corners
    private final static int MODE_MOVE = 0;
    /**
     * Handle codes returned by findHandle: 1 top left, 2 top right, 3 bottom left, 4 bottom right.
     * dragHandle uses -1 for a press that hit nothing and MODE_MOVE (0) for a press inside the
     * shape.
     */
    private final static int HANDLE_1 = 1;
    private final static int HANDLE_2 = 2;
    private final static int HANDLE_3 = 3;
    private final static int HANDLE_4 = 4;

    public PhotoCropTool(ImageData editor, CropSet cropSet,
            ScaledImagePanel canvas) {

        this.editor = editor;
        this.layer = cropSet;
        this.canvas = canvas;
        // From here on, all edits go through this rectangle through setFrame in moveCrop and
        // setCropFrame.
        cropRect = cropSet.getCropRect();
        aspectRatio = cropSet.computeAspectRatio(this.editor
                .getSize());
    }

    /**
     * Draws the crop outline and handles, rotated about the rectangle's centre when rotation is
     * non-zero. Only the transform is restored afterwards; the colour, stroke and antialiasing
     * hint set by drawSelection remain on g2.
     */
    public void paint(Graphics2D g2) {
        Rectangle cropRect = getScreenRect();
        AffineTransform prevTransform = null;
        if (rotation != 0)
            prevTransform = rotateGraphics(g2);

        drawSelection(g2, cropRect);

        if (prevTransform != null)
            g2.setTransform(prevTransform);
    }

    /**
     * Scales the fractional crop to pixels of the current scaled size and rounds each side
     * separately. With an 800x600 scaled image and a crop of (0.1, 0.2, 0.5, 0.5), the result is
     * (80, 120, 400, 300). The rectangle is unrotated and relative to the image origin.
     */
    public Rectangle getScreenRect() {
        Dimension size = this.canvas.getScaledSize();
        return new Rectangle((int) Math.round(size.width * cropRect
                .getX()), (int) Math.round(size.height
                        * cropRect.getY()), (int) Math.round(size.width
                                * cropRect.getWidth()), (int) Math
                                        .round(size.height * cropRect.getHeight()));
    }

    /**
     * Draws a 2px green outline, then a 6x6 filled square centred on each of the four corners. The
     * squares are drawn in the current transform, so they turn with the outline when paint has
     * rotated g2.
     */
    private void drawSelection(Graphics2D g2, Rectangle cropRect) {
        int handleWidth = 3;
        g2.setColor(Color.green);
        g2.setStroke(new BasicStroke(2));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.draw(cropRect);
        g2.setStroke(new BasicStroke(1));

        g2.fillRect(cropRect.x - handleWidth, cropRect.y - handleWidth, handleWidth * 2,
                handleWidth * 2);
        g2.fillRect(cropRect.x - handleWidth, (int) cropRect.getMaxY() - handleWidth, handleWidth * 2,
                handleWidth * 2);
        g2.fillRect((int) cropRect.getMaxX() - handleWidth, cropRect.y - handleWidth, handleWidth * 2,
                handleWidth * 2);
        g2.fillRect((int) cropRect.getMaxX() - handleWidth,
                (int) cropRect.getMaxY() - handleWidth, handleWidth * 2, handleWidth * 2);
    }

    public Rectangle getBoundsRect() {
        return this.getScreenRect();
    }

    /**
     * True when p lies inside the unrotated screen rectangle, or strictly within HANDLE_TOLERANCE
     * pixels of one of its four corners on both axes. It ignores rotation, whereas findHandle does
     * not.
     */
    public boolean containsPoint(Point p) {
        Rectangle r = getScreenRect();
        if (r.contains(p))
            return true;

        int handleDist = HANDLE_TOLERANCE;

        if (p.x > r.x - handleDist && p.x < r.x + handleDist
                && p.y > r.y - handleDist && p.y < r.y + handleDist) {
            return true;
        }
        else if (p.x > r.getMaxX() - handleDist && p.x < r.getMaxX() + handleDist
                && p.y > r.y - handleDist && p.y < r.y + handleDist) {
            return true;
        }

        else if (p.x > r.x - handleDist && p.x < r.x + handleDist
                && p.y > r.getMaxY() - handleDist && p.y < r.getMaxY()
                + handleDist) {
            return true;
        }

        else if (p.x > r.getMaxX() - handleDist && p.x < r.getMaxX() + handleDist
                && p.y > r.getMaxY() - handleDist && p.y < r.getMaxY()
                + handleDist) {
            return true;
        }

        return false;
    }

    public void setRotation(double newRotation) {
        this.rotation = newRotation;
    }

    public double getRotation() {
        return this.rotation;
    }

    public Rectangle2D getCropRect() {
        return this.cropRect;
    }

    public void itemStateChanged(ItemEvent e) {
        // A ticked checkbox turns warnings off and an unticked one turns them back on, so the
        // choice can change while the dialog is open.
        this.showSizeWarning = e.getStateChange() != ItemEvent.SELECTED;
    }

    /**
     * Rotates g2 about the centre of the screen rectangle and returns the transform in effect
     * before, so the caller can restore it.
     */
    protected AffineTransform rotateGraphics(Graphics2D g2) {
        Rectangle cropRect = getScreenRect();
        double theta = Math.toRadians(rotation);
        double ox = cropRect.x + cropRect.getWidth() / 2.0;
        double oy = cropRect.y + cropRect.getHeight() / 2.0;

        AffineTransform prevTrans = g2.getTransform();
        g2.rotate(theta, ox, oy);
        return prevTrans;
    }

    public void endDrag() {
        // This check runs for every handle value except MODE_MOVE, including -1 when the press
        // missed the crop. The area is read from the layer's rectangle, not from this tool's
        // field.
        if (dragHandle != 0) {
            Rectangle2D bounds = layer.getCropRect();
            double fcsRatio = (bounds.getWidth() * bounds.getHeight());
            if (this.showSizeWarning && fcsRatio < MIN_AREA_RATIO) {
                // The percentage shown is the integer part of what MonthNames.percentOf returns.
                String percentStr = String
                        .valueOf((int)MonthNames.percentOf(25.0, 0));

                String message = new StringBuffer(
                "<html>You are cropping an image to less than ")
                .append(percentStr).append("% of the original image.<br>")
                .append(
                "Because our program is non-destructive, we strongly recommend<br>")
                .append(
                "performing your crop in an external editor. After doing this, save<br>")
                .append(
                "the file as a new image (e.g. dsc0001-crop.jpg), re-import it into<br>")
                .append(
                "the software, and replace it in your current composite design.<br><br>")
                .append(
                "This will greatly improve performance, and create much more<br>")
                .append(
                "manageable files for lab ordering or when exporting composites to<br>")
                .append("PSD files in Production Studio.").toString();

                // One column and three rows: the message, a fixed 10px gap and the checkbox, which
                // TableLayout places in cells "0,0" and "0,2".
                double prefSize = TableLayout.PREFERRED;
                double[][] size = {
                        { prefSize },
                        {
                            prefSize,
                            10,
                            prefSize
                        }
                };

                TableLayout layout = new TableLayout(size);
                JPanel mainPan = new JPanel(layout);
                mainPan.add(new JLabel(message), "0,0");
                // Starts unticked, because the dialog only opens while showSizeWarning is true.
                // The tool itself listens, so ticking the box is handled by itemStateChanged.
                JCheckBox box = new JCheckBox(
                        "Ignore for the rest of this session",
                        !showSizeWarning);
                box.addItemListener(this);
                mainPan.add(box, "0,2");
                SwingUtils.showMessageLater(canvas, mainPan,
                        "Crop Too Small", JOptionPane.WARNING_MESSAGE);
            }

        }
        // Runs on every release, whatever the drag was: clears the handle so that later
        // mouseDragged events do nothing, resets the cursor, repaints and saves.
        dragHandle = -1;
        canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        canvas.repaint();
        editor.saveCropSets();
    }

    public int getDragHandle() {
        return dragHandle;
    }
    
    /**
     * Changes the caller's Point in place, moving it from panel coordinates to image coordinates
     * by subtracting the image offset. This matches the translation mouseDragged applies to each
     * drag point.
     */
    public void startDrag(Point p) {
        p.translate(-canvas.getImageOffsetX(),
                -canvas.getImageOffsetY());
        dragOrigin = p;

        dragHandle = findHandle(p);
    }

    /**
     * Moves the crop by the mouse change since the last event, clamps it to the image in pixels,
     * and stores it as fractions. dragOrigin is reset to p, so each event adds only its own
     * change.
     */
    private void moveCrop(Point p) {
        canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));

        Rectangle cropRect = getScreenRect();
        Dimension size = this.canvas.getScaledSize();

        // Unrotated case: clamp the rectangle itself. For example, with an 800px-wide image, x=650
        // and width 100, a drag of +80 gives newX 730. Since 730+100 exceeds 800, newX is pulled
        // back to 700 and stored as 0.875.
        if (layer == null || !layer.isRotated()) {
            double newX = cropRect.getX()
            + (p.getX() - dragOrigin.getX());
            double newY = cropRect.getY()
            + (p.getY() - dragOrigin.getY());

            // first, check if the current position violates the edges
            // of the image
            if (newX < 0)
                newX = 0;

            if (newY < 0)
                newY = 0;

            double newW = cropRect.getWidth();
            double newH = cropRect.getHeight();

            // set height/width if larger than the image (for
            // obtusely small images)
            if (newW > size.width)
                newW = size.width;
            if (newH > size.height)
                newH = size.height;

            // then, check for formerly valid A/Rs - if it goes past
            // our margins,
            // correct it
            if (newW + newX > size.width)
                newX = (size.width - newW);
            if (newH + newY > size.height)
                newY = (size.height - newH);

            // edit the actual crop rectangle
            dragOrigin = p;
            this.cropRect.setFrame(newX / size.getWidth(), newY / size.getHeight(),
                    newW / size.getWidth(), newH / size.getHeight());
        }
        else {
            // Rotated case: clamp the rotated shape's bounding box. The rectangle keeps its offset
            // from that box (offsetX, offsetY) while the box is held inside the image.
            Rectangle bounds = CropSet.rotatedPolygon(cropRect,
                    layer.getRotation()).getBounds();

            double offsetX = cropRect.getX() - bounds.getX();
            double offsetY = cropRect.getY() - bounds.getY();
            
            double newX = bounds.getX()
            + (p.getX() - dragOrigin.getX());
            double newY = bounds.getY()
            + (p.getY() - dragOrigin.getY());

            double desiredX = cropRect.getX()
            + (p.getX() - dragOrigin.getX());
            double desiredY = cropRect.getY()
            + (p.getY() - dragOrigin.getY());
            
            // first, check if the current position violates the edges
            // of the image
            if (newX < 0)
                desiredX = offsetX;

            if (newY < 0)
                desiredY = offsetY;

            double boundsW = bounds.getWidth();
            double boundsH = bounds.getHeight();
            double newW = cropRect.getWidth();
            double newH = cropRect.getHeight();

            // set height/width if larger than the image (for
            // obtusely small images)
            if (boundsW > size.width)
                newW = size.width - offsetX;
            if (boundsH > size.height)
                newH = size.height - offsetY;

            // then, check for formerly valid A/Rs - if it goes past
            // our margins,
            // correct it
            if (boundsW + newX > size.width)
                desiredX = (1 + size.width - newW - offsetX);
            if (boundsH + newY > size.height)
                desiredY = (1 + size.height - newH - offsetY);

            dragOrigin = p;
            this.cropRect.setFrame(desiredX / size.getWidth(), desiredY / size.getHeight(),
                    newW / size.getWidth(), newH / size.getHeight());
        }
        canvas.repaint();
    }

    /**
     * Resizes from corner hdldx while keeping aspectRatio. Only the mouse's x position drives the
     * change; the height is always recalculated from the width. The corners come from the rotated
     * polygon, but the arithmetic uses the unrotated rectangle.
     */
    private void resizeCrop(int hdldx, Point p) {
        Dimension d = this.canvas.getScaledSize();

        // rotate the rectangle to find its current corner points
        Rectangle cropRect = getScreenRect();
        Shape transRect = CropSet.rotatedPolygon(cropRect, layer
                .getRotation());

        Point[] corner = this.getCornerPoints(transRect);
        Point tl = corner[0];
        Point bl = corner[1];
        Point tr = corner[2];
        Point br = corner[3];

        // Clamp the pointer to the scaled image, so a drag outside the image cannot push a corner
        // beyond it.
        if (p.x < 0)
            p.x = 0;
        else if (p.x > d.width)
            p.x = d.width;

        if (p.y < 0)
            p.y = 0;
        else if (p.y > d.height)
            p.y = d.height;

        double newX = -1;
        double newY = -1;
        double newWidth = -1;
        double newHeight = -1;

        switch (hdldx) {

            // Top-left: the left edge follows the mouse and the bottom edge stays fixed. With rect
            // (100,100,200,150), aspect 4/3, tl.x 100 and p.x 120: x is 120, width 180, height
            // ceil(135)=135, and y is 100+150-135=115.
            case HANDLE_1:
                // top left corner
                this.canvas.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));

                newX = cropRect.x + (p.x - tl.x);
                newWidth = cropRect.width - (p.x - tl.x);
                newHeight = Math.ceil(newWidth / aspectRatio);
                newY = cropRect.y + cropRect.height - newHeight;

                break;

            // Top-right: the left and bottom edges stay fixed, and the width grows by the mouse's
            // x offset from the corner.
            case HANDLE_2:
                // top right corner
                this.canvas.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));

                newX = cropRect.x;
                newWidth = cropRect.width + (p.x - tr.x);
                newHeight = Math.ceil(newWidth / aspectRatio);
                newY = cropRect.y + cropRect.height - newHeight;

                break;

            // Bottom-left: the top and right edges stay fixed, and the height grows or shrinks
            // downward from the top.
            case HANDLE_3:
                // bottom left corner
                this.canvas.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));

                newX = cropRect.x + (p.x - bl.x);
                newY = cropRect.y;
                newWidth = cropRect.width - (p.x - bl.x);
                newHeight = Math.ceil(newWidth / aspectRatio);
                break;

            // Bottom-right: the top-left corner stays fixed.
            case HANDLE_4:
                // bottom right corner
                this.canvas.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));

                newX = cropRect.x;
                newY = cropRect.y;
                newWidth = cropRect.width + (p.x - br.x);
                newHeight = Math.ceil(newWidth / aspectRatio);

                break;
        }

        // prevent inverting things
        if (newWidth < 5 || newHeight < 5) {
            newX = cropRect.x;
            newY = cropRect.y;
            newWidth = cropRect.width;
            newHeight = cropRect.height;
        }

        Rectangle2D.Double newRect = new Rectangle2D.Double(newX,
                newY, newWidth, newHeight);
        // Clamp in pixels against the rotated bounds before converting to fractions.
        this.constrainRect(newRect, d);
        // resizeCrop itself does not read dragOrigin; it is updated so that a later move starts
        // from this point.
        this.dragOrigin = p;

        this.setCropFrame(newRect);
        this.canvas.repaint();
    }

    /**
     * Checks the 4 corners of the selection to see if they are still in
     * the image; if not, shift it around so it stays within the image
     * 
     * @param newRect
     * @param size
     */
    private void constrainRect(Rectangle2D newRect, Dimension size) {
        // Works in screen pixels and changes newRect in place. It measures the rotated rectangle's
        // bounding box once, before any correction, and every check below compares that original
        // box with the image.
        double diffTop = newRect.getY();
        double diffLeft = newRect.getX();
        double correctedWidth = newRect.getWidth();
        double correctedHeight = newRect.getHeight();
        double rectAR = newRect.getWidth() / newRect.getHeight();
        double imageAR = size.getWidth() / size.getHeight();

        Rectangle tranRect = CropSet.rotatedPolygon(newRect,
                layer.getRotation()).getBounds();
        // Distance from the box's left and top to the rectangle's own left and top. This distance
        // is zero or positive when rotation only grows the box.
        double cachedLeft = diffLeft - tranRect.getX();
        double cachedTop = diffTop - tranRect.getY();

        // redo corrections after rotating the rectangle
        if (tranRect.x < 0)
            diffLeft = cachedLeft;

        if (tranRect.y < 0)
            diffTop = cachedTop;

        double correctedLeft = diffLeft;
        double correctedTop = diffTop;

        // fix width if past the original frame
        if (tranRect.width > size.width)
            correctedWidth = size.width - cachedLeft;

        // fix top if when the original frame is past height,
        // change the height
        if (tranRect.height > size.height)
            correctedHeight = size.height - cachedTop;

        // new X if even larger
        if (tranRect.width + tranRect.x > size.width)
            correctedLeft = (1 + size.width - correctedWidth - cachedLeft);

        // new Y if even larger
        if (tranRect.height + tranRect.y > size.height)
            correctedTop = (1 + size.height - correctedHeight - cachedTop);

        // Size fix that keeps the rectangle's own ratio rectAR. The width takes priority when both
        // dimensions overflow.
        if (tranRect.width > size.width) {
            // width overflows, so shrink it keeping the aspect ratio
            correctedWidth = size.getWidth() - cachedLeft;
            correctedHeight = correctedWidth / rectAR;
        }
        else if (tranRect.height > size.height) {

            correctedHeight = size.getHeight() - cachedTop;
            correctedWidth = correctedHeight * rectAR;
        }

        // FOR A/RS WHICH ARE TOO WIDE OR TALL
        if (rectAR > imageAR) {

            if (tranRect.x + tranRect.width > size.getWidth()) {
                correctedWidth = size.getWidth() - correctedLeft - cachedLeft;
                correctedHeight = correctedWidth / rectAR;
            }
            if (tranRect.y + tranRect.height > size.getHeight()) {
                correctedHeight = size.getHeight() - correctedTop - cachedTop;
                correctedWidth = correctedHeight * rectAR;
            }
        }
        else {
            if (tranRect.y + tranRect.height > size.getHeight()) {
                correctedHeight = size.getHeight() - correctedTop - cachedTop;
                correctedWidth = correctedHeight * rectAR;
            }
            if (tranRect.x + tranRect.width > size.getWidth()) {
                correctedWidth = size.getWidth() - correctedLeft - cachedLeft;
                correctedHeight = correctedWidth / rectAR;
            }
        }

        newRect.setFrame(correctedLeft, correctedTop, correctedWidth,
                correctedHeight);
    }

    /**
     * Every press starts a drag, including one outside the crop; findHandle then returns -1, and
     * mouseDragged does nothing for it.
     */
    public void mousePressed(MouseEvent e) {
        startDrag(e.getPoint());
    }

    public void mouseReleased(MouseEvent e) {
        // always end the drag for the sake of edge conditions
        endDrag();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Same offset translation as startDrag, so the points compared with dragOrigin and the corners
     * share one coordinate space. A dragHandle of -1 is ignored.
     */
    public void mouseDragged(MouseEvent e) {
        Point p = e.getPoint();
        p.translate(-canvas.getImageOffsetX(), -canvas.getImageOffsetY());

        // dragging if none of the handles are active
        if (dragHandle == MODE_MOVE) {
            moveCrop(p);
        }
        else if (dragHandle > 0) {
            resizeCrop(dragHandle, p);
        }
    }

    /**
     * Converts a pixel rectangle into fractions of the current scaled size and stores it in
     * cropRect, the inverse of getScreenRect.
     */
    private void setCropFrame(Rectangle2D newRect) {
        Dimension size = this.canvas.getScaledSize();
        this.cropRect.setFrame(newRect.getX() / size.getWidth(),
                newRect.getY() / size.getHeight(), newRect.getWidth()
                / size.getWidth(), newRect.getHeight() / size.getHeight());
    }

    /**
     * Tests the corners in the order top-left, top-right, bottom-left, bottom-right, using each
     * corner's 20px square (strict bounds). The first match wins, so when the crop is narrower
     * than 20px the earlier corner takes the press. A point inside the rotated shape means move;
     * anything else returns -1.
     */
    private int findHandle(Point p) {
        // Copy of p, so the hit tests leave the caller's point untouched.
        Point p2 = new Point(p);

        int dist = HANDLE_TOLERANCE;

        Shape transRect = CropSet.rotatedPolygon(getScreenRect(), layer
                .getRotation());

        Point[] corner = this.getCornerPoints(transRect);
        Point tl = corner[0];
        Point bl = corner[1];
        Point tr = corner[2];
        Point br = corner[3];

        if (p2.x > tl.x - dist && p2.x < tl.x + dist && p2.y > tl.y - dist
                && p2.y < tl.y + dist) {
            return HANDLE_1;
        }
        else if (p2.x > tr.x - dist && p2.x < tr.x + dist
                && p2.y > tr.y - dist && p2.y < tr.y + dist) {
            return HANDLE_2;
        }

        else if (p2.x > bl.x - dist && p2.x < bl.x + dist
                && p2.y > bl.y - dist && p2.y < bl.y + dist) {
            return HANDLE_3;
        }

        else if (p2.x > br.x - dist && p2.x < br.x + dist
                && p2.y > br.y - dist && p2.y < br.y + dist) {
            return HANDLE_4;
        }

        if (transRect.contains(p2))
            return MODE_MOVE;

        return -1;
    }

    /**
     * Returns the corners of the given polygon in screen coordinates as
     * top left, bottom left, top right, bottom right.
     */
    public Point[] getCornerPoints(Shape transformedRect) {
        // Requires a Polygon; any other Shape throws ClassCastException. It expects four vertices,
        // because the code below reads index 1 of endX, endY, stX and stY.
        Point[] corner = new Point[4];

        int x[] = ((Polygon) transformedRect).xpoints;
        int y[] = ((Polygon) transformedRect).ypoints;

        ArrayList endY = new ArrayList();
        ArrayList stY = new ArrayList();
        ArrayList endX = new ArrayList();
        ArrayList stX = new ArrayList();

        // One pass keeps, in stX and stY, the indexes of the two largest values seen so far. Each
        // new index either replaces the smaller of the two or goes to endX or endY, so ties stay
        // with the earlier index.
        for (int i = 0; i < x.length; i++) {
            if (stX.size() < 2) {
                stX.add(new Integer(i));
            }
            else {
                if (x[((Integer) stX.get(0)).intValue()] < x[i]) {
                    if (x[((Integer) stX.get(0)).intValue()] < x[((Integer) stX
                            .get(1)).intValue()]) {
                        endX.add(stX.remove(0));
                        stX.add(0, new Integer(i));
                    }
                    else {
                        endX.add(stX.remove(1));
                        stX.add(1, new Integer(i));
                    }
                }
                else {
                    if (x[((Integer) stX.get(1)).intValue()] < x[i]) {
                        endX.add(stX.remove(1));
                        stX.add(1, new Integer(i));
                    }
                    else
                        endX.add(new Integer(i));
                }
            }

            if (stY.size() < 2) {
                stY.add(new Integer(i));
            }
            else {
                if (y[((Integer) stY.get(0)).intValue()] < y[i]) {
                    if (y[((Integer) stY.get(0)).intValue()] < y[((Integer) stY
                            .get(1)).intValue()]) {
                        endY.add(stY.remove(0));
                        stY.add(0, new Integer(i));
                    }
                    else {
                        endY.add(stY.remove(1));
                        stY.add(1, new Integer(i));
                    }
                }
                else {
                    if (y[((Integer) stY.get(1)).intValue()] < y[i]) {
                        endY.add(stY.remove(1));
                        stY.add(1, new Integer(i));
                    }
                    else
                        endY.add(new Integer(i));
                }
            }

        }
        // stX and stY keep the indexes of the two largest X and Y values,
        // endX and endY the indexes of the others

        Point tl = new Point();
        Point tr = new Point();
        Point bl = new Point();
        Point br = new Point();

        // tl = (endX && endY)
        // bl = (endX && stY)
        // tr = (stX && endY)
        // br = (stX && stY)
        if (endX.contains((endY.get(0)))) {
            tl.setLocation(x[((Integer) endY.get(0)).intValue()], y[((Integer) endY
                    .get(0)).intValue()]);
        }
        else if (endX.contains((endY.get(1)))) {
            tl.setLocation(x[((Integer) endY.get(1)).intValue()], y[((Integer) endY
                    .get(1)).intValue()]);
        }

        if (endX.contains((stY.get(0)))) {
            bl
            .setLocation(x[((Integer) stY.get(0)).intValue()], y[((Integer) stY
                    .get(0)).intValue()]);
        }
        else if (endX.contains((stY.get(1)))) {
            bl
            .setLocation(x[((Integer) stY.get(1)).intValue()], y[((Integer) stY
                    .get(1)).intValue()]);
        }

        if (stX.contains((endY.get(0)))) {
            tr
            .setLocation(x[((Integer) endY.get(0)).intValue()], y[((Integer) endY
                    .get(0)).intValue()]);
        }
        else if (stX.contains((endY.get(1)))) {
            tr
            .setLocation(x[((Integer) endY.get(1)).intValue()], y[((Integer) endY
                    .get(1)).intValue()]);
        }

        if (stX.contains((stY.get(0)))) {
            br
            .setLocation(x[((Integer) stY.get(0)).intValue()], y[((Integer) stY
                    .get(0)).intValue()]);
        }
        else if (stX.contains((stY.get(1)))) {
            br
            .setLocation(x[((Integer) stY.get(1)).intValue()], y[((Integer) stY
                    .get(1)).intValue()]);
        }

        // A corner that matches no index stays at (0,0), the value new Point() starts with.
        corner[0] = tl;
        corner[1] = bl;
        corner[2] = tr;
        corner[3] = br;

        return corner;
    }
}
