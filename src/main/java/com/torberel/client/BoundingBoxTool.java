package com.torberel.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import com.torberel.utils.CropSet;

/**
 * BoundingBoxTool.java - This class represents a generic rectangular bounding box.
 * It provides the ability to resize the rectangle by dragging either the corners or
 * the mid-points of the edges.  It can restrict the box to be constrained by some target
 * aspect ratio.
 *
 */
public class BoundingBoxTool implements MouseListener, MouseMotionListener {
	/**
	 * The fixed corner of the rectangle while a new
	 * rectangle is drawn or an existing one is resized.
	 */
	protected Point anchor = null;
	
	/**
	 * The canvas component on which the rectangle resides.
	 */
	protected Component component = null;
	
	/**
	 * The actual rectangle
	 */
	protected Rectangle2D rect = null;
	
	/**
	 * For handle resizing, this is the distance from a
	 * corner/mid-point within which a press grabs that handle
	 */
	protected final int handleSize = 20;
	
	/**
	 * Minimum size fraction of a new rectangle.  Not used.
	 */
	protected final double minSizeFraction = 0.025;
	
	/**
	 * Whether or not the rectangle is drawn as selected
	 * or unselected.  Selected implies the presence
	 * of the resizing handles.
	 */
	protected boolean selected = false;
	/**
	 * The target aspect ratio for the rectangle.
	 * If -1.0, no aspect ratio constraint is applied.
	 * Conversely, if greater than 0, it represents the
	 * corresponding numerator in the target aspect ratio
	 * expression.  EG for a 4:3 ratio, this value will be
	 * 4.
	 */
	protected double aspectWidth = -1.0;
	
	/**
	 * The target aspect ratio for the rectangle.
	 * If -1.0, no aspect ratio constraint is applied.
	 * Conversely, if greater than 0, it represents the
	 * corresponding denominator in the target aspect ratio
	 * expression.  EG for a 4:3 ratio, this value will be
	 * 3.
	 */
	protected double aspectHeight = -1.0;
	
	/**
	 * The color with which the box is drawn
	 */
	protected Color color = Color.green;
	
	/**
	 * A reference to the image-edit dialog that is hosting
	 * this bounding box
	 */
	protected ImageEditPanel editor = null;
	
	/**
	 * If moving the rectangle by clicking and dragging
	 * inside of it, this point refers to the location
	 * of the most recent mouse-drag event.
	 */
	protected Point dragOrigin = null;
	
	/**
	 * Cursor type of a "cross-hair" cursor.
	 */
	public static final int CROSSHAIR_CURSOR = 1;
	
	/**
	 * Cursor type of a "text" (I-beam) cursor.
	 */
	public static final int TEXT_CURSOR = 2;
	
	/**
	 * Cursor type for an hourglass cursor
	 */
	public static final int WAIT_CURSOR = 3;
	
	/**
	 * Cursor type for the south-west resize cursor
	 */
	public static final int SW_RESIZE_CURSOR = 4;
	
	/**
	 * Cursor type for the south-east resize cursor
	 */
	public static final int SE_RESIZE_CURSOR = 5;
	
	/**
	 * Cursor type for the north-west resize cursor
	 */
	public static final int NW_RESIZE_CURSOR = 6;
	
	/**
	 * Cursor type for the north-east resize cursor
	 */
	public static final int NE_RESIZE_CURSOR = 7;
	
	/**
	 * Cursor type for the top resize cursor
	 */
	public static final int N_RESIZE_CURSOR = 8;
	
	/**
	 * Cursor type for the bottom resize cursor
	 */
	public static final int S_RESIZE_CURSOR = 9;
	
	/**
	 * Cursor type for the left resize cursor
	 */
	public static final int W_RESIZE_CURSOR = 10;
	
	/**
	 * Cursor type for the right resize cursor
	 */
	public static final int E_RESIZE_CURSOR = 11;
	
	/**
	 * Describes how the box is being
	 * resized.  Valid values are -1 (by default: we're
	 * not resizing), 1: dragging a corner.  2: dragging
	 * a left or right edge.  3: dragging a top or bottom
	 * edge.
	 */
	protected int handleKind = -1;
	
	/**
	 * The cursor type belonging to the handle opposite
	 * the one currently being dragged.
	 */
	protected int oppositeCursor = -1;
	
	/**
	 * Set while dragging with a fixed crop, cleared
	 * when the mouse is released.
	 */
	protected boolean changed = false;
	
	/**
	 * Enabled flag reported by {@link #isEnabled()}
	 */
	protected boolean enabled = true;
	
	///////////////////////constructors////////////////////////

	
	/**
	 * Creates a new rectangle in which we will eventually
	 * modify the {@code anchor} and size.  Please note that no
	 * particular aspect ratio constraint is applied.
	 * @param component The component on which to create the tool
	 */
	public BoundingBoxTool(Component component){
		this.component = component;
	}
	
