package com.torberel.client.album.flush;

import static com.torberel.client.ShellFixture.*;
import static com.torberel.client.album.flush.DesignerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.XmlUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.StringReader;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Layers - add, align, copy and paste, rotate, lock, zoom; images dropped into areas. */
class TemplatePanel2Test {

	@Test
	void layersAreAlignedCopiedRotatedLockedAndZoomed() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		CompositeEditor editor = editor();
		ImageLayer a = imageLayer(composite, new Rectangle2D.Double(0.1, 0.1, 0.3, 0.3), images.get(0));
		ImageLayer b = imageLayer(composite, new Rectangle2D.Double(0.5, 0.4, 0.2, 0.2), images.get(1));

		// Edit > Align > To Left lines the others up with the first selected layer.
		SwingUtilities.invokeAndWait(() -> {
			composite.clearSelection();
			composite.selectLayer(a);
			composite.selectLayer(b);
		});
		command("alignleft");
		waitFor(() -> Math.abs(b.getScreenBounds().getX() - a.getScreenBounds().getX()) < 1, 5000);

		// Copy and paste duplicates the selected layers.
		command("copy");
		command("paste");
		waitFor(() -> composite.getLayers().size() == 5, 5000);

		SwingUtilities.invokeAndWait(() -> {
			composite.clearSelection();
			composite.selectLayer(a);
			composite.rotateSelectedLayers(90);
		});
		assertEquals(90f, a.getRotation(), 0.01);

		// View > Zoom 200% doubles the page.
		int width = composite.getWidth();
		command("zoom200");
		waitFor(() -> editor.getZoom() == 2.0f, 5000);
		waitFor(() -> composite.getWidth() > width * 1.5, 5000);
		command("zoom100");
		waitFor(() -> editor.getZoom() == 1.0f, 5000);

