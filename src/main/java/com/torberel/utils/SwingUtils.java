package com.torberel.utils;

import com.torberel.client.ImageMain;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import info.clearthought.layout.TableLayout;

/**
 * Static helpers for showing dialogs, walking component trees and placing windows. None of them
 * switch threads unless the method says so.
 */
public class SwingUtils {
	/**
	 * shows a message on the event dispatch thread and waits until it has been shown
	 * 
	 * @param parent
	 *            the parent component for the window being launched
	 * @param message
	 *            text of the message
	 * @param title
	 *            of the dialog
	 * @param messageType
	 *            information,warning,error etc
	 * @return false if waiting for the message failed
	 */
	public static boolean showMessageSync(final Component parent, final String message, final String title,
			final int messageType) {
		try {
			// invokeAndWait blocks the caller until the modal dialog is dismissed. Swing throws an
			// Error if this runs on the event dispatch thread, so call it from another thread.
			SwingUtilities.invokeAndWait(new Runnable() {
				private final Component owner = parent;
				private final String text = message;
				private final String caption = title;
				private final int type = messageType;

				public void run() {

					JOptionPane.showMessageDialog(owner, text, caption, type);

				}
			});
		} catch (InvocationTargetException e) {

			System.err.println(" COULD NOT WAIT TO SHOW A MESSAGE IN THE SwingUtils.java CLASS " + e);
			// Both failures only log and report false, so the caller cannot tell whether the
			// dialog appeared.
			return false;
		} catch (InterruptedException e) {

			System.err.println(" COULD NOT WAIT TO SHOW A MESSAGE IN THE SwingUtils.java CLASS " + e);
			return false;
		}
		return true;
	}// end of showMessageSync

	public static boolean showMessage(final Component parent, final String message, final String title,
			final int messageType, boolean doInBackground) {
		boolean success = true;
		// On both paths the caller waits until the dialog is dismissed. The worker path only moves
		// the invokeAndWait call onto the worker's own thread.
		if (doInBackground) {
			Runnable showTask = new Runnable() {
				private final Component owner = parent;
				private final String text = message;
				private final String caption = title;
				private final int type = messageType;

				public void run() {

					JOptionPane.showMessageDialog(owner, text, caption, type);

				}
			};

			SwingWorker showMessageWorker = new SwingWorker() {

				private final Runnable task = showTask;

				public Object doInBackground() {
					Boolean success = new Boolean(true);
					try {
						SwingUtilities.invokeAndWait(task);
					} catch (InvocationTargetException e) {

						System.err.println(" COULD NOT WAIT TO SHOW A MESSAGE IN THE SwingUtils.java CLASS " + e);
						success = new Boolean(false);
					} catch (InterruptedException e) {

						System.err.println(" COULD NOT WAIT TO SHOW A MESSAGE IN THE SwingUtils.java CLASS " + e);
						success = new Boolean(false);
					}
					return success;
				}
			};

			if (SwingUtilities.isEventDispatchThread()) {
				// Already on the event dispatch thread, so show the dialog here; waiting for the
				// worker would block the thread that must show it.
				showTask.run();
			} else {
				showMessageWorker.execute();
				// get blocks until the worker thread has stored its Boolean.
				success = ((Boolean) showMessageWorker.get()).booleanValue();
			}
		} else {
			success = SwingUtils.showMessageSync(parent, message, title, messageType);
		}// end of the doInBackground with a worker, swing thread if showing a message
		return success;
	}

	// the standard launching of a single message
	public static void showMessageLater(final Component parent, final Object message, final String title,
			final int messageType) {
		// Queues the dialog and returns at once, so the caller never learns when it is closed.
		SwingUtilities.invokeLater(new Runnable() {
			private final Component owner = parent;
			private final Object content = message;
			private final String caption = title;
			private final int type = messageType;

			public void run() {
				JOptionPane.showMessageDialog(owner, content, caption, type);
			}
		});
	}// end of showing a message using the event dispatch thread