	/**
	 * Creates a new tool with no aspect ratio constraint.
	 * @param component The component on which to create the tool
	 * @param editor A reference to the host editing dialog.
	 */
	public BoundingBoxTool(Component component, ImageEditPanel editor) {
		this.component = component;
		this.editor = editor;
	}
	
	/**
	 * Creates a new tool with an aspect ratio of {@code aspectNumer:aspectDenom}.
	 * @param component The component on which to create the tool
	 * @param aspectNumer The numerator in the aspect ratio expression
	 * @param aspectDenom The denominator in the aspect ratio expression
	 * @param color The color of this rectangle
	 * @param editor A reference to the host editing dialog.
	 */
	public BoundingBoxTool(Component component, double aspectNumer, double aspectDenom, Color color, ImageEditPanel editor) {
		this.component = component;
		aspectWidth = aspectNumer;
		aspectHeight = aspectDenom;
		this.editor = editor;
		this.color = color;
	}
	
	/**
	 * Sets the color with which the box is drawn
	 * @param color The color to use
	 */
	public void setColor(Color color) {
		this.color = color;
	}
	
	/**
	 * Sets the enabled flag
	 * @param enabled The new flag value
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Sets the aspect ratio of the rectangle to
	 * {@code aspect_width}:{@code aspect_height}
	 * @param aspect_width The numerator in the aspect ratio expression
	 * @param aspect_height The denominator in the aspect ratio expression
	 */
	public void setAspect(double aspect_width, double aspect_height) {
		aspectWidth = aspect_width;
		aspectHeight = aspect_height;
	}
	
	/**
	 * Returns a reference to the normalized rectangle
	 * @return A 2D-double-based {@code Rectangle}
	 */
	public Rectangle2D getRect() {
		// Returns the live normalized rect; changes made through it move the box without a repaint
		// or onRectChanged.
		return rect;
	}
	
	/**
	 * Sets the reference to the provided {@code rect}
	 * @param rect The rectangle to use for this tool
	 */
	public void setRect(Rectangle2D rect) {
		// Stores the reference without selecting, repainting or notifying, unlike applyRect.
		this.rect = rect;
	}
	
	/**
	 * Returns a {@code double[2]} array denoting
	 * the width and height of the associated image
	 * @return The width and height (resp.)
	 */
	public double[] getImageSize() {
		// Any other component gives a size of 0 by 0. That collapses scaled rects to zero and
		// makes the divisions in toNormalized and rectFromAnchor yield infinities or NaN.
		if (component instanceof ImageEditPanel.ImageDisplayPane) {
			return ((ImageEditPanel.ImageDisplayPane) component).getPreferredImageSize();
		} else {
			return new double[] {0.0, 0.0};
		}
	}
	
	/**
	 * Returns a reference to the rectangle's raw
	 * underlying datum (which is normalized)
	 * @return The underlying normalized rectangle
	 */
	public Rectangle2D getRawRect() {
		return rect;
	}
	
	/**
	 * Sets the underlying {@code rect}, selects it,
	 * and repaints the component
	 * @param r The rect to set and use
	 */
	public void applyRect(Rectangle2D r) {
		rect = r;
		
		selected = true;
		
		// Gives later gestures an anchor at the scaled top-left corner of the new rect.
		anchor = getScaledRect().getBounds().getLocation();
		
		component.repaint();
		
		onRectChanged();
	}
	
	/**
	 * Converts a denormalized rectangle from
	 * the {@link Graphics} space to a normalized rectangle.
	 * This works by dividing the {@code x}, {@code y},
	 * {@code width} and {@code height} components
	 * by the image width and height, respectively.
	 * @param r The denormalized rectangle to convert
	 * @return The converted rectangle
	 */
	public Rectangle2D toNormalized(Rectangle r) {
		double[] imSize = getImageSize();
		// Example: image 400x300 and (100,60,200,150) give (0.25,0.2,0.5,0.5).
		return new Rectangle2D.Double(
				r.getX()/imSize[0],
				r.getY()/imSize[1],
				r.getWidth()/imSize[0],
				r.getHeight()/imSize[1]
			);
	}
	
	/**
	 * Returns a new rectangle representing
	 * a painted bounding box that is scaled to
	 * match the size of the image.
	 * @return A new reference to a scaled rectangle
	 */
	public Rectangle2D getScaledRect() {
		double[] imSize = getImageSize();
		// rect holds fractions of the image size; for example 0.25 of a 400-pixel width is x=100.
		return new Rectangle2D.Double(
				rect.getX()*imSize[0],
				rect.getY()*imSize[1],
				rect.getWidth()*imSize[0],
				rect.getHeight()*imSize[1]
			);
	}
	
