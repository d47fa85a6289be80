package com.torberel.client.album.flush;

import static com.torberel.client.ShellFixture.*;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ShellFixture;
import com.torberel.utils.ImageData;

import java.awt.Dialog;
import java.io.File;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test support for the composite designer tests: the program started by ShellFixture with a project
 * of real JPEGs, and the Composite Designer window opened from View > Composite Designer, which
 * passes the Composite Designer trial check of a fresh install.
 */
public final class DesignerFixture {
	static ImageMain main;
	static ImageProject project;
	static List<ImageData> images;
	private static int composites;

	private DesignerFixture() {
	}

	/** The designer window, opened (again) the way the View menu opens it. */
	public static synchronized CompositeDesignerFrame open() throws Exception {
		if (project == null) {
			// A project opened in the main window, then three real JPEGs imported into it.
			main = ShellFixture.start();
			project = ImageProject.createProject("Designer");
			SwingUtilities.invokeAndWait(() -> main.lockProject(project));
			File originals = new File(ShellFixture.home(), "Designer originals");
			long importId = System.currentTimeMillis();
			for (int i = 1; i <= 3; i++) {
				File f = jpeg(originals, "IMG_" + i + ".jpg", 300 + 40 * i, 200);
				project.importImage(f, f.getName(), importId, true);
			}
			images = new ArrayList<ImageData>(project.getAllImages());
		}
		main = ImageMain.instance;
		MainFlushPanel frame = main.getProofDialog();
		if (frame == null || !frame.isShowing()) {
			menu("viewtemplate");
			waitFor(() -> {
				// A trial close to its end warns first; the demonstration continues.
				Dialog warning = dialog("Registration");
				if (warning != null)
					clickIn(warning, "Continue");
				MainFlushPanel f = main.getProofDialog();
				return f != null && f.isShowing() && f.getCompositeEditor() != null;
			}, 60000);
		}
		return main.getProofDialog();
	}

	static CompositeEditor editor() {
		return main.getProofDialog().getCompositeEditor();
	}