	// a single message centered in the given area
	public static void showCenteredMessage(final Component parent, final Object message, final String title,
			final int messageType, final Rectangle2D availableSpace) {
		SwingUtilities.invokeLater(new Runnable() {
			private final Object content = message;
			private final int type = messageType;
			private final Component owner = parent;
			private final String caption = title;
			private final Rectangle2D area = availableSpace;

			public void run() {
				JOptionPane optionPane = new JOptionPane(content, type);
				JDialog dialog = optionPane.createDialog(owner, caption);
				// Centers inside area, then shifts by area's origin. For example, area
				// (100,50,800,600) with a 200x100 dialog gives (300,250)+(100,50) = (400,300).
				Point center = new Point((int) ((area.getWidth() - dialog.getWidth()) / 2),
						(int) ((area.getHeight() - dialog.getHeight()) / 2));
				center.setLocation(center.getX() + area.getX(), center.getY() + area.getY());
				dialog.setLocation((int) center.getX(), (int) center.getY());
				dialog.setVisible(true);
			}
		});
	}// end of showCenteredMessage

	/**
	 * An abstract class that you subclass to perform work in a dedicated thread. doInBackground runs on the worker thread and its result is stored; done is then called on the event dispatch thread.
	 **/
	public static abstract class SwingWorker {
		/**
		 * result is written on the worker thread and read on others, so both accessors are
		 * synchronized.
		 */
		private Object result;
		private Thread thread;
		/**
		 * threadVar holds the thread until the work finishes or is cancelled. A null thread means
		 * there is nothing left to wait for.
		 */
		protected ThreadVar threadVar;

		protected synchronized Object getResult() {
			return result;
		}

		private synchronized void setResult(Object x) {
			result = x;
		}

		public abstract Object doInBackground();

		public void done() {
		}

		/**
		 * The thread is interrupted and forgotten. get then returns whatever result was stored,
		 * which is null if doInBackground has not finished.
		 */
		public void cancel() {
			Thread _thread = threadVar.get();
			if (_thread != null) {
				_thread.interrupt();
			}
			threadVar.clear();
		}

		/**
		 * Has no effect once the work has finished, because the thread has been cleared.
		 */
		public void setThreadPriority(int priority) {
			Thread temp = threadVar.get();
			if (temp != null) {
				temp.setPriority(priority);
			}
		}

		/**
		 * Returns the stored result once no thread is held. If the caller is interrupted while
		 * waiting, it restores the interrupt flag and returns null.
		 */
		public Object get() {
			while (true) {
				Thread _thread = threadVar.get();
				if (_thread == null) {

					return getResult();
				}
				try {
					_thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt(); // propagate
					return null;
				}
			}
		}

		/**
		 * The thread is only created here. execute starts it.
		 */
		public SwingWorker() {
			// This runnable is set up so that when
			// it's run on the event thread, done() gets called.
			Runnable doFinished = new Runnable() {
				final SwingWorker _painter = SwingWorker.this;

				public void run() {
					_painter.done();
				}
			};

			// This runnable is set up so that when
			// it's run on the worker thread, it get the result
			// and cleans up the thread stored in the SwingWorker.
			// Then it creates a runnable to run on the event thread.
			Runnable doConstruct = new Runnable() {
				final SwingWorker _painter = SwingWorker.this;
				private final Runnable task = doFinished;

				public void run() {
					// The thread is cleared in finally so get stops waiting even if
					// doInBackground throws, in which case the result stays null.
					try {
						SwingWorker.storeResult(_painter, _painter.doInBackground());
					} finally {
						_painter.threadVar.clear();
					}
					// done is queued only after the result is stored, so done can read it.
					SwingUtilities.invokeLater(task);
				}
			};

			Thread _thread = new Thread(doConstruct);
			threadVar = new ThreadVar(_thread);
		}

		/**
		 * After the work has finished the thread is cleared, so a later call does nothing.
		 */
		public void execute() {
			Thread _thread = threadVar.get();
			if (_thread != null) {
				_thread.start();
			}
		}

		static void storeResult(SwingWorker painter, Object result) {
			painter.setResult(result);
		}

		static private class ThreadVar {
			private Thread thread;

			ThreadVar(Thread t) {
				thread = t;
			}

			synchronized Thread get() {
				return thread;
			}

			synchronized void clear() {
				thread = null;
			}
		}
	} // end of SwingWorker class

	/**
	 * Extends the SwingWorker to only run on the Swing thread using the invokeLater(runnable) so the machine will only run it after it is done doing other things using the SwingUtilities
	 */
	public abstract static class SwingDeferredWorker extends SwingWorker {

		public SwingDeferredWorker() {
			super();
		}

		public void execute() {

			Thread temp = threadVar.get();
			if (temp != null) {
				// The Thread is used only as a Runnable. Its run() executes doBackground and then
				// done on the event dispatch thread, and the thread itself is never started.
				SwingUtilities.invokeLater(temp);
			}
		}

	} // end of SwingDeferredWorker