	/**
	 * Returns a polygon that bounds
	 * this rectangle.
	 * @return The polygon that bounds this path
	 */
	public Polygon getOutline() {
		return toPolygon(getScaledRect(), 0.0);
	}
	
	/**
	 * Returns a polygon representation of a rotated rectangle
	 * at angle {@code theta}
	 * @param r The rectangle to rotate
	 * @param theta The angle to rotate by
	 * @return The rotated rectangle
	 */
	public Polygon toPolygon(Rectangle2D r, double theta) {
		return CropSet.rotatedPolygon(r, theta);
	}
	
	/**
	 * Returns whether or not we are cropping
	 * a non-rectangular path.  Always false here.
	 * @return whether we are freeform
	 */
	protected boolean isFreeform() {
		return false;
	}
	
	/**
	 * When the user presses down somewhere, we call this
	 * method to determine if they hit a handle.  If
	 * so, resizing with that handle begins.
	 * @param bounds The bounding rectangle of the box
	 * @param point The point at which the user pressed
	 * @return Whether or not we are currently using a handle
	 */
	public boolean pressHandle(Rectangle bounds, Point point) {
		if (isFreeform()) {
			return pressPolygon(point, bounds);	
		} else {
			// corners
			Point[] cpts = getCorners(bounds);
			for (int i = 0; i < cpts.length; i++) {
				// handleSize is a Euclidean radius in pixels around each handle point, and the
				// test is strict.
				if (handleSize > point.distance(cpts[i])) {
					// getCorners returns top-left, bottom-left, bottom-right, top-right, so
					// (i+2)%4 is the diagonally opposite corner. Grabbing bottom-left (1) anchors
					// top-right (3).
					anchor = cpts[(i+2)%4];
					rect = rectFromAnchor(point);
					handleKind = 1;
					updateCursor(i);
					return true;
				}
			}
				
			// side midpoints
			Point[] spts = getSideMidpoints(bounds);
			// Corners are tested first, so on a small box where a corner and a midpoint are both
			// within reach, the corner wins.
			for (int i = 0; i < spts.length; i++) {
				if (handleSize > point.distance(spts[i])) {
					// The opposite side midpoint is moved up by half the height so the anchor sits
					// at that side's top corner. constrainPoint then sets the dragged y to
					// anchor.y plus the height, which keeps the full height. Example: bounds
					// (10,20,100,40) and the left handle give anchor (110,40), moved to (110,20);
					// a drag to x=5 spans (5,20) to (110,60).
					anchor = spts[(i+1)%2];
					anchor.y -= (int) bounds.getHeight()/2;
					// handleKind must be set before the constrainPoint call below, or that call
					// would switch to corner mode.
					handleKind = 2;
					updateCursor(i);
					rect = adjustRect(rectFromAnchor(constrainPoint(point)));
					return true;
				}
			}
			
			// edge midpoints
			Point[] epts = getEdgeMidpoints(bounds);
			for (int i = 0; i < epts.length; i++) {
				if (handleSize > point.distance(epts[i])) {
					// Same as the side case on the other axis: the anchor is moved left by half
					// the width, to the left end of the opposite edge.
					anchor = epts[(i+1)%2];
					anchor.x -= (int) bounds.getWidth()/2;
					handleKind = 3;
					updateCursor(i);
					rect = adjustRect(rectFromAnchor(constrainPoint(point)));
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Reset in {@link #mouseReleased(MouseEvent)} after a resize
	 */
	protected int pendingIndex = -1;
	
	/**
	 * Handles a press on a freeform path.  Always false here.
	 * @param point The point at which the user pressed
	 * @param bounds The bounding rectangle of the box
	 * @return Whether a handle of the path was hit
	 */
	public boolean pressPolygon(Point point, Rectangle bounds) {
		return false;
	}

	
	/**
	 * Updates the current cursor to correspond to the grabbed handle
	 * @param which_corner The index of the handle being dragged
	 */
	protected void updateCursor(int which_corner) {
		// The class's cursor constants match the predefined java.awt.Cursor types, so they pass
		// straight to new Cursor(int). Indices follow getCorners for corners, left then right for
		// sides, and top then bottom for edges. editor must be non-null here, which the
		// single-argument constructor does not provide.
		Cursor curs = null;
		if (handleKind == 1) {
			switch (which_corner) {
			case 0: {//top-left corner
				curs = new Cursor(NW_RESIZE_CURSOR);
				oppositeCursor = SW_RESIZE_CURSOR;
				break;
			}
			case 1: {//bot-left corner
				curs = new Cursor(SW_RESIZE_CURSOR);
				oppositeCursor = NW_RESIZE_CURSOR;
				break;
			}
			case 2: {//bot-right corner
				curs = new Cursor(SE_RESIZE_CURSOR);
				oppositeCursor = NE_RESIZE_CURSOR;
				break;
			}
			case 3: {//top-right corner
				curs = new Cursor(NE_RESIZE_CURSOR);
				oppositeCursor = SE_RESIZE_CURSOR;
				break;
			}
			}
		} else if (handleKind == 2) {
			//left or right edge
			switch (which_corner) {
			case 0: {//left side
				curs = new Cursor(W_RESIZE_CURSOR);
				oppositeCursor = E_RESIZE_CURSOR;
				break;
			}
			case 1: {//right side
				curs = new Cursor(E_RESIZE_CURSOR);
				oppositeCursor = W_RESIZE_CURSOR;
				break;
			}
			}
		} else if (handleKind == 3) {//top or bottom edge
			switch (which_corner) {
			case 0: {//top side
				curs = new Cursor(N_RESIZE_CURSOR);
				oppositeCursor = S_RESIZE_CURSOR;
				break;
			}
			case 1: {//bot side
				curs = new Cursor(S_RESIZE_CURSOR);
				oppositeCursor = N_RESIZE_CURSOR;
				break;
			}
			}
		}
		if (curs != null) {
			editor.getDisplayPane().setCursor(curs);
		}
	}
	
	/**
	 * Returns whether or not we're enabled
	 * @return the enabled flag
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Returns true if the current drag event has a resize
	 * handle set, else doesn't.
	 * @return Whether the user is resizing an existing rect
	 */
	public boolean isResizing() {
		return (handleKind == 2 || handleKind == 3 || handleKind == 1);
	}
	
	/**
	 * Returns a constrained version of the given point.
	 * If resizing by an edge, the point is constrained to lie on the
	 * appropriate edge.  Otherwise the point is unmodified
	 * and a corner resize is assumed.
	 * @param point The point to potentially constrain
	 * @return The constrained point, or reference to input if not constrained
	 */
	protected Point constrainPoint(Point point) {
		Point mod = null;
		//If edge handle selected
		if (handleKind == 2 || handleKind == 3) {
			Rectangle2D bounds = getScaledRect();
			if (handleKind == 2) {//left/right handle
				mod = new Point(point.x, anchor.y+(int) bounds.getHeight());
			} else if (handleKind == 3) {//top/bot handle
				mod = new Point(anchor.x+(int) bounds.getWidth(), point.y);
			}
		} else {
			// Side effect: any call while not edge-resizing switches to corner mode. Drawing a new
			// box relies on this: the first drag with rect == null passes through here, so later
			// drags take the resize branch and mouseReleased treats the release as a resize.
			handleKind=1;
			mod = point;
		}
		
		return mod;
	}
	
	/**
	 * Returns the bounding box in {@link Graphics} space
	 * @return The rectangle formatted for drawing on the
	 * current Canvas.
	 */
	public Rectangle2D getDisplayRect() {
		return getScaledRect();
	}
	
	/**
	 * Passes the current bounding box to the editor's crop mask
	 * and saves the editor's crop set.
	 */
	public void commit() {
		// Only a selected box is committed, and getRawRect passes the live normalized rect.
		if (editor != null && selected) {
			editor.getCropMask().setCropRect(getRawRect());
			editor.saveCurrentCropSet();
			afterCommit();
		}
	}
	/**
	 * Called after {@code commit()} is finished.
	 */
	protected void afterCommit() {
		
	}
	
	/**
	 * Gets the rotation angle of the box.
	 * @return The angle, always 0 here
	 */
	public double getAngle() {
		return 0.0;
	}
	
	/**
	 * Called when the rect changes for this bounding box tool
	 */
	protected void onRectChanged() {
	}
	
	/**
	 * Hook for subclasses to adjust a newly computed
	 * normalized rectangle.  Returns it unchanged here.
	 * @param r The rectangle to adjust
	 * @return The adjusted rectangle
	 */
	protected Rectangle2D adjustRect(Rectangle2D r) {
		return r;
	}

	/**
	 * When the user drags over a corner or edge to resize,
	 * the rectangle is rebuilt from the anchor and the given point.
	 * @param p The point the dragged handle is moved to
	 */
	protected void resizeTo(Point p) {
		rect = rectFromAnchor(constrainPoint(p));
	}
	
	/**
	 * Performs bounds checking to ensure the given point
	 * is in the bounds of the component.  If it is not,
	 * it will be modified so that it is in bounds.
	 * @param p The point to be checked for validity
	 * @return The same point, clamped to the component
	 */
	protected Point clampToComponent(Point p) {
		if (p.getX() < 0) {
			p.x = 0;
		}
		if (p.getY() < 0) {
			p.y = 0;
		}
		if (p.getX() > component.getWidth()) {
			p.x = component.getWidth();
		}
		if (p.getY() > component.getHeight()) {
			p.y = component.getHeight();
		}
		return p;
	}
	
	/**
	 * Returns a list of points corresponding to the four
	 * corners of the given rectangle.
	 * @param bounds The bounding rectangle to use
	 * @return A list of points corresponding to corners of {@code bounds}
	 */
	protected Point[] getCorners(Rectangle bounds) {
		Point[] pts = new Point[4];
		pts[0] = new Point((int) bounds.getMinX(), (int) bounds.getMinY());
		pts[1] = new Point((int) bounds.getMinX(), (int) bounds.getMaxY());
		pts[2] = new Point((int) bounds.getMaxX(), (int) bounds.getMaxY());
		pts[3] = new Point((int) bounds.getMaxX(), (int) bounds.getMinY());
		return pts;
	}
	
	/**
	 * Returns the midpoints of the left and right sides
	 * of the given rectangle
	 * @param bounds The bounding rectangle to use
	 * @return The two side midpoints on the min/max x-axis of {@code bounds}
	 */
	protected Point[] getSideMidpoints(Rectangle bounds) {
		Point[] pts = new Point[2];
		
		pts[0] = new Point((int) bounds.getMinX(), (int) (bounds.getMinY()+bounds.getHeight()/2));
		pts[1] = new Point((int) bounds.getMaxX(), (int) (bounds.getMinY()+bounds.getHeight()/2));
		
		return pts;
	}
	
	/**
	 * Returns the edge midpoints in the y domain of
	 * the given rectangle.
	 * @param bounds The rectangle to use
	 * @return The two edge midpoints on the min/max y-axis of {@code bounds}
	 */
	protected Point[] getEdgeMidpoints(Rectangle bounds) {
		Point[] pts = new Point[2];
		
		pts[0] = new Point((int) (bounds.getMinX()+bounds.getWidth()/2), (int) (bounds.getMinY()));
		pts[1] = new Point((int) (bounds.getMinX()+bounds.getWidth()/2), (int) (bounds.getMaxY()));
		
		return pts;
	}
	/**
	 * Checks whether the current cropping area extends
	 * beyond the image, with a small tolerance
	 * @return Whether or not the box lies outside the image
	 */
	public boolean isOutOfBounds() {
		boolean insufficientSize = false;
		
		double[] imSize = getImageSize();
		
		Rectangle2D bounds = null;
		
		if (isFreeform()) {
			bounds = getOutline().getBounds2D();
		} else {
			bounds = new Rectangle2D.Double(rect.getX(), rect.getY(),
							rect.getWidth(), rect.getHeight());
			
			bounds.setFrame(bounds.getX()*imSize[0], bounds.getY()*imSize[1],
					bounds.getWidth()*imSize[0], bounds.getHeight()*imSize[1]);
		}
		// The tolerance is in scaled pixels and applies only to the right and bottom edges; any
		// negative x or y counts as outside.
		final double thresholdPct = 0.03;
	
		if (
				(bounds.getY()+bounds.getHeight())-thresholdPct > imSize[1]
				|| (bounds.getX()+bounds.getWidth()-thresholdPct) > imSize[0]
				|| bounds.getX() < 0
				|| bounds.getY() < 0
			) {
			
			insufficientSize = true;
		}
		
		return insufficientSize;
	}
	
	/**
	 * Returns a bounding rectangle with {@code point}
	 * and {@code anchor} as opposing corners.
	 * @param point The other corner of the resulting rectangle
	 * @return A rectangle with the given point and {@code anchor} as opposing corners
	 */
	protected /*non-scaled */ Rectangle2D rectFromAnchor(Point point) {
		//clamp to image
		Point constrained = constrainAspect(clampToImage(point));
		// The point was clamped to the image before constrainAspect. That step only shrinks the
		// span, so the result still lies inside the image.
		double[] imSize = getImageSize();
		// min and abs let the point lie on any side of the anchor. Example: image 400x300, anchor
		// (200,150) and point (50,30) give x 0.125, y 0.1, w 0.375, h 0.4.
		return new Rectangle2D.Double(
			Math.min(anchor.getX(), constrained.getX())/imSize[0],
			Math.min(anchor.getY(), constrained.getY())/imSize[1],
			Math.abs(constrained.getX()-anchor.getX())/imSize[0],
			Math.abs(constrained.getY()-anchor.getY())/imSize[1]
		);
	}
	
	/**
	 * Constrains the given point to be in bounds of the
	 * image size
	 * @param p The point to clamp
	 * @return The same point, clamped to the image
	 */
	protected Point clampToImage(Point p) {
		double[] imSize = getImageSize();
		if (p.getX() > imSize[0]) {
			p.x = (int) imSize[0];
		} else if (p.getX() < 0) {
			p.x = 0;
		}
		if (p.getY() > imSize[1]) {
			p.y = (int) imSize[1];
		} else if (p.getY() < 0) {
			p.y = 0;
		}
		return p;
	}
	
	/**
	 * Given a point corresponding to a point on the canvas,
	 * returns the point altered so that the imaginary
	 * rectangle defined by {@code anchor} as one of its
	 * corners and {@code point} as the other corner
	 * has aspect ratio {@code aspectWidth}:{@code aspectHeight}.
	 * @param p The point to modify
	 * @return the new point
	 */
	protected Point constrainAspect(Point p) {
		Point clamped = new Point(p);
		// Either value at or below zero, as with the default -1.0, disables the constraint.
		if (aspectWidth > 0 && aspectHeight > 0) {
			double deltax = p.getX()-anchor.getX();
			double deltay = p.getY()-anchor.getY();
			
			// The axis that is relatively shorter for the target ratio is kept and the other is
			// shortened. The result never leaves the box spanned by the anchor and p. Example:
			// anchor (0,0), ratio 4:3, p (100,90): 100/4=25 is less than 90/3=30, so y becomes
			// 3*100/4=75, giving (100,75). The int casts truncate.
			if (Math.abs(deltax/aspectWidth) < Math.abs(deltay/aspectHeight)) {
				if (deltay < 0.0) {
					clamped.y = (int) (anchor.getY()-aspectHeight*Math.abs(deltax)/aspectWidth);
				} else {
					clamped.y = (int) (anchor.getY()+aspectHeight*Math.abs(deltax)/aspectWidth);
				}
			} else {
				if (deltax < 0.0) {
					clamped.x = (int) (anchor.getX()-aspectWidth*Math.abs(deltay)/aspectHeight);
				} else {
					clamped.x = (int) (anchor.getX()+aspectWidth*Math.abs(deltay)/aspectHeight);
				}
			}
		}
		
		return clamped;
	}
	
	/**
	 * Denotes whether or not the rectangle is drawn as
	 * selected.  With a selected rectangle, the handles
	 * are visible.
	 * @param selected Whether to select the rectangle
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * Gets the current selection flag for this rectangle
	 * @return Whether or not the rectangle is selected
	 */
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Draws the current rectangle
	 * @param g The graphics context on which we draw
	 */
	public void draw(Graphics g) {
		if (rect != null && selected) {
			//draw standard rectangle
			Graphics2D g2 = (Graphics2D) g;
			// The stroke stays set on the caller's Graphics after this returns.
			g2.setStroke(new BasicStroke(2.0f));
			Rectangle bounds = getScaledRect().getBounds();
			if (color != null) {
				g2.setColor(color);
			}
			g2.drawRect((int) bounds.getX(), (int) bounds.getY(), (int) bounds.getWidth(), 
					(int) bounds.getHeight());
			
			// Handles are drawn at the same points pressHandle tests: four corners, left and right
			// midpoints, top and bottom midpoints.
			drawHandle(g2, bounds.getLocation());
			drawHandle(g2, new Point(bounds.x, bounds.y+bounds.height));
			drawHandle(g2, new Point(bounds.x+bounds.width, bounds.y+bounds.height));
			drawHandle(g2, new Point(bounds.x+bounds.width, bounds.y));
			
			drawHandle(g2, new Point(bounds.x, bounds.y+bounds.height/2));
			drawHandle(g2, new Point(bounds.x+bounds.width, bounds.y+bounds.height/2));
			
			drawHandle(g2, new Point(bounds.x+bounds.width/2,bounds.y));
			drawHandle(g2, new Point(bounds.x+bounds.width/2,bounds.y+bounds.height));
			
		} else if (rect != null && !selected) {
			Rectangle bounds = getScaledRect().getBounds();
			if (color != null) {
				g.setColor(color);
			}
			g.drawRect((int) bounds.getX(), (int) bounds.getY(), (int) bounds.getWidth(), 
					(int) bounds.getHeight());
		}
	}
	
	/**
	 * Draws a single handle at Point {@code pt} on {@code g2}
	 * @param g2 The graphics context on which to draw the handle
	 * @param pt The point at which the handle will be drawn
	 */
	protected void drawHandle(Graphics g2, Point pt) {
		int size = 5;
		// size/2 is 2 in integer division, so the 5-pixel square covers pt-2 through pt+2.
		g2.fillRect(pt.x-size/2, pt.y-size/2, size, size);
	}
	
	/**
	 * Listens for a mouse button press event on
	 * the given widget.  A press inside an unselected box
	 * selects it; a press on a handle starts resizing and a
	 * press inside the box starts moving it.  Otherwise a new
	 * box is started at the pressed point.
	 * @param e The mouse button event to use
	 */
	public void mousePressed(MouseEvent e) {
		if (rect != null) {
			if (!selected) {
				if (isFreeform()) {
					if (getOutline().contains(e.getPoint())) {
						setSelected(true);
						component.repaint();
					}
				} else {
					if (getDisplayRect().contains(e.getPoint())) {
						setSelected(true);
						component.repaint();
					}
				}
			}
			Rectangle bounds = getDisplayRect().getBounds();
			if (pressHandle(bounds, e.getPoint())) {
				return;
			}
			// Cleared after a handle miss so a kind left over from an earlier gesture cannot turn
			// this drag into a resize.
			handleKind = -1;
			//move rectangle
			if (isFreeform()) {
				if (getOutline().contains(e.getPoint())) {
					dragOrigin = e.getPoint();
					editor.getDisplayPane().setCursor(new Cursor(Cursor.MOVE_CURSOR));
					return;
				}
			} else {
				if (bounds.contains(e.getPoint())) {
					dragOrigin = e.getPoint();
					editor.getDisplayPane().setCursor(new Cursor(Cursor.MOVE_CURSOR));
					return;
				}
			}
		}
		
		// Reached when no box exists, or the press missed the box and its handles. The anchor is
		// clamped to the component, not the image; rectFromAnchor clamps only the moving point.
		anchor = e.getPoint();
		clampToComponent(anchor);
	}
	
	/**
	 * When we release, a pending resize is finished, the
	 * editor is updated and the current box is committed.
	 * @param e The instance of MouseEvent corresponding
	 * to the release event on the corresponding component.
	 */
	public void mouseReleased(MouseEvent e) {
		// A move, with dragOrigin set, skips this block. A release that was not a resize deselects
		// the box, so the commit below then does nothing.
		if (dragOrigin == null) {
			Point ap = null;
			if (isResizing()) {
				Point constrained = constrainPoint(e.getPoint());
				if (isFreeform()) {
					resizeTo(constrained);
				} else {
					rect = adjustRect(rectFromAnchor(constrained));
				}
				onRectChanged();
				pendingIndex = -1;
				editor.checkPrintResolution();
			} else {
				setSelected(false);
				ap = e.getPoint();
			}
			
			component.repaint();
			
			
		}
	
		if (editor.getDisplayPane().hasFixedCrop() || isFreeform()) {
			if (this instanceof ItemGroup) {
				editor.getOrderGrid().updateFields();
			} 
			editor.fitCropIfNeeded();
		}
		// Checked before handleKind is reset below. With a fixed crop both blocks can run for one
		// resize, so refresh and syncCropSelection can be called twice.
		if (isResizing()) {
			if (this instanceof ItemGroup) {
				editor.getOrderGrid().updateFields();
			}
			editor.fitCropIfNeeded();
		}
		
		editor.getDisplayPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		handleKind = -1;
		
		// autocommit cropping settings
		commit();
		if (!ImageMain.isProductionStudio) editor.getQtyPanel().refresh();
		dragOrigin = null;
		
		changed = false;
	}
	
	/**
	 * Handles a double click on the box: either switches to
	 * the invoicing panel or shows the editor's image on the light table.
	 * @param e The mouse click event
	 */
	public void mouseClicked(MouseEvent e) {
		// Acts from the second click of a sequence on; the editor is unlocked in either branch.
		if (e.getClickCount() > 1) {
			if (editor.isLocked()) {
				ImageMain.instance.getTabbedPane().setSelectedComponent(ImageMain.instance.getInvoicingPanel());
			} else {
				ImageMain.instance.showLightTableImage(editor.getImage());
			}
			editor.setLocked(false);
		}
	}
	
	/**
	 * Moves, resizes or draws the bounding box
	 * according to the drag.
	 * @param e A mouse drag event
	 */
	public void mouseDragged(MouseEvent e) {
		if (dragOrigin != null) {
			if (isFreeform()) {
				// Runs only where isFreeform returns true. The proposal is built in pixels and
				// divided back by the image size after CropSet adjusts it.
				double[] imSize = getImageSize();
				Point p = e.getPoint();
				
				double deltax = p.getX()-dragOrigin.getX();
				double deltay = p.getY()-dragOrigin.getY();
				
				double x = (rect.getX()*imSize[0])+deltax;
				double y = (rect.getY()*imSize[1])+deltay;
				
				double w = rect.getWidth()*imSize[0];
				double h = rect.getHeight()*imSize[1];
				
				//move and clamp movement
				moveClamped(deltax, deltay);
				dragOrigin = p;
				
				Rectangle2D.Double normalProposal = new Rectangle2D.Double(x, y, w, h);
				Rectangle2D constrained = CropSet.clampRotatedToBounds(normalProposal, normalProposal, getAngle(), imSize);
				
				x = constrained.getX()/imSize[0];
				y = constrained.getY()/imSize[1];
				w = constrained.getWidth()/imSize[0];
				h = constrained.getHeight()/imSize[1];
				
				rect.setFrame(x, y, w, h);
				
				onRectChanged();
			} else {
				double[] imSize = getImageSize();
				// x and y are computed from rect before moveClamped changes it. The setFrame below
				// replaces whatever position moveClamped set, so the final position is this value
				// clamped to the unit square.
				Point p = e.getPoint();
				//convert dragged rect to original scale
				double x = (rect.getX()+(p.getX()-dragOrigin.getX())/imSize[0]);
				double y = (rect.getY()+(p.getY()-dragOrigin.getY())/imSize[1]);
				double w = rect.getWidth();
				double h = rect.getHeight();
				moveClamped(p.getX()-dragOrigin.getX(), p.getY()-dragOrigin.getY());
				// dragOrigin advances on every event, so each delta is measured from the previous
				// drag event, not from the press.
				dragOrigin = p;
				
				//clamp to the unit square
				if (y < 0.0) {
					y = 0.0;
				}
				if (y+h > 1.0) {
					y = 1.0-h;
				}
				if (x < 0.0) {
					x= 0.0;
				}
				if (x+w > 1.0) {
					x = 1.0-w;
				}
				// x and y now keep the box inside [0,1] on each axis at unchanged size. Example: w
				// 0.3 with x 0.8 gives x 0.7.
				rect.setFrame(x, y, w, h);
				
				onRectChanged();
			}
		} else if (rect == null || handleKind != -1) {
			//resize or draw new
			if (isFreeform()) {
				resizeTo(e.getPoint());
			} else {
				// Reached only when no box exists yet or a handle is held. With an existing box
				// and handleKind -1, as after a press outside it, the drag changes nothing and the
				// release deselects the box.
				rect = adjustRect(rectFromAnchor(constrainPoint(e.getPoint())));
			}
		}
		
		// Only drags with a fixed crop set the flag; mouseReleased clears it.
		if (editor.getDisplayPane().hasFixedCrop()) {
			changed = true;
		}
		
		component.repaint();
	}
	
	
	/**
	 * Moves the rectangle without exceeding the image bounds
	 * @param deltax The displacement in the horizontal direction
	 * @param deltay The displacement in the vertical direction
	 */
	protected void moveClamped(double deltax, double deltay) {
		// First pass: movement toward an edge the box already touches is dropped entirely.
		double[] imSize = getImageSize();
		//clamp our movement
		if (deltax > 0) {
			if (rect.getX()*imSize[0]+rect.getWidth()*imSize[0] >= imSize[0]) {
				deltax = 0;
			}
		} else if (deltax < 0) {
			if (rect.getX() <= 0) {
				deltax = 0;
			}
		}
		if (deltay > 0) {
			if (rect.getY()*imSize[1]+rect.getHeight()*imSize[1] >= imSize[1]) {
				deltay = 0;
			}
		} else if (deltay < 0) {
			if (rect.getY() <= 0) {
				deltay = 0;
			}
		}
		
		// Second pass: the delta is trimmed so the edge lands exactly on the boundary. Example:
		// image width 400, x 0.5, width 0.4 puts the right edge at 360, so a deltax of 60 becomes
		// 40.
		if (((rect.getX()+rect.getWidth())*imSize[0])+deltax > imSize[0]) {
			deltax = imSize[0]-((rect.getX()+rect.getWidth())*imSize[0]);
		} else if ((rect.getX()*imSize[0])+deltax < 0) {
			deltax = 0-(rect.getX()*imSize[0]);
		}
		if (((rect.getY()+rect.getHeight())*imSize[1])+deltay > imSize[1]) {
			deltay = imSize[1]-((rect.getY()+rect.getHeight())*imSize[1]);
		} else if ((rect.getY()*imSize[1])+deltay < 0) {
			deltay = 0-(rect.getY()*imSize[1]);
		}
		
		rect.setRect(rect.getX()+deltax/imSize[0], rect.getY()+deltay/imSize[1], rect.getWidth(), rect.getHeight());
		
		component.repaint();
	}
	
	/**
	 * Whether or not the box can move the given amount without
	 * leaving the image bounds.
	 * @param deltax The displacement in the horizontal direction
	 * @param deltay The displacement in the vertical direction
	 * @return {@code true} if able to move the given amount, else {@code false}
	 */
	public boolean canMove(double deltax, double deltay) {
		double[] imSize = getImageSize();

		// Deltas are in pixels; ending exactly on an image edge still counts as movable.
		return !(rect.getX()*imSize[0]+deltax < 0
				|| ((rect.getX()+rect.getWidth())*imSize[0])+deltax > imSize[0]
				|| ((rect.getY()+rect.getHeight())*imSize[1])+deltay > imSize[1]
				|| (rect.getY()*imSize[1])+deltay < 0);
	}

	public void mouseMoved(MouseEvent me) { }
	
	/**
	 * {@code MouseListener} method stub
	 */
	public void mouseEntered(MouseEvent me) { }
	/**
	 * {@code MouseListener} method stub
	 */
	public void mouseExited(MouseEvent me) { }

}
