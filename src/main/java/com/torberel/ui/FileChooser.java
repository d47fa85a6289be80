/*
 * Presents one file-dialog API over two implementations, choosing per platform: on macOS an AWT
 * FileDialog attached to the main window, elsewhere a JFileChooser subclass. Each constructor sets
 * exactly one of nativeDialog and chooser, and each method branches on which one is set, dropping
 * settings the native dialog cannot take. Configuration must come before a show call. Both show
 * paths block and return JFileChooser's APPROVE_OPTION or CANCEL_OPTION, after which
 * getSelectedFile reads the choice. On the Swing path an optional accessory pairs a checkbox with
 * an ImagePreview that follows the selection.
 */
package com.torberel.ui;

import com.torberel.client.ImageMain;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import info.clearthought.layout.TableLayout;

/**
   A replacement for the JFileChooser.  On Mac OS, it uses the AWT FileDialog class,
   allowing for folder selection and giving the file chooser a native look
   and feel.  On Windows/Linux, it falls back to a simple wrapper around JFileChooser that
   mimics the API of the FileDialog class.  The point is to use FileChooser instead of JFileChooser throughout
   the program, leaving it up to this wrapper to use the appropriate standard file chooser.
   On JFileChooser it can show an image preview.  Only a small subset of the JFileChooser's API is implemented.
*/
public class FileChooser implements WindowListener {

	private FileDialog nativeDialog = null;
	private MyFileChooser chooser = null;
	private File startFile = null;
	/**
	 * Used by the native path only, since the Swing chooser keeps its own mode. The initial -1
	 * matches no JFileChooser mode, so runNativeDialog stays in file mode until setSelectionMode
	 * is called.
	 */
	private int selectionMode = -1;
	private int closedByUser = -1;
	private JCheckBox previewBox = null;

	/**
        Creates a new FileChooser which will use the dialog style appropriate to the platform.
	 */
	public FileChooser() {
		if (SystemPreferences.isMacOs) {
			nativeDialog = new FileDialog(ImageMain.instance);
		} else {
			chooser = new MyFileChooser();
		}

	}

	public FileChooser(File f) {
		if (SystemPreferences.isMacOs) {
			nativeDialog = new FileDialog(ImageMain.instance);
			// An existing file pre-fills the file name. Anything else, including a path that does
			// not exist, is used as the starting directory.
			if (f != null) {
				if (f.isFile()) {
					nativeDialog.setFile(f.getAbsolutePath());
				} else {
					nativeDialog.setDirectory(f.getAbsolutePath());
				}
			}
		} else {
			chooser = new MyFileChooser(f);
		}
	}

	/**
           Returns the underlying Dialog object.
	 */
	public Dialog getDialog() {
		// On the Swing path this is null until a show method has run, because createDialog is
		// where the dialog reference is captured.
		return SystemPreferences.isMacOs ? nativeDialog : chooser.getPopupDialog();
	}

	/**
           Set the selection mode.  You should call this method before opening the dialog.
	*/
	public void setSelectionMode(int mode) {
		if (chooser != null) {
			chooser.setFileSelectionMode(mode);
		} else {
			selectionMode = mode;
		}
	}

	public int showOpenDialog(Component parent) {
		if (nativeDialog != null) {
			nativeDialog.setTitle("Open");
			nativeDialog.setMode(FileDialog.LOAD);
			nativeDialog.setLocation(SwingUtils.getLocationRelativeTo(nativeDialog, parent));
			return runNativeDialog();
		} else {
			return chooser.showOpenDialog(parent);
		}
	}

	public int showSaveDialog(Component parent) {
		if (nativeDialog != null) {
			nativeDialog.setTitle("Save");
			nativeDialog.setMode(FileDialog.SAVE);
			nativeDialog.setLocation(SwingUtils.getLocationRelativeTo(nativeDialog, parent));
			return runNativeDialog();
		} else {
			return chooser.showSaveDialog(parent);
		}
	}