		// A selected layer follows the mouse, unless the layers are locked.
		SwingUtilities.invokeAndWait(() -> {
			composite.clearSelection();
			composite.selectLayer(b);
			editor.toggleLock();
		});
		assertTrue(editor.isLocked());
		Rectangle2D before = b.getScreenBounds();
		drag(composite, b, 30);
		assertEquals(before, b.getScreenBounds());
		SwingUtilities.invokeAndWait(editor::toggleLock);
		drag(composite, b, 30);
		assertEquals(before.getX() + 30, b.getScreenBounds().getX(), 4);
	}

	private static void drag(TemplatePanel2 composite, ImageLayer layer, int by) throws Exception {
		Rectangle2D r = layer.getScreenBounds();
		Point p = new Point((int) r.getCenterX(), (int) r.getCenterY());
		SwingUtilities.invokeAndWait(() -> {
			layer.beginDrag(p);
			layer.mouseDragged(new java.awt.event.MouseEvent(composite, java.awt.event.MouseEvent.MOUSE_DRAGGED,
					0, 0, p.x + by, p.y, 1, false));
			layer.endDrag();
		});
	}

	@Test
	void alignmentKeepsTheFirstSelectedLayerAndMovesTheOthersToItsEdges() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		ImageLayer[] l = new ImageLayer[2];
		SwingUtilities.invokeAndWait(() -> {
			composite.addRectangleLayer(new Rectangle2D.Double(0.1, 0.1, 0.4, 0.4), Color.red);
			composite.addRectangleLayer(new Rectangle2D.Double(0.6, 0.6, 0.2, 0.2), Color.blue);
			l[0] = (ImageLayer) composite.getLayers().get(1);
			l[1] = (ImageLayer) composite.getLayers().get(2);
			composite.clearSelection();
			composite.selectLayer(l[0]);
			composite.selectLayer(l[1]);
		});
		Rectangle2D anchor = l[0].getScreenBounds();
		SwingUtilities.invokeAndWait(() -> composite.alignLayers(TemplatePanel2.ALIGN_RIGHT));
		assertEquals(anchor.getMaxX(), l[1].getScreenBounds().getMaxX(), 1);
		SwingUtilities.invokeAndWait(() -> composite.alignLayers(TemplatePanel2.ALIGN_BOTTOM));
		assertEquals(anchor.getMaxY(), l[1].getScreenBounds().getMaxY(), 1);
		SwingUtilities.invokeAndWait(() -> composite.alignLayers(TemplatePanel2.ALIGN_TOP));
		assertEquals(anchor.getY(), l[1].getScreenBounds().getY(), 1);
		assertEquals(anchor, l[0].getScreenBounds());

		// A single selected layer has nothing to align to.
		SwingUtilities.invokeAndWait(() -> composite.deselectLayer(l[0]));
		Rectangle2D alone = l[1].getScreenBounds();
		SwingUtilities.invokeAndWait(() -> composite.alignLayers(TemplatePanel2.ALIGN_LEFT));
		assertEquals(alone, l[1].getScreenBounds());
	}

	@Test
	void aFrameImageReadWithoutItsHighResSizeIsSavedWithTheFallbackSize() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		File image = new File(composite.getDirectory(), "Frame.jpg");
		jpeg(composite.getDirectory(), "LR_Frame.jpg", 120, 80);
		// A frame layer whose image area has no HighResWidth or HighResHeight.
		String xml = "<Layer><LayerType>type-frame</LayerType><Sequence>1</Sequence><X>0.1</X><Y>0.1</Y>"
				+ "<Width>0.5</Width><Height>0.5</Height><ColorR>255</ColorR><ColorG>255</ColorG><ColorB>255</ColorB>"
				+ "<Opacity>1.0</Opacity><FrameImageArea><ImageX>0</ImageX><ImageY>0</ImageY><ImageWidth>1</ImageWidth>"
				+ "<ImageHeight>1</ImageHeight><ImageAreaShape><ShapeType>rectangle</ShapeType></ImageAreaShape>"
				+ "<Image>" + image.getAbsolutePath() + "</Image></FrameImageArea></Layer>";
		Element layer = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		SwingUtilities.invokeAndWait(() -> {
			try {
				composite.loadLayer(layer, false, false);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Saving writes the composite's document.
		Document saved = onEdt(() -> composite.toDocument(true, true));
		Element area = (Element) saved.getElementsByTagName("FrameImageArea").item(0);
		assertEquals("100", XmlUtils.getChildText(area, "HighResWidth"));
		assertEquals("100", XmlUtils.getChildText(area, "HighResHeight"));
	}

	@Test
	void zoomTakesOnlyPowersOfTwoBetweenAQuarterAndFour() throws Exception {
		open();
		newComposite("10", "8");
		CompositeEditor editor = editor();
		assertTrue(onEdt(() -> editor.setZoom(0.5f)));
		assertFalse(onEdt(() -> editor.setZoom(1.5f)));
		assertFalse(onEdt(() -> editor.setZoom(8f)));
		assertEquals(0.5f, editor.getZoom());
		SwingUtilities.invokeAndWait(() -> {
			editor.setZoom(4f);
			editor.zoomIn();
		});
		assertEquals(4f, editor.getZoom());
		SwingUtilities.invokeAndWait(() -> {
			editor.setZoom(0.25f);
			editor.zoomOut();
		});
		assertEquals(0.25f, editor.getZoom());
		SwingUtilities.invokeAndWait(() -> editor.setZoom(1f));
	}

	@Test
	void anImageDraggedOutToAnotherComponentCanBeDraggedOutAgain() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		CompositeEditor editor = editor();
		ImageLayer a = imageLayer(composite, new Rectangle2D.Double(0.1, 0.1, 0.4, 0.4), images.get(0));
		Rectangle2D r = a.getScreenBounds();
		Point p = new Point((int) r.getCenterX(), (int) r.getCenterY());
		int[] started = {0};
		// The drag starts here and is dropped on another component: only dragDropEnd comes back.
		DragSource source = new DragSource() {
			public void startDrag(DragGestureEvent dge, Cursor c, Transferable t, DragSourceListener l) {
				started[0]++;
			}
		};
		DragGestureRecognizer recognizer = new DragGestureRecognizer(source, composite, DnDConstants.ACTION_COPY_OR_MOVE, composite) {
			protected void registerListeners() {
			}
			protected void unregisterListeners() {
			}
		};
		DragGestureEvent gesture = new DragGestureEvent(recognizer, DnDConstants.ACTION_MOVE, p,
				java.util.List.of(new java.awt.event.MouseEvent(composite, java.awt.event.MouseEvent.MOUSE_DRAGGED, 0, 0, p.x, p.y, 1, false)));
		SwingUtilities.invokeAndWait(() -> {
			if (!editor.isLocked())
				editor.toggleLock();
			composite.dragGestureRecognized(gesture);
			composite.dragDropEnd(null);
			composite.dragGestureRecognized(gesture);
			editor.toggleLock();
		});
		assertEquals(2, started[0]);
	}

	@Test
	void aRenderedPreviewLeavesTheCompositeNotRendering() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		assertNotNull(onEdt(composite::renderPreview));
		assertFalse(composite.getRendering());
	}

	@Test
	void aCompositeWithoutDescriptionWritesAnEmptyFirstLine() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		File file = new File(composite.getDirectory(), "description.txt");
		SwingUtilities.invokeAndWait(() -> {
			composite.setDescription(null);
			composite.writeDescription(file);
		});
		assertEquals("\r\n1.25\r\n", new String(java.nio.file.Files.readAllBytes(file.toPath())).substring(0, 8));
	}
}
