/*
 * Crop box tool that draws a crop rectangle, possibly rotated, over an image canvas and keeps it
 * in step with a CropSet model. A press near a corner (pressPolygon) fixes an anchor and a pending
 * handle index. resizeTo maps each mouse point back through the rotation and hands it to
 * rectFromAnchor, which returns a rectangle in image-fraction units. That rectangle is constrained
 * by the model's type code, the current scale and the image bounds. getDrawShape caches the
 * on-screen rectangle or polygon before paintHandles draws it, and commit asks the canvas to save
 * the model.
 */
package com.torberel.client;

import com.torberel.utils.CropSet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

public class CropTool
    extends BoundingBoxTool implements Cloneable {
  protected ImageEditPanel canvas = null;
  /**
   * Candidate print ratios; clone passes the same array reference to the copy.
   */
  protected double[] ratios = {1.25, 1.4};

  /**
   * Width-to-height factor applied by constrainAspect and the clamping code; stays -1 until
   * setScale stores a value.
   */
  protected double scale = -1.0d;
  /**
   * Set by setTargetRatio and overwritten by updateTargetRatio.
   */
  protected double targetRatio = -1.0d;

  /**
   * Copied by clone.
   */
  public boolean visible = true;
  // false while a drag handler has taken the mouse listeners from this tool
  public boolean attached = true;

  /**
   * The crop being edited; its type code (1 to 4), rotation and crop rectangle drive every
   * constraint in this tool.
   */
  public CropSet cropModel = null;

  // dashed outline used while the tool is disabled
  protected final Stroke dashedStroke = new BasicStroke(1.0f,
                                           BasicStroke.CAP_BUTT,
                                           BasicStroke.JOIN_BEVEL,
                                           0.0f,
                                           new float[] {5, 5},
                                           0);

  /**
   * The canvas is passed both to the base class and to the field here, because setCropModel reads
   * the image size from it.
   */
  public CropTool(Component component, CropSet cropModel, ImageEditPanel c, double ratio) {
    super(component, ratio, ratio, Color.GREEN, c);
    this.cropModel = cropModel;
    this.canvas = c;
    setCropModel(cropModel);
    // Runs after setCropModel, so its result replaces the ratio setCropModel computed. With scale
    // still -1 the inverse is -1, which is below 1.32, so targetRatio becomes 1.4.
    updateTargetRatio();
  }


  /**
   * Builds the copy through the constructor, so setCropModel runs again first. The assignments
   * that follow then overwrite its rect with this tool's rect.
   */
  public Object clone() {
    CropTool bbt = new CropTool(this.component, this.cropModel, this.canvas, this.aspectWidth);
    bbt.changed = this.changed;
    bbt.selected = this.selected;
    bbt.pendingIndex = this.pendingIndex;
    bbt.dragOrigin = this.dragOrigin;
    bbt.anchor = this.anchor;
    // The point, rectangle and shape fields are reference copies, so the copy and this tool share
    // those objects.
    bbt.rect = this.rect;
    bbt.oppositeCursor = this.oppositeCursor;
    bbt.handleKind = this.handleKind;

    bbt.visible = this.visible;
    bbt.ratios = this.ratios;
    bbt.scale = this.scale;

    bbt.targetRatio = this.targetRatio;
    bbt.cropPolygon = this.cropPolygon;
    bbt.cropRect = this.cropRect;
    return bbt;
  }

  /**
   * While an edge handle is dragged, keeps the other dimension at its current extent.
   */
  protected Point constrainPoint(Point newPoint) {
    // When handleKind is 2, x follows the mouse and y is pinned to anchor.y plus the current
    // height. When it is 3, y follows and x is pinned to anchor.x plus the width. Any other kind
    // passes the point through unchanged.
    Point constrained = null;
    if (handleKind == 2 || handleKind == 3) {
      Rectangle r = getScaledRect().getBounds();
      if (handleKind == 2) {
        constrained = new Point(newPoint.x, anchor.y + r.height);
      } else if (handleKind == 3) {
        constrained = new Point(anchor.x + r.width, newPoint.y);
      }
    } else {
      constrained = newPoint;
    }
    return constrained;
  }

  public double getAngle() {
    return cropModel.getRotation();
  }

  /**
   * Type code 4 locks the crop, so the scale is ignored. Otherwise the code is chosen from the
   * scale: below .99 gives 2, above 1.1 gives 3's neighbour 1, and the band from .99 to 1.1 gives
   * 3. For example, .8 sets type 2.
   */
  public void setScale(double scale) { // an aspect ratio of .8.... could also be 1.25
    if (cropModel.getType() == 4) { return; }
    this.scale = scale;
    if (scale < .99) { //small scale
      cropModel.setType(2);
      // Only the local parameter is inverted; the field keeps the value stored above.
      scale = 1/scale;
    } else if (scale > 1.1) {
      cropModel.setType(1);
    } else {
      cropModel.setType(3);
    }
    updateTargetRatio();
  }

  public void setTargetRatio(double targetRatio) {
    this.targetRatio = targetRatio;
  }

  /**
   * Folds ratios below 1 to their inverse before comparing with 1.32. For example, scale .8
   * becomes 1.25, which is below 1.32, so targetRatio is 1.4; scale 1.5 gives 1.25.
   */
  public void updateTargetRatio() {
    double ratio = this.scale;
    if (ratio < 1.0d) { ratio = 1/ratio; }
    if (ratio < 1.32) {
      targetRatio = 1.4d;
    } else {
      targetRatio = 1.25d; //4x5
    }
  }

  /**
   * The screen rectangle turned by the model's rotation.
   */
  public Polygon getOutline() {
    return toPolygon(getScaledRect(), cropModel.getRotation());
  }

  protected void resizeTo(Point newPoint) { // resize so that the dragged corner follows the mouse
    // Each case measures how far the rotated polygon vertex lies from the matching corner of the
    // upright rectangle and removes that offset from the mouse point. For case 6, if vertex 0 has
    // x 105 and the rectangle's x is 100, a mouse x of 200 yields 195.
    Rectangle uprightAnchorRect = getScaledRect().getBounds();
    Polygon pol = toPolygon(uprightAnchorRect, cropModel.getRotation());
    int newX = 0;
    int newY = 0;
    // pendingIndex values 6, 7, 5 and 4 come from pressPolygon for polygon vertices 0, 1, 2 and 3,
    // so each case reads the vertex that was grabbed.
    switch (pendingIndex) {
      case 4 :
        newX = newPoint.x - (pol.xpoints[3] - uprightAnchorRect.x);
        newY = newPoint.y + (uprightAnchorRect.y - pol.ypoints[3]);
        break;
      case 5 :
        newX = (int) (newPoint.x - (pol.xpoints[2] - uprightAnchorRect.getMaxX()));
        newY = newPoint.y - (pol.ypoints[2] - uprightAnchorRect.y);
        break;
      case 6 :
        newX = newPoint.x - (pol.xpoints[0] - uprightAnchorRect.x);
        newY = (int) (newPoint.y - (pol.ypoints[0] - uprightAnchorRect.getMaxY()));
        break;
      case 7 :
        newX = (int) (newPoint.x + (uprightAnchorRect.getMaxX() - pol.xpoints[1]));
        newY = (int) (newPoint.y - (pol.ypoints[1] - uprightAnchorRect.getMaxY()));
        break;
      // Any other index leaves newX and newY at 0, so the rectangle is rebuilt from the point
      // (0,0).
      default :
        break;
    }
    rect = rectFromAnchor(constrainPoint(new Point(newX, newY)));
  }

  /**
   * Sets the rectangle from the model's fit to the current image dimensions. It then derives a
   * target ratio from the same dimensions, so the canvas must already hold an image.
   */
  public void setCropModel(CropSet cropModel) {
    this.cropModel = cropModel;
    setRect(cropModel.fitToImageSize(canvas.getImage().getDimensions()));
    setTargetRatio(cropModel.computeAspectRatio(canvas.getImage().getDimensions()));
  }

  /**
   * Pushes every rectangle change into the model, so the model always holds the latest raw
   * rectangle.
   */
  protected void onRectChanged() {
    cropModel.setCropRect(getRawRect());
  }

  protected void afterCommit() {
    canvas.updateSizeButtons();
  }


  public CropSet getCropModel() {
    return cropModel;
  }

  public Rectangle2D getCropBounds() {
    return getScaledRect();
  }

  /**
   * Saves only while a canvas exists and this tool is selected, then refreshes the canvas size
   * buttons.
   */
  public void commit() {
    if (canvas != null && selected) {
      canvas.saveCurrentCropSet();
      afterCommit();
    }
  }

  /**
   * If the canvas tool state is adjusting, the call only clears that flag and the selection stays
   * as it was. The component repaints in both cases.
   */
  public void setSelected(boolean selected) {
    if (canvas.getToolState().isAdjusting()) {
      canvas.getToolState().setAdjusting(false);
    } else {
      this.selected = selected;
    }
    component.repaint();
  }

  /**
   * Returns the rectangle spanned by the anchor and the aspect-constrained point as fractions of
   * the image size. For an image of 1000x800, anchor (100,100) and point (600,500), the result is
   * x .1, y .125, width .5, height .5.
   */
  protected Rectangle2D rectFromAnchor(Point newPoint) {
    Point constrainedPoint = constrainAspect(newPoint);
    double[] imageDims = getImageSize();
    Rectangle2D returnRect;
    // Type 3 with rotation delegates clamping to CropSet. Type 3 upright clamps each side to the
    // 0..1 range.
    if (cropModel.getType() == 3) {
      if (isFreeform()) {
        double x = Math.min(anchor.getX(), constrainedPoint.getX());
        double y = Math.min(anchor.getY(), constrainedPoint.getY());
        double width = Math.abs(constrainedPoint.getX() - anchor.getX());
        double height = Math.abs(constrainedPoint.getY() - anchor.getY());
        // Clamping happens in pixels against the current scaled rectangle and the rotation angle,
        // before converting to fractions.
        Rectangle2D clamped = CropSet.clampRotatedToBounds(new Rectangle2D.Double(x, y, width, height), getScaledRect(), getAngle(), imageDims);
        double scaledWidth;
        double scaledHeight;
        // Unless the clamped box is exactly square, both fractions are taken from its longer side,
        // so the width and height fractions come from one pixel length.
        if (clamped.getWidth() / clamped.getHeight() != 1) { // not a square
          scaledWidth = Math.max(clamped.getWidth(), clamped.getHeight()) / imageDims[0];
          scaledHeight = Math.max(clamped.getWidth(), clamped.getHeight()) / imageDims[1];
        } else { // this is a square
          scaledWidth = clamped.getWidth() / imageDims[0];
          scaledHeight = clamped.getHeight() / imageDims[1];
        }
        double scaledX = clamped.getX() / imageDims[0];
        double scaledY = clamped.getY() / imageDims[1];
        returnRect = new Rectangle2D.Double(scaledX, scaledY, scaledWidth, scaledHeight);
      } else {
        double x = Math.min(anchor.getX(), constrainedPoint.getX()) / imageDims[0];
        double y = Math.min(anchor.getY(), constrainedPoint.getY()) / imageDims[1];
        double width = Math.abs(constrainedPoint.getX() - anchor.getX()) / imageDims[0];
        double height = Math.abs(constrainedPoint.getY() - anchor.getY()) / imageDims[1];
        double imageRatio = imageDims[0] / imageDims[1];
        // A full-width crop resets the height to the image's width-to-height ratio. A full-height
        // crop resets the width to the inverse.
        if (width >= 1.0d) {
          width = 1.0d;
          height = imageDims[0] / imageDims[1];
        }
        if (height >= 1.0d) {
          height = 1.0d;
          width = imageDims[1] / imageDims[0];
        }

        // The far edges are pulled back inside first, and then the near edges are floored at 0.
        if (y + height > 1.0d) {
          y = 1.0d - height;
        }
        if (x + width > 1.0d) {
          x = 1.0d - width;
        }

        if (y < 0.0d) {
          y = 0.0d;
        }
        if (x < 0.0d) {
          x = 0.0d;
        }
        returnRect = new Rectangle2D.Double(x, y, width, height);
      }

    } else {
      double scaledWidth;
      double scaledHeight;
      double x;
      double y;
      // Types other than 3, when upright, clamp one edge at a time. After each clamp the other
      // side is recomputed through scale, and the origin is re-placed on the anchor's side.
      if (!isFreeform()) {
        x = Math.min(anchor.getX(), constrainedPoint.getX()) / imageDims[0];
        y = Math.min(anchor.getY(), constrainedPoint.getY()) / imageDims[1];
        scaledWidth = Math.abs(constrainedPoint.getX() - anchor.getX()) / imageDims[0];
        scaledHeight = Math.abs(constrainedPoint.getY() - anchor.getY()) / imageDims[1];
        //clamping
        if (x < 0.0) {
          // Left overflow shortens the width by the overflow, and the height then follows. For
          // example, an image of 1000x500, x of -.1, width .4 and scale 1.5 give width .3 and
          // height 300/1.5/500 = .4.
          scaledWidth = (scaledWidth * imageDims[0] + (x * imageDims[0])) / imageDims[0];
          scaledHeight = (scaledWidth * imageDims[0]) / scale / imageDims[1];
          x = 0;
          if (anchor.getY() > constrainedPoint.getY()) {
            y = (anchor.getY() - (scaledHeight * imageDims[1])) / imageDims[1];
          } else {
            y = anchor.getY() / imageDims[1];
          }
        }
        if (y < 0.0) {
          scaledHeight = (scaledHeight * imageDims[1] + (y * imageDims[1])) / imageDims[1];
          scaledWidth = (scaledHeight * imageDims[1] * scale) / imageDims[0];
          y = 0;
          if (anchor.getX() > constrainedPoint.getX()) {
            x = (anchor.getX() - (scaledWidth * imageDims[0])) / imageDims[0];
          } else {
            x = anchor.getX() / imageDims[0];
          }
        }
        // When the crop is relatively wider than the image, the right edge is clamped before the
        // bottom. Otherwise the bottom is clamped first, and the final full-width or full-height
        // check matches that order.
        if (imageDims[0] / imageDims[1] < scaledWidth / scaledHeight) {
          if (x + scaledWidth > 1.0) {
            scaledWidth = 1 - x;
            scaledHeight = (scaledWidth * imageDims[0]) / scale / imageDims[1];
            if (anchor.getY() > constrainedPoint.getY()) {
              y = (anchor.getY() - (scaledHeight * imageDims[1])) /
                  imageDims[1];
            } else {
              y = anchor.getY() / imageDims[1];
            }
          }
          if (y + scaledHeight > 1.0) {
            scaledHeight = 1 - y;
            scaledWidth = (scaledHeight * imageDims[1] * scale) / imageDims[0];
            if (anchor.getX() > constrainedPoint.getX()) {
              x = (anchor.getX() - (scaledWidth * imageDims[0])) /
                  imageDims[0];
            } else {
              x = anchor.getX() / imageDims[0];
            }
          }
          // A width that still reaches 1 spans the image width, so x is 0 and the height is set by
          // scale.
          if (scaledWidth >= 1.0) { // we're sitting on x axis
            scaledWidth = 1.0;
            x = 0.0f;
            scaledHeight = imageDims[0] / scale / imageDims[1];
          }

        } else {
          if (y + scaledHeight > 1.0) {
            scaledHeight = 1 - y;
            scaledWidth = (scaledHeight * imageDims[1] * scale) / imageDims[0];
            if (anchor.getX() > constrainedPoint.getX()) {
              x = (anchor.getX() - (scaledWidth * imageDims[0])) /
                  imageDims[0];
            } else {
              x = anchor.getX() / imageDims[0];
            }
          }
          if (x + scaledWidth > 1.0) {
            scaledWidth = 1 - x;
            scaledHeight = (scaledWidth * imageDims[0]) / scale / imageDims[1];
            if (anchor.getY() > constrainedPoint.getY()) {
              y = (anchor.getY() - (scaledHeight * imageDims[1])) /
                  imageDims[1];
            } else {
              y = anchor.getY() / imageDims[1];
            }
          }
          if (scaledHeight >= 1.0) { //we're sitting on y axis
            scaledHeight = 1.0;
            y = 0.0f;
            scaledWidth = imageDims[1] * scale / imageDims[0];
          }
        }
      } else {
        double minX = Math.min(anchor.getX(), constrainedPoint.getX());
        double minY = Math.min(anchor.getY(), constrainedPoint.getY());
        double width = Math.abs(constrainedPoint.getX() - anchor.getX());
        double height = Math.abs(constrainedPoint.getY() - anchor.getY());
        // Rotated crops of these types are clamped by CropSet and only converted to fractions
        // here.
        Rectangle2D clamped = CropSet.clampRotatedToBounds(new Rectangle2D.Double(minX, minY, width, height), getScaledRect(), getAngle(), imageDims);
        x = clamped.getX() / imageDims[0];
        y = clamped.getY() / imageDims[1];
        scaledWidth = clamped.getWidth() / imageDims[0];
        scaledHeight = clamped.getHeight() / imageDims[1];
      }
      returnRect = new Rectangle2D.Double(x, y, scaledWidth, scaledHeight);
    }

    return returnRect;
  }

  /**
   * Type 3 keeps the horizontal drag and sets the vertical offset to |dx|/scale. Other types keep
   * the vertical drag and set the horizontal offset to scale*|dy|. The sign of the original drag
   * direction is kept. With scale 1.25, anchor (100,100) and point (200,180), type 3 gives y 180,
   * and other types give x 200.
   */
  protected Point constrainAspect(Point p) {
    double[] dims = getImageSize();
    Point constrained = new Point(p);

    double deltaX = p.getX() - anchor.getX();
    double deltaY = p.getY() - anchor.getY();
    if (cropModel.getType() == 3) {
      if (deltaY < 0) { // resize up
        constrained.y = (int) (anchor.getY() - (Math.abs(deltaX) / scale));
      } else { //resize down
        constrained.y = (int) (anchor.getY() + (Math.abs(deltaX) / scale));
      }
    } else {
      if (deltaX < 0) { //resize left
        constrained.x = (int) (anchor.getX() - (scale * Math.abs(deltaY)));
      } else { //resize right
        constrained.x = (int) (anchor.getX() + (scale * Math.abs(deltaY)));
      }
    }
    return constrained;
  }

  /**
   * Reports a lock when a landscape image has type code 2 or a portrait image has type code 1.
   * Square images are never locked.
   */
  private boolean isOrientationLocked() {
    double[] dims = getImageSize();
    int guess = cropModel.getType();
    if ((dims[0] / dims[1]) > 1 && guess == 2) {
      return true;
    } else if ((dims[0] / dims[1]) < 1 && guess == 1) {
      return true;
    }
    return false;
  }

  /**
   * Starts a corner drag when the point lies within 20 pixels of a corner.
   */
  public boolean pressPolygon(Point p, Rectangle bounds) {
    // Corners come from the rotated outline, so hit testing matches what is drawn.
    Polygon outline = toPolygon(bounds, cropModel.getRotation());
    Point[] corners = new Point[outline.xpoints.length];
    for (int i = 0; i < outline.xpoints.length; i++) {
      corners[i] = new Point(outline.xpoints[i], outline.ypoints[i]);
    }
    for (int i = 0; i < corners.length; i++) {
      // The first vertex closer than 20 pixels wins. The anchor is set to one corner of the
      // upright bounds, and the cursor and pendingIndex are chosen for resizeTo.
      if (20 > p.distance(corners[i])) {
        handleKind = 1;
        switch (i) {
          case 0:
            anchor = new Point((int) bounds.getMaxX(), (int) bounds.getMinY());
            updateCursor(3);
            pendingIndex = 6;
            break;
          case 1:
            anchor = new Point((int) bounds.getMinX(), (int) bounds.getMinY());
            updateCursor(0);
            pendingIndex = 7;
            break;
          case 2:
            anchor = new Point((int) bounds.getMinX(), (int) bounds.getMaxY());
            updateCursor(1);
            pendingIndex = 5;
            break;
          case 3:
            anchor = new Point((int) bounds.getMaxX(), (int) bounds.getMaxY());
            updateCursor(2);
            pendingIndex = 4;
            break;
          default :
            break;
        }
        // The rectangle is recomputed at once from the press point, so a press alone can move the
        // crop.
        rect = rectFromAnchor(p);
        return true;
      }
    }
     return false;
   }

  /**
   * A rotated model switches rectFromAnchor to CropSet clamping. With no model the tool is treated
   * as upright.
   */
  protected boolean isFreeform() {
    if (cropModel != null) {
      return cropModel.isRotated();
    }
    return false;
  }

  /**
   * Caches filled by getDrawShape and read by paintHandles, which dereferences them, so
   * getDrawShape has to run first.
   */
  protected Polygon cropPolygon = null;
  protected Rectangle2D cropRect = null;

  /**
   * Refreshes the cache for the current rotation before painting handles, then returns the same
   * shape.
   */
  public Shape getDrawShape(Graphics2D g2) {
    if (cropModel.isRotated()) {
      cropPolygon = toPolygon(getScaledRect(), cropModel.getRotation());
      paintHandles(g2);
      return cropPolygon;
    } else {
      cropRect = getScaledRect();
      paintHandles(g2);
      return cropRect;
    }
  }

  /**
   * A selected tool draws a 2-pixel outline (dashed while disabled), with handles only while
   * enabled. An unselected tool draws a plain outline.
   */
  public void paintHandles(Graphics2D g2) {
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setStroke(new BasicStroke(1.0f));
    if (rect != null && selected) { // draw original rect
      g2.setStroke(new BasicStroke(2.0f));
      if (!enabled) { g2.setStroke(dashedStroke); }
      if (color != null) g2.setColor(color);
      // A rotated crop that is out of bounds is drawn in red instead of the tool colour.
      if (isOutOfBounds() && color != null && isFreeform()) {g2.setColor(Color.RED); }
      if (cropModel.isRotated()) {
        g2.draw(cropPolygon);
        if (enabled) {
          for (int i = 0; i < cropPolygon.xpoints.length; i++) {
            drawHandle(g2, new Point(cropPolygon.xpoints[i],
                                     cropPolygon.ypoints[i]));
          }
        }
      } else {
        //use cropRect if not rotated
        Rectangle drawRect =
            new Rectangle((int) cropRect.getX(), (int) cropRect.getY(),
                          (int) Math.floor(cropRect.getWidth()) + 1,
                          (int) Math.floor(cropRect.getHeight()) + 1);
        // The width and height are floored and widened by one pixel, so the outline covers the
        // rectangle's fractional extent.
        g2.draw(drawRect);
        if (enabled) {
          drawHandle(g2, drawRect.getLocation());
          drawHandle(g2, new Point(drawRect.x, drawRect.y + drawRect.height));
          drawHandle(g2, new Point(drawRect.x + drawRect.width, drawRect.y + drawRect.height));
          drawHandle(g2, new Point(drawRect.x + drawRect.width, drawRect.y));
        }
      }
    } else { // draw constrained view rect
      // Without a rectangle nothing is drawn.
      if (rect != null) {
        if (color != null) g2.setColor(color);
        if (cropModel.isRotated()) {
          g2.draw(cropPolygon);
        } else {
          g2.draw(new Rectangle((int) cropRect.getX(), (int) cropRect.getY(),
                                (int) Math.floor(cropRect.getWidth()) + 1,
                                (int) Math.floor(cropRect.getHeight()) + 1));
        }
      }
    }
  }


}