	/** File > New Composite, with a fresh name and the given size in inches. */
	public static TemplatePanel2 newComposite(String width, String height) throws Exception {
		CompositeEditor editor = editor();
		TemplatePanel2 old = editor.getComposite();
		command("newcomposite");
		// A composite left modified by an earlier step is dropped.
		Dialog d = waitFor(() -> {
			Dialog ask = dialog("Save Composite?");
			if (ask != null)
				clickIn(ask, "Don't Save");
			return dialog("New Composite");
		}, 30000);
		List<JTextField> fields = fields(d);
		String name = "Composite Test " + (++composites);
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText(name);
			fields.get(1).setText(width);
			fields.get(2).setText(height);
		});
		clickIn(d, "Create Composite");
		// the dialog installs the composite before it closes; the canvas lays it out after
		waitFor(() -> editor.getComposite() != null && editor.getComposite() != old && !d.isShowing()
				&& editor.getComposite().isShowing() && editor.getComposite().getWidth() > 0, 30000);
		SwingUtilities.invokeAndWait(() -> { });
		return editor.getComposite();
	}

	/** Adds an image layer the size of the given page fraction and drops a project image in it. */
	public static ImageLayer imageLayer(TemplatePanel2 composite, Rectangle2D bounds, ImageData image) throws Exception {
		ImageLayer layer = onEdt(() -> {
			composite.addRectangleLayer(bounds, java.awt.Color.white);
			return (ImageLayer) composite.getLayers().get(composite.getLayers().size() - 1);
		});
		// Dropped from the light table onto the layer's image area.
		Rectangle2D r = layer.getScreenBounds();
		ArrayList<ImageData> items = new ArrayList<ImageData>();
		items.add(image);
		SwingUtilities.invokeAndWait(() -> composite.itemsDropped(items, new Point((int) r.getCenterX(), (int) r.getCenterY())));
		// The drop finishes on its own thread by selecting the layer and saving the state.
		waitFor(() -> layer.getFirstArea().getSourceImage() == image && composite.isLayerSelected(layer), 10000);
		Thread.sleep(300);
		return layer;
	}

	/** The T tool, a click on the page and the Edit Text dialog. */
	public static TextLayer textLayer(TemplatePanel2 composite, String text) throws Exception {
		int before = composite.getLayers().size();
		SwingUtilities.invokeAndWait(() -> editor().setTextToggle(true));
		SwingUtilities.invokeLater(() -> composite.addTextLayer(new Point(20, 20)));
		Dialog d = waitForDialog("Edit Text");
		JTextComponent area = find(d, javax.swing.JTextArea.class, null);
		SwingUtilities.invokeAndWait(() -> area.setText(text));
		clickIn(d, "OK");
		waitFor(() -> composite.getLayers().size() == before + 1, 10000);
		return (TextLayer) composite.getLayers().get(before);
	}

	/** Effects > Shadows..., "Show drop shadow" for the selected layers. */
	static ShadowSettingsDialog shadow(ImageLayer layer) throws Exception {
		CompositeEditor editor = editor();
		SwingUtilities.invokeAndWait(() -> {
			editor.getComposite().clearSelection();
			editor.getComposite().selectLayer(layer);
			editor.toggleShadowWindow(true);
		});
		ShadowSettingsDialog d = (ShadowSettingsDialog) editor.getShadowWindow();
		AbstractButton show = find(d, AbstractButton.class, "<html><font size=2>Show drop shadow");
		click(show);
		waitFor(() -> layer.getShadow() != null, 10000);
		return d;
	}

	/** Clicks the designer menu item with the given action command. */
	static void command(String actionCommand) {
		JMenuItem item = item(main.getProofDialog().getJMenuBar().getSubElements(), actionCommand);
		if (item == null)
			throw new AssertionError("no designer menu item " + actionCommand);
		click(item);
	}

	private static JMenuItem item(javax.swing.MenuElement[] elements, String actionCommand) {
		for (javax.swing.MenuElement e : elements) {
			if (e instanceof JMenuItem && !(e instanceof javax.swing.JMenu)
					&& actionCommand.equals(((JMenuItem) e).getActionCommand()))
				return (JMenuItem) e;
			JMenuItem found = item(e.getSubElements(), actionCommand);
			if (found != null)
				return found;
		}
		return null;
	}

	/** File > Save Composite, waited for until the composite is clean again. */
	public static void save() throws Exception {
		TemplatePanel2 composite = editor().getComposite();
		command("savecomposite");
		waitFor(() -> {
			// The alignment check of the save is answered with Don't Fix.
			Dialog fix = dialog("Fix alignment problems?");
			if (fix != null)
				clickIn(fix, "Don't Fix");
			AtomicReference<Boolean> clean = new AtomicReference<Boolean>();
			try {
				SwingUtilities.invokeAndWait(() -> clean.set(!composite.getDirty()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return clean.get();
		}, 60000);
	}

	/** Picks the file in the showing file chooser with the given title. */
	static void choose(String title, java.io.File file) throws Exception {
		javax.swing.JFileChooser chooser = until(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
					return find((Dialog) w, javax.swing.JFileChooser.class, null);
			return null;
		}, 30000);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			if (chooser.isMultiSelectionEnabled())
				chooser.setSelectedFiles(new java.io.File[] { file });
			chooser.approveSelection();
		});
	}

	/** Types into the first text field of a showing dialog and presses the given button. */
	static void answer(String title, String text, String button) throws Exception {
		Dialog d = waitForDialog(title);
		if (text != null) {
			JTextField field = fields(d).get(0);
			SwingUtilities.invokeAndWait(() -> field.setText(text));
		}
		clickIn(d, button);
	}

	/** waitFor, whose timeout names the dialogs showing at that moment. */
	static <T> T until(java.util.function.Supplier<T> probe, long millis) throws Exception {
		try {
			return waitFor(probe, millis);
		} catch (AssertionError e) {
			StringBuilder b = new StringBuilder("timed out; showing:");
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof Dialog && w.isShowing())
					b.append(" [").append(((Dialog) w).getTitle()).append(": ").append(message((Dialog) w)).append("]");
			throw new AssertionError(b.toString());
		}
	}

	static void doubleClick(JComponent c) throws Exception {
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED,
				System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
	}

	static List<JTextField> fields(java.awt.Container c) {
		List<JTextField> list = new ArrayList<JTextField>();
		collect(c, list);
		return list;
	}

	private static void collect(java.awt.Container c, List<JTextField> list) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JTextField)
				list.add((JTextField) child);
			else if (child instanceof java.awt.Container)
				collect((java.awt.Container) child, list);
		}
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}
}
