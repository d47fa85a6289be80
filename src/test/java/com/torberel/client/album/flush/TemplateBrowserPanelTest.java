package com.torberel.client.album.flush;

import static com.torberel.client.ShellFixture.*;
import static com.torberel.client.album.flush.DesignerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.geom.Rectangle2D;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Save As Template, the Templates tab, loading a template into a new composite. */
class TemplateBrowserPanelTest {

	@Test
	void compositeSavedAsTemplateIsListedAndLoadsIntoANewComposite() throws Exception {
		CompositeDesignerFrame frame = open();
		TemplatePanel2 composite = newComposite("10", "8");
		imageLayer(composite, new Rectangle2D.Double(0.1, 0.1, 0.4, 0.6), images.get(0));
		imageLayer(composite, new Rectangle2D.Double(0.55, 0.1, 0.4, 0.6), images.get(1));
		save();

		// Templates > Save As Template...
		command("savetemplateas");
		answer("Enter Name", "Two Up", "OK");
		File dir = waitFor(() -> {
			File[] dirs = SystemPreferences.getDigitalTemplatesDir().listFiles();
			if (dirs != null)
				for (File d : dirs)
					if ("Two Up".equals(TemplateFlusher.readDescription(d)))
						return d;
			return null;
		}, 20000);
		assertTrue(new File(dir, "template.xml").isFile());
		assertTrue(new File(dir, "thumb.jpg").isFile());

		// The Templates tab lists it; a double-click loads it into a new, empty composite.
		TemplateBrowserPanel browser = frame.getTemplateBrowser();
		TemplatePanel tile = waitFor(() -> {
			for (Component c : browser.templatePanel.getComponents())
				if (c instanceof TemplatePanel && "Two Up".equals(((TemplatePanel) c).getTemplateName()))
					return (TemplatePanel) c;
			return null;
		}, 20000);
		TemplatePanel2 fresh = newComposite("10", "8");
		assertEquals(1, fresh.getLayers().size());
		SwingUtilities.invokeAndWait(() -> {
			tile.dispatchEvent(new MouseEvent(tile, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			tile.dispatchEvent(new MouseEvent(tile, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
		});
		waitFor(() -> editor().getComposite().getLayers().size() == 3, 20000);
		assertEquals(fresh.getDirectory(), editor().getComposite().getDirectory());
	}

	@Test
	void aCompositeFromALabTemplateIsNotSavedAsATemplate() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		SwingUtilities.invokeAndWait(() -> composite.setLabId("1"));
		int before = count(SystemPreferences.getDigitalTemplatesDir());
		command("savetemplateas");
		clickIn(waitForDialog("Lab's Template"), "OK");
		assertEquals(before, count(SystemPreferences.getDigitalTemplatesDir()));
	}

	private static int count(File dir) {
		String[] names = dir.list();
		return names == null ? 0 : names.length;
	}
}
