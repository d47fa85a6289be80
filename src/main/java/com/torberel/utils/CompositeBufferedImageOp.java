package com.torberel.utils;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

/**
 * An image filter that takes two or more image filters, and joins them into a single filter.
 */
public class CompositeBufferedImageOp implements BufferedImageOp {

	/** Filters being combined. */
	BufferedImageOp[] ops;

	/** Constructor. Constructs a CompositeBufferedImageOp from two BufferedImageOp arguments. */
	public CompositeBufferedImageOp(BufferedImageOp op1, BufferedImageOp op2) {
		this(new BufferedImageOp[] { op1, op2 });
	}

	/** Constructor. Constructs a CompositeBufferedImageOp from an array of BufferedImageOp objects. @throws IllegalArgumentException If the supplied array is null, empty or has any null entries */
	public CompositeBufferedImageOp(BufferedImageOp[] ops) {
		if (ops == null || ops.length < 1)
			throw new IllegalArgumentException();
		// The array is copied, so later changes to the caller's array do not affect this filter.
		synchronized (ops) {
			this.ops = new BufferedImageOp[ops.length];
			System.arraycopy(ops, 0, this.ops, 0, ops.length);
		}
		for (int i = 0; i < this.ops.length; i++)
			if (this.ops[i] == null)
				throw new IllegalArgumentException();
	}

	/** Filters src by all the filters in this CompositeBufferedImageOp. @returns filtered BufferedImage object. */
	public BufferedImage filter(BufferedImage src, BufferedImage dest) {
		// Every op except the last gets a null destination, so each one allocates an image of
		// whatever size it produces. Only the last op writes into dest.
		for (int i = 0; i < ops.length - 1; i++) // note that the last operation is handled differently!
			src = ops[i].filter(src, null); // basically, this filter creates a new image with unknown dimensions...
		return ops[ops.length - 1].filter(src, dest);
	}

	/** Returns the bounds of the image after all the filters. */
	public Rectangle2D getBounds2D(BufferedImage src) {
		// The first op's bounds come from the image. Each later op maps the four corners of the
		// previous bounds, and the axis-aligned box around the results becomes the new bounds.
		Rectangle2D bounds = ops[0].getBounds2D(src);
		double left = 0, right = 0, top = 0, bottom = 0;
		for (int i = 1; i < ops.length; i++) {
			// determine what the dimensions of bounds are after this transformation, and save that to "bounds".
			Point2D.Double A = new Point2D.Double(bounds.getX(), bounds.getY());
			Point2D.Double B = new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY());
			Point2D.Double C = new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY() + bounds.getHeight());
			Point2D.Double D = new Point2D.Double(bounds.getX(), bounds.getY() + bounds.getHeight());
			Point2D dest1 = ops[i].getPoint2D(A, null);
			Point2D dest2 = ops[i].getPoint2D(B, null);
			Point2D dest3 = ops[i].getPoint2D(C, null);
			Point2D dest4 = ops[i].getPoint2D(D, null);
			Point2D first = dest1;
			Point2D[] results = new Point2D[] { dest2, dest3, dest4 };
			left = first.getX();
			top = first.getY();
			right = left;
			bottom = top;
			for (int j = 0; j < 3; j++) {
				left = Math.min(left, results[j].getX());
				top = Math.min(top, results[j].getY());
				right = Math.max(right, results[j].getX());
				bottom = Math.max(bottom, results[j].getY());
			}
			// For example, a 90 degree rotation (x,y)->(-y,x) of (0,0,100,50) maps the corners to
			// (0,0),(0,100),(-50,100),(-50,0), giving (-50,0,50,100).
			bounds = new Rectangle2D.Double(left, top, right - left, bottom - top);
		}
		return bounds;
	}

	/** Creates a destination image compatible with the last filter. */
	public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {
		return ops[ops.length - 1].createCompatibleDestImage(src, destCM);
	}

	/** Maps src through each filter in turn, returning the last result. */
	public Point2D getPoint2D(Point2D src, Point2D dest) {
		Point2D result = src;
		for (int i = 0; i < ops.length; i++) {
			result = ops[i].getPoint2D(result, i == ops.length - 1 ? dest : null); // only the last op writes into dest...
		}
		return result;
	}

	/** Returns the rendering hints of the last filter. */
	public RenderingHints getRenderingHints() {
		return ops[ops.length - 1].getRenderingHints();
	}
}// end of CompositeBufferedImageOp