	/**
	 * recursively sets all of the components of a container enabled or disabled first, and then the container itself.
	 **/
	public static boolean setEnabledRecursive(Container component, boolean toSet) {
		try {

			// Children are handled before their container, depth first. Any exception stops the
			// walk and leaves some components changed and others not.
			Component[] components = component.getComponents();

			for (int i = 0; i < components.length; i++) {
				if (components[i] instanceof Container && (((Container) components[i]).getComponentCount() != 0)) {
					SwingUtils.setEnabledRecursive((Container) components[i], toSet);
				}
				components[i].setEnabled(toSet);
			}// end if loping the components
			component.setEnabled(toSet);
		} catch (Exception e) {

			System.err.println(" COULD NOT ENABLE COMPONENT " + e);
			return false;
		}
		return true;
	}

	/**
	 * for a JComponent that raises interest, this function will test if focus is given to it or any component below it...
	 * 
	 **/
	public static boolean hasFocusWithin(JComponent component) {
		boolean result = false;
		if (component.hasFocus()) {
			return true;
		}
		Component[] components = component.getComponents();

		for (int i = 0; i < components.length; i++) {
			// Only JComponents that have children are descended into. Other children are checked
			// directly.
			if (components[i] instanceof JComponent && (((JComponent) components[i]).getComponentCount() != 0)) {
				if (hasFocusWithin((JComponent) components[i]) == true) {
					return true;
				}
			}// end of if a jcomponent to deal with and has more children
			else if (components[i].hasFocus()) {
				return true;
			}

		}// end of looping the components

		return result;
	}// end of hasFocusWithin

	public static int showOptionDialogDontShowProject(Component parent, final String message, final String title, final int optionType, final int messageType, final Icon icon, final String[] objectOptions,
			final String intialSelected) {
		double[][] size = { { TableLayout.PREFERRED }, { TableLayout.PREFERRED, 10, TableLayout.PREFERRED } };
		// create the new object to send back with the warning message plus the checkbox
		JPanel dialogContent = new JPanel(new TableLayout(size));
		dialogContent.add(new JLabel(message), "0,0");
		String dontShowMessage = "Don't show this message again for the rest of this project";
		JCheckBox dontShowBox = new JCheckBox(dontShowMessage);
		dialogContent.add(dontShowBox, "0,2");

		// Blocks until the modal dialog is closed. The checkbox is read afterwards whichever
		// option was chosen, including closing the window.
		int selectedValue = JOptionPane.showOptionDialog(parent, dialogContent, title, optionType, messageType, icon, objectOptions, intialSelected);

		// when checked, the project stops showing this warning
		if (dontShowBox.isSelected()) {
			// Requires ImageMain.instance to have a project. The setting is saved right away.
			ImageMain.instance.getProject().checkResolution = false;
			ImageMain.instance.getProject().saveProjectAsync();
		}
		return selectedValue;
	}// end of showOptionDialogDontShowProject

	public static int showOptionDialogDontShowAgain(Component parent, final String message, final String title, final int optionType, final int messageType, final Icon icon, final String[] objectOptions,
			final String intialSelected) {
		double[][] size = { { TableLayout.PREFERRED }, { TableLayout.PREFERRED, 10, TableLayout.PREFERRED } };
		// create the new object to send back with the warning message plus the checkbox
		JPanel dialogContent = new JPanel(new TableLayout(size));
		dialogContent.add(new JLabel(message), "0,0");
		String dontShowMessage = "Don't show this message again";
		JCheckBox dontShowBox = new JCheckBox(dontShowMessage);
		dialogContent.add(dontShowBox, "0,2");

		int selectedValue = JOptionPane.showOptionDialog(parent, dialogContent, title, optionType, messageType, icon, objectOptions, intialSelected);

		// when checked, the warning is turned off in the preferences
		if (dontShowBox.isSelected()) {
			// The preference is cleared whichever button was pressed.
			SystemPreferences.setShowNoRotateWarning(false);
		}
		return selectedValue;

	}// end of showOptionDialogDontShowAgain

	// given a window, such as a jdialog, we will method to allow the escape key to cancel out of the dialog
	public static void bindEscapeToClose(final Window window) {
		// bind the escape key to get you out and close this dialog
		AbstractAction escapePress = new AbstractAction() {
			private final Window target = window;

			public void actionPerformed(ActionEvent event) {
				// dispose rather than hide, so the window's resources are released and
				// windowClosed listeners fire.
				target.dispose();
			}
		};
		KeyboardShortcutQueue.getInstance().getInputMap(window).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CLOSE_WINDOW");
		KeyboardShortcutQueue.getInstance().getActionMap(window).put("CLOSE_WINDOW", escapePress);
	}// end of bindEscapeToClose

