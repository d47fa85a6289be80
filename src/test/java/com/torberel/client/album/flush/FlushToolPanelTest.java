package com.torberel.client.album.flush;

import static com.torberel.client.ShellFixture.*;
import static com.torberel.client.album.flush.DesignerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import java.util.concurrent.CountDownLatch;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;

import org.junit.jupiter.api.Test;

/** The single-image tool that replaces the designer for one image area. */
class FlushToolPanelTest {

	@Test
	void doubleClickedImageOpensTheToolWhoseBlackAndWhiteMarksTheCrop() throws Exception {
		CompositeDesignerFrame frame = open();
		TemplatePanel2 composite = newComposite("10", "8");
		ImageLayer photo = imageLayer(composite, new Rectangle2D.Double(0.2, 0.2, 0.5, 0.5), images.get(2));
		waitFor(() -> photo.getFirstArea().getCropSet() != null, 10000);

		FlushToolPanel tool = openTool(frame, composite, photo);
		assertFalse(editor().isShowing());

		clickIn(tool, "Black & White");
		waitFor(() -> photo.getFirstArea().getCropSet().isResolutionChecked(), 10000);

		clickIn(tool, "<< Return To Designer");
		waitFor(() -> editor().isShowing() && !tool.isShowing(), 10000);
	}

	@Test
	void scalingThePreviewKeepsItsCropTool() throws Exception {
		CompositeDesignerFrame frame = open();
		TemplatePanel2 composite = newComposite("10", "8");
		ImageLayer photo = imageLayer(composite, new Rectangle2D.Double(0.2, 0.2, 0.5, 0.5), images.get(0));
		waitFor(() -> photo.getFirstArea().getCropSet() != null, 10000);

		FlushToolPanel tool = openTool(frame, composite, photo);
		PhotoCropTool crop = tool.preview.getMouseHandler();
		assertNotNull(crop);
		SwingUtilities.invokeAndWait(() -> tool.preview.setScale(0.5f));
		assertSame(crop, tool.preview.getMouseHandler());

		clickIn(tool, "<< Return To Designer");
		waitFor(() -> editor().isShowing() && !tool.isShowing(), 10000);
	}

	@Test
	void embeddedPreviewPaintsItsCropToolOverTheImage() throws Exception {
		CompositeDesignerFrame frame = open();
		TemplatePanel2 composite = newComposite("10", "8");
		ImageLayer photo = imageLayer(composite, new Rectangle2D.Double(0.2, 0.2, 0.5, 0.5), images.get(1));
		waitFor(() -> photo.getFirstArea().getCropSet() != null, 10000);

		FlushToolPanel tool = openTool(frame, composite, photo);
		BufferedImage shot = new BufferedImage(tool.preview.getWidth(), tool.preview.getHeight(), BufferedImage.TYPE_INT_RGB);
		int[] corner = new int[2];
		SwingUtilities.invokeAndWait(() -> {
			tool.preview.setEmbedded(true);
			tool.preview.refresh();
			tool.preview.paint(shot.createGraphics());
			// The embedded image starts 3 pixels in, centred across; the crop's top-left handle lies over it.
			Rectangle crop = tool.preview.getMouseHandler().getScreenRect();
			corner[0] = 2 + Math.max(0, (tool.preview.getWidth() - tool.preview.getScaledSize().width) / 2) + crop.x + 1;
			corner[1] = 2 + crop.y + 1;
		});
		assertEquals(0x00ff00, shot.getRGB(corner[0], corner[1]) & 0xffffff);

		clickIn(tool, "<< Return To Designer");
		waitFor(() -> editor().isShowing() && !tool.isShowing(), 10000);
	}

	/** Double-clicks the photo, which opens the single-image tool in place of the designer. */
	private static FlushToolPanel openTool(CompositeDesignerFrame frame, TemplatePanel2 composite, ImageLayer photo) throws Exception {
		Rectangle2D r = photo.getScreenBounds();
		SwingUtilities.invokeAndWait(() -> composite.dispatchEvent(new MouseEvent(composite, MouseEvent.MOUSE_CLICKED,
				0, 0, (int) r.getCenterX(), (int) r.getCenterY(), 2, false, MouseEvent.BUTTON1)));
		FlushToolPanel tool = frame.layoutView;
		waitFor(tool::isShowing, 10000);
		return tool;
	}

	@Test
	void anImageSetWhileThePreviousOneIsScaledIsTheOneShown() throws Exception {
		open();
		ImageData first = images.get(0), second = images.get(1);
		CountDownLatch scaled = new CountDownLatch(1), go = new CountDownLatch(1);
		// The first image's crop holds its scale thread once the scaling is done.
		CropSet held = new CropSet(new Rectangle2D.Double(0, 0, 1, 1), 0, 0) {
			public boolean isLocked() {
				if (!SwingUtilities.isEventDispatchThread() && scaled.getCount() > 0) {
					scaled.countDown();
					try {
						go.await();
					} catch (InterruptedException e) {
					}
				}
				return super.isLocked();
			}
		};
		ScaledImagePanel panel = new ScaledImagePanel(new JPanel());
		Graphics2D g = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).createGraphics();
		SwingUtilities.invokeAndWait(() -> {
			panel.setSize(400, 400);
			panel.setAlbum(first, held);
			panel.paint(g);
		});
		scaled.await();
		SwingUtilities.invokeAndWait(() -> panel.setAlbum(second, new CropSet(new Rectangle2D.Double(0, 0, 1, 1), 0, 0)));
		go.countDown();
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> panel.paint(g));
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(second.getFittedSize(new Dimension(396, 396)).height, panel.getScaledSize().height, 1);
	}
}
