package com.torberel.client.album.flush;

import static com.torberel.client.ShellFixture.*;
import static com.torberel.client.album.flush.DesignerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The alignment check of Save Composite: nearly aligned edges are offered for fixing. */
class LayerAlignmentPanelTest {

	@Test
	void fixAllLinesUpLeftEdgesThatAreAFewPixelsApart() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		ImageLayer[] l = new ImageLayer[2];
		SwingUtilities.invokeAndWait(() -> {
			double nudge = 2.5 / composite.getWidth();
			composite.addRectangleLayer(new Rectangle2D.Double(0.25, 0.1, 0.3, 0.2), Color.red);
			composite.addRectangleLayer(new Rectangle2D.Double(0.25 + nudge, 0.5, 0.2, 0.3), Color.blue);
			l[0] = (ImageLayer) composite.getLayers().get(1);
			l[1] = (ImageLayer) composite.getLayers().get(2);
		});
		assertNotEquals(l[0].getNormalizedBounds().getX(), l[1].getNormalizedBounds().getX());

		command("savecomposite");
		clickIn(waitForDialog("Fix alignment problems?"), "Fix All");
		waitFor(() -> !composite.getDirty(), 30000);
		assertEquals(l[0].getScreenBounds().getX(), l[1].getScreenBounds().getX(), 0.5);
	}
}
