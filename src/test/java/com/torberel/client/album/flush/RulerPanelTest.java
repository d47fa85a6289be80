package com.torberel.client.album.flush;

import static com.torberel.client.ShellFixture.*;
import static com.torberel.client.album.flush.DesignerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Guides and rulers, default guides, snap to grid. */
class RulerPanelTest {

	@Test
	void guideDraggedFromTheRulerIsSavedWithTheComposite() throws Exception {
		CompositeDesignerFrame frame = open();
		TemplatePanel2 composite = newComposite("10", "8");
		CompositeEditor editor = editor();
		// View > Grid Options: Show Ruler and Show Custom Guide Lines.
		check(frame, "Show Ruler");
		check(frame, "Show Custom Guide Lines");
		waitFor(() -> editor.isCustomGuides() && editor.getCanvasView().isRulerVisible(), 5000);
		SwingUtilities.invokeAndWait(editor::validate);
		// Default guides at inset 0 already line the edge the new guide starts from.
		command("adddefaultguides");
		waitFor(() -> composite.getGuides().size() == 4, 5000);

		RulerPanel ruler = editor.getCanvasView();
		Point top = new Point(ruler.getWidth() / 2, 3);
		int y = composite.getY() + 40;
		SwingUtilities.invokeAndWait(() -> {
			ruler.dispatchEvent(new MouseEvent(ruler, MouseEvent.MOUSE_PRESSED, 0, 0, top.x, top.y, 1, false, MouseEvent.BUTTON1));
			ruler.dispatchEvent(new MouseEvent(ruler, MouseEvent.MOUSE_DRAGGED, 0, 0, top.x, y, 1, false, MouseEvent.BUTTON1));
			composite.dispatchEvent(new MouseEvent(composite, MouseEvent.MOUSE_ENTERED, 0, 0, top.x, 40, 0, false));
			ruler.dispatchEvent(new MouseEvent(ruler, MouseEvent.MOUSE_RELEASED, 0, 0, top.x, y, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals(5, composite.getGuides().size());
		GuideLine guide = (GuideLine) ((java.util.List) composite.getGuides()).get(4);
		assertEquals(GuideLine.HORIZONTAL, guide.getOrientation());
		assertEquals(40, guide.getPixelPosition(), 1);

		save();
		String xml = Files.readString(composite.getTemplateFile().toPath());
		assertTrue(xml.contains("<" + GuideLine.TAG_GUIDELINE));
		TemplatePanel2 read = onEdt(() -> new TemplatePanel2(editor, project, composite.getTemplateFile(), false));
		assertEquals(5, read.getGuides().size());
	}

	@Test
	void defaultGuidesLineTheFourEdges() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		command("adddefaultguides");
		waitFor(() -> composite.getGuides().size() == 4, 5000);
	}

	@Test
	void aLayerDraggedCloseToAnotherSnapsToItsEdgeOnlyWhileSnapToGridIsOn() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		CompositeEditor editor = editor();
		ImageLayer[] l = new ImageLayer[2];
		SwingUtilities.invokeAndWait(() -> {
			composite.addRectangleLayer(new Rectangle2D.Double(0.5, 0.5, 0.2, 0.2), Color.red);
			composite.addRectangleLayer(new Rectangle2D.Double(0.1, 0.1, 0.1, 0.1), Color.blue);
			l[0] = (ImageLayer) composite.getLayers().get(1);
			l[1] = (ImageLayer) composite.getLayers().get(2);
			composite.clearSelection();
			composite.selectLayer(l[1]);
			editor.setSnapToGrid(true);
		});
		int targetX = (int) Math.round(l[0].getScreenBounds().getX());
		// Two pixels short of the other layer's left edge: snapped onto it.
		dragLeftEdgeTo(composite, l[1], targetX - 2);
		assertEquals(targetX, l[1].getScreenBounds().getX(), 0.6);

		SwingUtilities.invokeAndWait(() -> editor.setSnapToGrid(false));
		dragLeftEdgeTo(composite, l[1], targetX - 2);
		assertEquals(targetX - 2, l[1].getScreenBounds().getX(), 0.6);
	}

	private static void dragLeftEdgeTo(TemplatePanel2 composite, ImageLayer layer, int x) throws Exception {
		Rectangle2D r = layer.getScreenBounds();
		Point p = new Point((int) r.getCenterX(), (int) r.getCenterY());
		int to = p.x + (int) Math.round(x - r.getX());
		SwingUtilities.invokeAndWait(() -> {
			layer.beginDrag(p);
			layer.mouseDragged(new MouseEvent(composite, MouseEvent.MOUSE_DRAGGED, 0, 0, to, p.y, 1, false));
			layer.endDrag();
		});
	}

	private static void check(CompositeDesignerFrame frame, String item) throws Exception {
		JCheckBoxMenuItem box = find(frame.getJMenuBar(), JCheckBoxMenuItem.class, item);
		if (!box.isSelected())
			SwingUtilities.invokeAndWait(box::doClick);
	}
}