	public static String showInputDialog(Component parent, final String message, final String title, final int optionType, final int messageType, final Icon icon, final String[] objectOptions,
			final String intialSelected, final String intialValue) {
		double[][] size = { { TableLayout.PREFERRED }, { TableLayout.PREFERRED, 10, TableLayout.PREFERRED } };
		// create the new object to send back with the message plus the text field
		JPanel dialogContent = new JPanel(new TableLayout(size));
		dialogContent.add(new JLabel(message), "0,0");

		final JTextField input = new JTextField(intialValue);
		dialogContent.add(input, "0,2");

		JOptionPane pane = new JOptionPane(dialogContent, optionType, messageType, icon, objectOptions, intialSelected);

		JDialog dialog = pane.createDialog(parent, title);
		// after showing the dialog, focus the text input area with the caret at the end
		dialog.addComponentListener(new ComponentAdapter() {
			private final JTextField textField = input;
			private final String initial = intialValue;

			public void componentShown(ComponentEvent e) {
				textField.grabFocus();
				// put the caret after the initial text
				textField.setCaretPosition(initial.length());
			}
		});
		// The dialog from createDialog is modal, so this blocks until it is closed.
		dialog.show();
		Object selectedValue = pane.getValue();

		// Work out the chosen option the same way showOptionDialog reports it.
		int chosen = JOptionPane.CLOSED_OPTION;
		if (objectOptions == null) {
			if (selectedValue instanceof Integer) {
				chosen = ((Integer) selectedValue).intValue();
			}
		} else {
			for (int i = 0; i < objectOptions.length; i++) {
				if (selectedValue != null && selectedValue.equals(objectOptions[i])) {
					chosen = i;
				}
			}
		}
		// Returns the field text only when the dialog was confirmed, otherwise null.
		if (chosen != JOptionPane.OK_OPTION) {
			return null;
		}
		return input.getText();
	}// end of showInputDialog

	/**
	 * Computes the location that centers a Component on another Component, clamped so it does not start above or left of zero.
	 * 
	 * @param current
	 *            the current component that has just been launched and not shown
	 * @param platform
	 *            the parent component that is going to display the window
	 */
	public static Point getLocationRelativeTo(Component current, Component platform) {
		// Centers on platform's bounds, which are relative to its own parent.
		return getCenteredPoint(current.getSize(), platform.getBounds());
	}// end of getLocationRelativeTo

	/**
	 * Computes point at the center of the space supplied
	 * 
	 * @param size
	 *            of the component that needs a place to fit into the center of the parent or host field
	 * @param parent
	 *            bounds of the space that has all of the area of the parent
	 */
	public static Point getCenteredPoint(Dimension size, Rectangle parent) {
		Rectangle bounds = parent;
		Dimension frameSize = size;

		// see that the upper left is not less the zero in either direction
		int x = (int) ((bounds.x + (bounds.getWidth() / 2)) - (frameSize.getWidth() / 2));
		int y = (int) ((bounds.y + (bounds.getHeight() / 2)) - (frameSize.getHeight() / 2));
		// see that we do not go below zero
		if (x < 0)
			x = 0;
		// see that we do not go below zero
		if (y < 0)
			y = 0;

		return new Point(x, y);
	}// end of getCenteredPoint

	/**
	 * sizes the window to the given ratio of the bounds of the screen it is on, and centers it on that screen
	 */
	public static void scaleAndCenter(Window window, double screenRatio) {
		GraphicsConfiguration config = window.getGraphicsConfiguration();
		Rectangle bounds = config.getBounds();
		// For example, ratio 0.5 on a 1920x1080 screen gives 960x540.
		Dimension size = new Dimension((int) Math.round(bounds.getWidth() * screenRatio), (int) Math.round(bounds.getHeight() * screenRatio));
		int x = (int) ((bounds.getWidth() / 2) - (size.getWidth() / 2));
		// Centering and clamping are done relative to the screen first, and the screen origin is
		// added afterwards. A screen at (1920,0) turns (480,270) into (2400,270).
		int y = (int) ((bounds.getHeight() / 2) - (size.getHeight() / 2));
		// keep the window from starting left of the screen
		if (x < 0)
			x = 0;
		// keep the window from starting above the screen
		if (y < 0)
			y = 0;
		// place the port along the graphics area
		x += bounds.getX();
		y += bounds.getY();
		window.setSize(size);
		window.setLocation(x, y);
	}// end of scaleAndCenter

