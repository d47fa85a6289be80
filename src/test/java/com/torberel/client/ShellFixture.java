package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test support for the shell tests: starts the program once per test run (ImageMain.main on its
 * own thread, over a temporary user home and the stand-in servers). Unregistered, the start stays
 * in the registration wizard, which the licence check keeps open; the tests run from the main
 * window behind it.
 */
public final class ShellFixture {
	private static File home;

	private ShellFixture() {
	}

	public static synchronized ImageMain start() throws Exception {
		return start(false);
	}

	/**
	 * As start(); with firstStart the home's first start runs before, in a JVM of its own (see
	 * main), as on a fresh home: it installs the lab's update from the stand-in and closes.
	 */
	public static synchronized ImageMain start(boolean firstStart) throws Exception {
		if (home == null) {
			// Must be set before SystemPreferences loads; the build may set it for the whole run.
			System.setProperty("user.home", Files.createTempDirectory("shell-home").toString());
			standin.StandIns.start();
			if (firstStart) {
				Process first = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp",
						System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"),
						"-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "-Djava.awt.headless=false",
						ShellFixture.class.getName()).redirectErrorStream(true)
						.redirectOutput(new File(System.getProperty("user.home"), "first-start.log")).start();
				if (!first.waitFor(180, java.util.concurrent.TimeUnit.SECONDS)) {
					first.destroyForcibly();
					throw new AssertionError("the first start did not close");
				}
			}
			home = new File(SystemPreferences.userHome);
			if (!firstStart)
				firstUpdateDone();
			Thread program = new Thread(() -> ImageMain.main(new String[0]), "program");
			program.setDaemon(true);
			program.start();
			waitFor(() -> dialog("Photographer Registration"), 60000);
		}
		return ImageMain.instance;
	}

	/**
	 * Marks the home as one whose first-time update has run. On a fresh home the unregistered
	 * start first installs the lab's update from the stand-in and closes to restart; after it, the
	 * start opens the registration wizard.
	 */
	public static void firstUpdateDone() {
		SystemPreferences.setHasUserRunForcedHotFix(true);
		SystemPreferences.saveSettings();
	}

	/** The first start of start(true): confirms the message that ends the first-time update; the program then closes. */
	public static void main(String[] args) throws Exception {
		Thread program = new Thread(() -> ImageMain.main(new String[0]), "program");
		program.setDaemon(true);
		program.start();
		clickIn(waitFor(() -> dialog("Download Complete!"), 150000), "OK");
	}

	public static File home() {
		return home;
	}

	/** Writes a small real JPEG. */
	public static File jpeg(File dir, String name, int w, int h) throws Exception {
		dir.mkdirs();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 128);
		File f = new File(dir, name);
		ImageIO.write(img, "jpg", f);
		return f;
	}

	public static <T> T waitFor(Supplier<T> probe, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			T value = probe.get();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(100);
		}
		StringBuilder showing = new StringBuilder();
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing())
				showing.append(" \"").append(((Dialog) w).getTitle()).append('"');
		throw new AssertionError("timed out; showing dialogs:" + showing + "; home " + home);
	}

	/** A showing dialog with the given title, or null. */
	public static Dialog dialog(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
				return (Dialog) w;
		return null;
	}

	public static Dialog waitForDialog(String title) throws InterruptedException {
		return waitFor(() -> dialog(title), 30000);
	}

	/** The first component in c of the given type whose name or text is key (any, for null). */
	public static <T extends Component> T find(Container c, Class<T> type, String key) {
		for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
			if (type.isInstance(child) && (key == null || key.equals(child.getName()) || key.equals(text(child))))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, key);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static String text(Component c) {
		return c instanceof AbstractButton ? ((AbstractButton) c).getText()
				: c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() : null;
	}

	/** Clicks later on the event thread, as a user would; the click may open a modal dialog. */
	public static void click(AbstractButton button) {
		settle();
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Waits until each modal dialog that a worker thread is showing has handed its event loop to
	 * the event thread. A click queued before that would run first, and a modal dialog it opens
	 * would then be held open under the worker's loop.
	 */
	public static void settle() {
		for (int i = 0; i < 300 && !SwingUtilities.isEventDispatchThread() && showingOffTheEventThread(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static boolean showingOffTheEventThread() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			String top = null;
			boolean inShow = false;
			for (StackTraceElement f : e.getValue()) {
				if (top == null && f.getClassName().startsWith("java.awt."))
					top = f.getClassName() + "." + f.getMethodName();
				inShow |= f.getClassName().equals("java.awt.Dialog") && f.getMethodName().equals("show");
			}
			if (inShow && !e.getKey().getName().startsWith("AWT-EventQueue")
					&& !(e.getKey().getState().toString().contains("WAITING") && "java.awt.WaitDispatchSupport.enter".equals(top)))
				return true;
		}
		return false;
	}

	public static void clickIn(Container c, String key) {
		AbstractButton b = find(c, AbstractButton.class, key);
		if (b == null)
			throw new AssertionError("no button " + key);
		click(b);
	}

	/** Clicks the main window's menu item with the given component name. */
	public static void menu(String name) {
		JMenuItem item = find(ImageMain.instance.getMainMenuBar(), JMenuItem.class, name);
		if (item == null)
			throw new AssertionError("no menu item " + name);
		click(item);
	}

	/** The message of a showing option pane dialog with the given title. */
	public static String message(Dialog d) {
		JOptionPane pane = find(d, JOptionPane.class, null);
		return pane == null ? null : String.valueOf(pane.getMessage());
	}

	public static void setText(Container c, String name, String text) throws Exception {
		JTextComponent field = find(c, JTextComponent.class, name);
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}
}
