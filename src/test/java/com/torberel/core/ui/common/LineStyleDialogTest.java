package com.torberel.core.ui.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

import org.junit.jupiter.api.Test;

import com.torberel.client.ShellFixture;
import com.torberel.core.design.common.LineStyle;
import com.torberel.core.ui.PaneHandler;
import com.torberel.core.ui.WizardDialog;

/** The proofing wizard's line style editor, its tint colour picker and the eyedropper. */
class LineStyleDialogTest {

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static <T> T onEdt(java.util.concurrent.Callable<T> c) throws Exception {
		Object[] out = new Object[1];
		Exception[] err = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				out[0] = c.call();
			} catch (Exception e) {
				err[0] = e;
			}
		});
		if (err[0] != null) throw err[0];
		@SuppressWarnings("unchecked")
		T t = (T) out[0];
		return t;
	}

	@Test
	void sizeAndEyedropperTintReachTheStyleOnOk() throws Exception {
		ShellFixture.start(); // the eyedropper repaints the main window
		List<String> commands = new ArrayList<>();
		PaneHandler handler = new PaneHandler() {
			public void onAction(ActionEvent ev) { commands.add(ev.getActionCommand()); }
			public void onChange(ChangeEvent ev) {}
			public void onTextChanged(DocumentEvent ev) {}
			public void onTextInserted(DocumentEvent ev) {}
			public void onTextRemoved(DocumentEvent ev) {}
			public void onFocusGained(FocusEvent ev) {}
			public void onFocusLost(FocusEvent ev) {}
		};
		// A red patch on the screen for the eyedropper to pick.
		JFrame patch = onEdt(() -> {
			JFrame f = new JFrame("patch");
			f.setUndecorated(true);
			f.getContentPane().setBackground(Color.red);
			f.setBounds(100, 100, 200, 200);
			f.setVisible(true);
			return f;
		});
		WizardDialog host = onEdt(() -> new WizardDialog("Proofing"));
		LineStyleDialog dialog = onEdt(() -> new LineStyleDialog(handler, host, "updt-image-borders-design"));
		try {
			LineStyle start = new LineStyle();
			start.setSize(1f);
			dialog.setStyle(start);
			// As FolioWizardPanel opens it from its button's action: modal, on the event thread.
			Throwable[] failure = new Throwable[1];
			SwingUtilities.invokeLater(() -> {
				try {
					dialog.showSafely();
				} catch (Throwable t) {
					failure[0] = t;
				}
			});
			ShellFixture.waitFor(() -> dialog.isShowing() || failure[0] != null, 10000);
			if (failure[0] != null) throw new AssertionError(failure[0]);

			onEdt(() -> {
				find(dialog.getContentPane(), JComboBox.class, null).setSelectedItem(Float.valueOf(5));
				find(dialog.getContentPane(), ColorButton.class, null).doClick();
				return null;
			});
			// The tint button opened the colour picker; its eyedropper button starts picking.
			AbstractButton dropper = ShellFixture.waitFor(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof javax.swing.RootPaneContainer) {
						AbstractButton b = find(((javax.swing.RootPaneContainer) w).getContentPane(), AbstractButton.class, "Pick from screen");
						if (b != null) return b;
					}
				return null;
			}, 10000);
			onEdt(() -> { dropper.doClick(); return null; });
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			JWindow capture = ShellFixture.waitFor(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JWindow && w.isShowing() && w.getSize().equals(screen)) return (JWindow) w;
				return null;
			}, 10000);
			onEdt(() -> {
				MouseEvent click = new MouseEvent(capture, MouseEvent.MOUSE_CLICKED, 0, 0, 150, 150, 1, false);
				for (MouseListener l : capture.getMouseListeners()) l.mouseClicked(click);
				return null;
			});
			// OK in the colour picker applies the tint, OK in the editor hands the style back.
			onEdt(() -> {
				Window picker = SwingUtilities.getWindowAncestor(dropper);
				find(((javax.swing.RootPaneContainer) picker).getContentPane(), AbstractButton.class, "OK").doClick();
				find(dialog.getContentPane(), AbstractButton.class, "OK").doClick();
				return null;
			});
			ShellFixture.waitFor(() -> !dialog.isShowing(), 10000);

			// the wizard takes the style when the editor's OK command reaches it
			assertEquals("updt-image-borders-design", commands.get(commands.size() - 1));
			LineStyle style = dialog.getStyle();
			assertNotNull(style);
			assertEquals(5f, style.getSize());
			assertEquals(Color.red, style.getForeground());
		} finally {
			onEdt(() -> {
				dialog.dispose();
				host.dispose();
				patch.dispose();
				return null;
			});
		}
	}

	@Test
	void reopenedAfterTitleBarCloseTakesTheNewSize() throws Exception {
		PaneHandler handler = new PaneHandler() {
			public void onAction(ActionEvent ev) {}
			public void onChange(ChangeEvent ev) {}
			public void onTextChanged(DocumentEvent ev) {}
			public void onTextInserted(DocumentEvent ev) {}
			public void onTextRemoved(DocumentEvent ev) {}
			public void onFocusGained(FocusEvent ev) {}
			public void onFocusLost(FocusEvent ev) {}
		};
		WizardDialog host = onEdt(() -> new WizardDialog("Proofing"));
		LineStyleDialog dialog = onEdt(() -> new LineStyleDialog(handler, host, "updt-image-borders-design"));
		try {
			dialog.setStyle(new LineStyle());
			SwingUtilities.invokeLater(dialog::showSafely);
			ShellFixture.waitFor(() -> dialog.isShowing(), 10000);
			// the user closes it from the title bar, then opens it again
			onEdt(() -> { dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)); return null; });
			ShellFixture.waitFor(() -> !dialog.isShowing(), 10000);
			SwingUtilities.invokeLater(dialog::showSafely);
			ShellFixture.waitFor(() -> dialog.isShowing(), 10000);
			onEdt(() -> {
				find(dialog.getContentPane(), JComboBox.class, null).setSelectedItem(Float.valueOf(5));
				find(dialog.getContentPane(), AbstractButton.class, "OK").doClick();
				return null;
			});
			ShellFixture.waitFor(() -> !dialog.isShowing(), 10000);
			assertEquals(5f, dialog.getStyle().getSize());
		} finally {
			onEdt(() -> {
				dialog.dispose();
				host.dispose();
				return null;
			});
		}
	}
}