	/**
	 * shows a non-modal informative message with an OK button, centered on the owner, or on the screen if there is no owner.
	 */
	public static void showInfoDialog(final Window owner, String message, String title) {
		final JDialog infoDialog;

		// Any other owner, including null, gives an ownerless dialog.
		if (owner instanceof Frame) {
			infoDialog = new JDialog((Frame) (owner), title, false);
		} else if (owner instanceof Dialog) {
			infoDialog = new JDialog((Dialog) (owner), title, false);
		} else {
			infoDialog = new JDialog();
			infoDialog.setTitle(title);
			infoDialog.setModal(false);
		}

		infoDialog.getContentPane().setLayout(new BorderLayout(10, 10));
		infoDialog.getContentPane().add(new JLabel(message), BorderLayout.CENTER);

		JButton OKbutton = new JButton("OK");
		OKbutton.addActionListener(new ActionListener() {
			private final JDialog target = infoDialog;

			@Override
			public void actionPerformed(ActionEvent e) {
				target.dispose();
			}
		});
		infoDialog.getContentPane().add(OKbutton, BorderLayout.SOUTH);
		// pack comes before placement because the size used for centering is zero until then.
		infoDialog.pack();

		// If no owner is supplied, center the dialog on the screen, otherwise put it in the center of the calling component.
		if (owner != null) {
			infoDialog.setLocation(SwingUtils.getLocationRelativeTo(infoDialog, owner));
		} else {
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			infoDialog.setLocation((int) ((screen.getWidth() / 2) - (infoDialog.getWidth() / 2)), (int) ((screen.getHeight() / 2) - (infoDialog.getHeight() / 2)));
		}

		infoDialog.setResizable(false);
		// The dialog is non-modal, so this returns immediately.
		infoDialog.setVisible(true);
	}// end of showInfoDialog

	public static Object[] showOptionDialogWithCheckbox(Component parent, final String message, final String title, final int optionType, final int messageType, final Icon icon, final String[] objectOptions,
			final String intialSelected, final String checkboxMessage) {
		double[][] size = { { TableLayout.PREFERRED }, { TableLayout.PREFERRED, 10, TableLayout.PREFERRED } };
		// create the new object to send back with the message plus the checkbox
		JPanel dialogContent = new JPanel(new TableLayout(size));
		dialogContent.add(new JLabel(message), "0,0");
		JCheckBox dontShowBox = new JCheckBox(checkboxMessage);
		dialogContent.add(dontShowBox, "0,2");

		int selectedValue = JOptionPane.showOptionDialog(parent, dialogContent, title, optionType, messageType, icon, objectOptions, intialSelected);

		// return the selected option together with the checkbox state
		Boolean checked = new Boolean(dontShowBox.isSelected());
		// Element 0 is the chosen option index, which is JOptionPane.CLOSED_OPTION if the window
		// was closed. Element 1 is the checkbox state.
		return new Object[] { new Integer(selectedValue), checked };
	}// end of showOptionDialogWithCheckbox

	/**
	 * create the simple little dialog with the text "updating" over it and this wont do any launching or dispatching to the event dispatch thread... that is going to be up to the client to figure out how they
	 * want to use this guy.
	 */
	public static JDialog createUpdatingDialog(Window parent) {

		// This unowned dialog is kept only when parent is neither a Frame nor a Dialog, including
		// when it is null.
		JDialog updating = new JDialog();
		if (parent instanceof Frame) {
			updating = new JDialog((Frame) parent);
		} else if (parent instanceof Dialog) {
			updating = new JDialog((Dialog) parent);
		}
		updating.setTitle("Updating");
		double[][] updateSize = { { TableLayout.FILL }, { TableLayout.FILL } };

		updating.getContentPane().setLayout(new TableLayout(updateSize));
		updating.getContentPane().add(new JLabel("<html><font size=4><b><align=center>Please Wait..."), "0,0,c,c");

		int width = 175;
		if (SystemPreferences.isMacOs) {
			width = 250;
		}

		updating.setResizable(false);
		// The size is fixed rather than packed. The dialog is returned unshown.
		updating.setSize(width, 50);
		return updating;
	}// end of createUpdatingDialog

}//end of SwingUtils
