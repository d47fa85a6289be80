package com.torberel.client.album.flush;

import static com.torberel.client.album.flush.DesignerFixture.*;
import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class ScratchDebugTest {
	@Test
	void probe() throws Exception {
		java.io.PrintStream o = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/designer-dbg.txt"));
		try {
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		CompositeEditor editor = editor();
		ImageLayer[] l = new ImageLayer[1];
		SwingUtilities.invokeAndWait(() -> {
			composite.addRectangleLayer(new Rectangle2D.Double(0.1, 0.1, 0.1, 0.1), Color.blue);
			l[0] = (ImageLayer) composite.getLayers().get(1);
			composite.clearSelection();
			composite.selectLayer(l[0]);
			o.println("in edt sel=" + composite.isLayerSelected(l[0]) + " selected=" + composite.getSelected());
		});
		Thread.sleep(500);
		o.println("later sel=" + composite.isLayerSelected(l[0]) + " selected=" + composite.getSelected() + " same=" + (composite == editor.getComposite()));
		Rectangle2D r = l[0].getScreenBounds();
		Point p = new Point((int) r.getCenterX(), (int) r.getCenterY());
		o.println("sel=" + composite.isLayerSelected(l[0]) + " locked=" + editor.isLocked() + " r=" + r + " size=" + composite.getSize());
		SwingUtilities.invokeAndWait(() -> {
			l[0].beginDrag(p);
			o.println("handle=" + l[0].getActiveHandle());
			l[0].mouseDragged(new MouseEvent(composite, MouseEvent.MOUSE_DRAGGED, 0, 0, p.x + 30, p.y, 1, false));
			o.println("after drag=" + l[0].getScreenBounds());
			l[0].endDrag();
			o.println("after end=" + l[0].getScreenBounds());
		});
		} catch (Throwable t) { t.printStackTrace(o); }
		o.close();
	}
}