	public int showCustomDialog(Component parent, String title) {
		if (nativeDialog != null) {
			nativeDialog.setTitle(title);
			nativeDialog.setMode(FileDialog.LOAD);
			return runNativeDialog();
		} else {
			return chooser.showDialog(parent, title);
		}

	}

	public void enableMultiSelection(boolean multi) {
		if (chooser != null) {
			chooser.setMultiSelectionEnabled(multi);
		}
	}

	public File getSelectedFile() {
		if (chooser != null) {
			return chooser.getSelectedFile();
		} else {
			// This is meaningful only after a native show returned APPROVE_OPTION. File(String,
			// String) throws NullPointerException when the file name is null.
			return new File(nativeDialog.getDirectory(), nativeDialog.getFile());
		}
	}

	public File[] getSelectedFiles() {
		if (chooser != null) {
			return chooser.getSelectedFiles();
		} else {
			// The native dialog yields at most one file, so its result is wrapped in a one-element
			// array; enableMultiSelection has no effect there.
			return new File[] { getSelectedFile() };
		}
	}

	public void setDialogSize(Dimension size) {
		if (chooser != null) {
			chooser.setPopupSize(size);
		}
	}

	public void setApproveTooltip(String s) {
		if(chooser != null){
			chooser.setApproveButtonToolTipText(s);
		}
	}
	
	public void setApproveText(String s){
		if(chooser != null){
			chooser.setApproveButtonText(s);
		}
	}
	
	public void setFilter(FileFilter filter) {
		if(chooser != null){
			chooser.setFileFilter(filter);
		}
	}
	
	public void setDialogTitle(String s) {
		if(chooser != null){
			chooser.setDialogTitle(s);
		} else {
			nativeDialog.setTitle(s);
		}
	}
	
	/**
	 * Builds a one-column accessory: a 10-pixel gap, the checkbox, a 5-pixel gap, then the
	 * preview. previewBox is kept because ImagePreview checks it on every load, and its listener
	 * makes toggling the box reload or clear the preview.
	 */
	public void setShowPreview(boolean val) {
		if(chooser == null){return;}
		
		if(val){
			JPanel accessory = new JPanel();
			ImagePreview iprev = new ImagePreview(chooser);
			double[][] ld = {{TableLayout.PREFERRED},{10,TableLayout.PREFERRED,5,TableLayout.PREFERRED}};
			accessory.setLayout(new TableLayout(ld));
			previewBox = new JCheckBox("Show Preview");
			previewBox.setSelected(true);
			previewBox.addActionListener(iprev);
			accessory.add(previewBox,"0,1");
			accessory.add(iprev,"0,3");
			chooser.setAccessory(accessory);
		} else{
			chooser.setAccessory(null);
		}
	}
	
	/**
	 * In directories-only mode, the macOS property apple.awt.fileDialogForDirectories is set to
	 * "true" around the blocking show call. It is then restored to its earlier value, or removed
	 * if it had none, so later dialogs return to file mode. The outcome is judged by getDirectory
	 * in directory mode and by getFile otherwise, with null mapping to CANCEL_OPTION.
	 */
	public int runNativeDialog() {
		boolean mode = selectionMode == JFileChooser.DIRECTORIES_ONLY;
		Object origValue = null;

		Properties prop = null;

		if (mode) {
			prop = System.getProperties();
			origValue = prop.get("apple.awt.fileDialogForDirectories");
			prop.put("apple.awt.fileDialogForDirectories", "true");
		}

		nativeDialog.show();

		if (mode) {
			if (origValue == null) {
				prop.remove("apple.awt.fileDialogForDirectories");
			} else {
				prop.put("apple.awt.fileDialogForDirectories", origValue);
			}
			return nativeDialog.getDirectory() == null ? JFileChooser.CANCEL_OPTION : JFileChooser.APPROVE_OPTION;
		}

		return nativeDialog.getFile() == null ? JFileChooser.CANCEL_OPTION : JFileChooser.APPROVE_OPTION;
	}

	/**
	 * Resizes its dialog to popupSize, 670 by 450 by default, recentres it on the parent and keeps
	 * it for getPopupDialog. A null popupSize keeps JFileChooser's own size and placement, and a
	 * size set with setPopupSize applies from the next show.
	 */
	private class MyFileChooser extends JFileChooser {
		private JDialog dialog = null;
		private Dimension popupSize = new Dimension(670, 450);

