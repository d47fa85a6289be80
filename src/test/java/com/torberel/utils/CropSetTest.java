package com.torberel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

/** The crop geometry rules that the Edit/Order tab's masks rest on. */
class CropSetTest {
	private static final Dimension IMAGE = new Dimension(3000, 2000);

	private static double pixelAspect(Rectangle2D r) {
		return r.getWidth() * IMAGE.width / (r.getHeight() * IMAGE.height);
	}

	@Test
	void fitRectTakesTheAspectAroundTheOldCropAndStaysInsideTheImage() {
		// Fits: the width is kept and the height follows the aspect, centred on the old crop.
		Rectangle2D r = CropSet.computeFitRect(new Rectangle2D.Double(.25, .25, .5, .5), 1.25, IMAGE);
		assertEquals(.8, pixelAspect(r), 1e-9);
		assertEquals(.25, r.getX(), 1e-9);
		assertEquals(.5, r.getCenterY(), 1e-9);
		// Too tall for the image: full height, width from the aspect, still centred.
		r = CropSet.computeFitRect(new Rectangle2D.Double(0, 0, 1, 1), 1.25, IMAGE);
		assertEquals(.8, pixelAspect(r), 1e-9);
		assertEquals(0, r.getY(), 1e-9);
		assertEquals(1, r.getHeight(), 1e-9);
		assertEquals(.5, r.getCenterX(), 1e-9);
		// Near an edge the rect is shifted back in, not shrunk.
		r = CropSet.computeFitRect(new Rectangle2D.Double(.6, .6, .4, .4), 1.25, IMAGE);
		assertTrue(r.getMinX() >= 0 && r.getMinY() >= 0 && r.getMaxX() <= 1 + 1e-9 && r.getMaxY() <= 1 + 1e-9);
		assertEquals(.8, pixelAspect(r), 1e-9);
	}

	@Test
	void rotationStopsAtTheLimit() {
		CropSet crop = new CropSet(new Rectangle2D.Double(.4, .4, .2, .2), 1, 1);
		crop.setRotation(.34);
		crop.rotateBy(.05, IMAGE);
		assertEquals(.34, crop.getRotation(), 1e-9);
		crop.rotateBy(.01, IMAGE);
		assertEquals(.35, crop.getRotation(), 1e-9);
		assertFalse(crop.canRotateForward());
		assertTrue(crop.canRotateBackward());
		assertEquals("35\u00B0", crop.getRotationText());
	}

	@Test
	void serializedCropReadsBackTheSame() throws Exception {
		CropSet crop = new CropSet(42L, new Rectangle2D.Double(.1, .2, .3, .4), 2, 1, -.05, 3);
		crop.setImageSizeId("5x7");
		CropSet back = CropSet.fromString(crop.serialize());
		assertEquals(42L, back.getCropSetId());
		assertEquals(crop.getCropRect(), back.getCropRect());
		assertEquals(2, back.getType());
		assertEquals(1, back.getParentId());
		assertEquals(-.05, back.getRotation(), 1e-12);
		assertEquals(3, back.getOrderNumber());
		assertEquals("5x7", back.getImageSizeId());
	}
}