		protected JDialog createDialog(Component parent) throws HeadlessException {
			dialog = super.createDialog(parent);
			if (popupSize != null) {
				dialog.setSize(popupSize);
				dialog.setLocationRelativeTo(parent);
			}
			return dialog;
		}

		public void setPopupSize(Dimension d) {
			popupSize = d;
		}

		public JDialog getPopupDialog() {
			return dialog;
		}

		private MyFileChooser(File f, Dimension d) {
			super(f);
			popupSize = d;
		}

		private MyFileChooser(File f) {
			super(f);
			popupSize = popupSize;
		}

		private MyFileChooser() {
			super();
		}

		private MyFileChooser(Dimension d) {
			super();
			popupSize = d;
		}

	}

	/**
           Records that the user closed the window.
	*/
	public void windowClosing(WindowEvent e) {
		closedByUser = 1;
	}

	public void windowIconified(WindowEvent e) {}

	public void windowDeiconified(WindowEvent e) {}

	public void windowOpened(WindowEvent e) {}

	public void windowDeactivated(WindowEvent e) {}

	public void windowActivated(WindowEvent e) {}

	public void windowClosed(WindowEvent e) {}
	
	/** The image preview JComponent used as the accessory in the JFileChooser */
	public class ImagePreview extends JComponent implements PropertyChangeListener, ActionListener {

		private BufferedImage image = null;
		private File file = null;
		private int maxWidth = 100;

		/**
		  Creates an ImagePreview for the specified JFileChooser.
		*/
		public ImagePreview(final JFileChooser fc) {
			setPreferredSize(new Dimension(100,100));
			fc.addPropertyChangeListener(this);
		}
        
        /** Loads the image file referenced by this.file */
		public void loadImage() {
			if(isPreviewEnabled()){
				
				if (file == null) {
					image = null;
					return;
				}

				if (!ImageUtils.isImageFile(file)) {
					return;
				}
				
                // load the image file
                try{
                    image = ImageUtils.createThumbnail(file);
                } catch(Exception e){
                    e.printStackTrace();
                }

				
                if (image != null) {
                    double s = image.getWidth();
                    double scaleFactor = maxWidth / s;
                    image = ImageUtils.scaleImage(image, scaleFactor);
                    setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
                }
			} else{
				image = null;
			}
		}

		/**
		 * A directory change clears the file and a selection change takes the new one; either way
		 * the old image is dropped. Loading happens now only while the component is showing;
		 * otherwise paint loads lazily because image is null.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			boolean doLoad = false;
			String propName = evt.getPropertyName();
			if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(propName)) {
				file = null;
				doLoad = true;
			} else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(propName)) {
				file = (File) evt.getNewValue();
				doLoad = true;
			}
			if (doLoad) {
				image = null;
				if (isShowing()) {
					loadImage();
					invalidate();
					revalidate();
					repaint();
				}
			}
		}

		public void paint(Graphics g) {
			if (image == null) {
				loadImage();
			}
			if (image != null) {
				// Centres the image, but holds x at 5 or more and y at 0 or more. For example, a
				// 100-pixel-wide component with a 100-pixel image gives x = 0, which is raised to
				// 5.
				int x = getWidth() / 2 - image.getWidth() / 2;
				int y = getHeight() / 2 - image.getHeight() / 2;
				if (y < 0) {
					y = 0;
				}

				if (x < 5) {
					x = 5;
				}
				g.drawImage(image, x, y, null);
			}
		}
		
		private boolean isPreviewEnabled(){
			// setShowPreview assigns previewBox before the preview can be shown or receive the
			// checkbox's events.
			return FileChooser.getPreviewBox(FileChooser.this).isSelected();
		}

		public void actionPerformed(ActionEvent e) {
			loadImage();
			repaint();
		}
	}

	static JCheckBox getPreviewBox(FileChooser that) {
		return that.previewBox;
	}
}
