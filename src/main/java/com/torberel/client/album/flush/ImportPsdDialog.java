/*
 * Lets the user pick one PSD, TIFF or JPEG file and import it into the composite held by a
 * CompositeEditor. The constructor first makes sure a composite exists, creating a new one if
 * needed, then builds and shows a modal dialog, so it does not return until that dialog is
 * disposed. Locate validates the chosen file and stores it in selectedFile; Import checks it
 * again, disables the dialog and runs the import on a background thread, posting dialog changes
 * back to the event thread through invokeLater. PSD files go through PsdReader, other types
 * through PsdImporter, and the composite is repainted afterwards.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.ui.FileChooser;
import com.torberel.utils.PsdReader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import info.clearthought.layout.TableLayout;

/**
 * This class allows the user to import a PSD file as a template in 
 * Digital Studio.
 *
 */
public class ImportPsdDialog implements ActionListener {
	public static final String HIGH_RES_PREFIX = "HR_";
	public static final String LOW_RES_PREFIX = "LR_";
	/**
	 * Target editor; its composite must be non-null before any import, which ensureTemplateLoaded
	 * checks before the UI is built.
	 */
	private CompositeEditor template = null;
	private Window owner = null;
	private JDialog dialog = null;
	/**
	 * File accepted by chooseFile; set back to null whenever a selection is rejected, and checked
	 * again in startImport because the file may disappear between Locate and Import.
	 */
	private File selectedFile = null;
	private ImageMain imageMain = null;
	/**
	 * Shows the name of selectedFile and is cleared together with it, so the label never names a
	 * rejected file.
	 */
	private JLabel fileNameLabel = new JLabel("", JLabel.CENTER);

	/**
	 * Create and show an ImportPsdDialog.
	 *
	 * @param template the template
	 *
	 * @param owner the parent window for the dialog
	 */
	public ImportPsdDialog(CompositeEditor template, Window owner, ImageMain im) {
		this.template = template;
		this.owner = owner;
		imageMain = im;

		// When no composite can be created the dialog is never built, and the constructor returns
		// with dialog still null.
		if(! ensureTemplateLoaded())
			return;

		// buildUi shows a modal dialog, so this call blocks until Cancel or a finished import
		// disposes it.
		buildUi();
	}

	/**
	 * Returns true when the editor already has a composite; otherwise opens a new one with null
	 * arguments and returns false only if the composite is still null after that attempt.
	 */
	private boolean ensureTemplateLoaded() {
		// If the template isn't ready yet, we must create a new one
		if(template.getComposite() != null)
			return true;

		template.openNewComposite((String)null, (String)null);

		// If we succeeded in loading the template, proceed
		if(template.getComposite() != null)
			return true;

		return false;
  }

	/**
	 * Owner must be a Frame or a Dialog, because any other Window type fails the cast in the else
	 * branch.
	 */
	private void buildUi() {
		if(owner instanceof Frame)
			dialog = new JDialog((Frame)owner, "Import Template Files", true);
		else
			dialog = new JDialog((Dialog)owner, "Import Template Files", true);

		// The first array gives column widths and the second row heights, in pixels except FILL,
		// which takes the leftover space; a constraint such as "1,1,4,1" spans from column 1 to
		// column 4 in row 1, so the heading runs across both 120-pixel columns and the filling
		// column.
		double spec[][] =
			{
				{
					10, 120, 10, 120, TableLayout.FILL, 10
				},
				{
					10, 40, 10, 50, 40, 28, TableLayout.FILL, 28, 10
				}
			};
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new TableLayout(spec));

		contentPane.add(new JLabel("<html><font size=5><b>Import Photoshop PSD & Background Files"), "1,1,4,1");
		contentPane.add(new JLabel("<html>This will allow you to import PSD, TIFF, or JPEG"
				+ " files into your template."
				+ " For PSD files, please rasterize your layers with "
				+ "effects to have them displayed correctly."),
			"1,3,4,3");

		contentPane.add(new JLabel("<html>Locate image file: "), "1,5");
		
		// Each button's action command is the string actionPerformed dispatches on.
		JButton b = new JButton("Locate...");
		b.addActionListener(this);
		b.setActionCommand("locate");
		contentPane.add(b, "3,5");
		
		contentPane.add(fileNameLabel, "4,5");

		// The two .5 columns split the spare width equally, which centers the 120-pixel Cancel
		// slot and the 100-pixel Import slot with a 20-pixel gap between them.
		double buttonSpec[][] =
			{
				{
					.5, 120, 20, 100, .5
				},
				{
					TableLayout.FILL
				}
			};
		JPanel buttonPanel = new JPanel(new TableLayout(buttonSpec));
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		cancel.setActionCommand("cancel");
		buttonPanel.add(cancel, "1,0");

		JButton ok = new JButton("Import");
		ok.addActionListener(this);
		ok.setActionCommand("ok");
		buttonPanel.add(ok, "3,0");

		contentPane.add(buttonPanel, "1,7,4,7");

		dialog.setSize(450, 270);
		dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));
		dialog.setResizable(false);
		// Modal, so this blocks the caller until dispose is called on the dialog.
		dialog.setVisible(true);
	}

	/**
	 * Allow the user to choose the file to import.
	 */
	public void chooseFile() {
		// Browsing starts in the directory remembered from the last import that got past its
		// checks.
		FileChooser chooser = new FileChooser(new File(SystemPreferences.getLastTemplateDir()));
		chooser.setApproveText("Choose");
		chooser.setDialogTitle("Locate Image File");
		chooser.setSelectionMode(JFileChooser.FILES_ONLY);
		if(chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		// The extension is checked before existence; either failure clears selectedFile and the
		// label so Import cannot fall back on an earlier choice.
		if(! new MyFilter().isSupportedImage(file)) {
			SwingUtils.showMessageLater(dialog,
				"Please select psd, jpeg, jpg, tif, or tiff files only.",
				"Image files only",				
				JOptionPane.WARNING_MESSAGE);	
			selectedFile = null;
			fileNameLabel.setText("");
							
			return;
		}
		if(! file.exists()) {
			SwingUtils.showMessageLater(dialog,
				"<html>We could not locate the file you specified, "
					+ "<p>please try locating the file again.",
				"Locate again",
				JOptionPane.WARNING_MESSAGE);
			fileNameLabel.setText("");
			selectedFile = null;
			return;
		}

		fileNameLabel.setText(file.getName());
		selectedFile = file;
	}

	/**
	 * Runs on the worker thread from startImport; the dialog passed in is the progress dialog, and
	 * its title change is posted to the event thread. Exceptions and OutOfMemoryError propagate to
	 * the caller, which reports them.
	 */
	private void importFile(final JDialog dialog) throws Exception, OutOfMemoryError {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.setTitle("Reading Image file");
			}
		});
		// The directory is saved before reading, so it is remembered even when the read then
		// fails.
		SystemPreferences.setLastTemplateDir(selectedFile.getParent());
		SystemPreferences.saveSettings();

		// The reader is chosen by the suffix of the upper-cased path: "card.psd" becomes
		// "CARD.PSD" and goes to PsdReader, while "card.tif" or "card.jpg" goes to PsdImporter.
		if(selectedFile.getAbsolutePath().toUpperCase().endsWith("PSD")) {
			// import using PSD reader
			PsdReader reader = new PsdReader(selectedFile, template);
			reader.read();
		} else {
			// import using Java TIFF/JPEG reader
			PsdImporter importer = new PsdImporter(selectedFile, template);
			importer.importFile();
			// clearImage runs only after importFile returns normally; if importFile throws, it is
			// skipped.
			importer.clearImage();
		}
		System.gc();
		System.gc();
		System.gc();
		template.getComposite().repaint();
	}

		/**
		 * Picks the memory message by platform: on macOS it speaks of editing the application's
		 * settings file, elsewhere it points to the system options under Preferences. It is shown
		 * relative to template rather than the import dialog, and it is called from the worker
		 * thread.
		 */
		private void showFileTooBigError() {
			String s = 
			"<html>This PSD file is too big for the amount of memory allocated <p>" +
			"to "+ ImageMain.appName+" (this program). If you wish to allocate <p>" + 
			"more memory to Digital Studio please see Preferences on the <p>" +
			"under Setup on the main menu, and then select System <p>" +
			"Options."; 
			if (com.torberel.utils.SystemPreferences.isMacOs){
				s = "<html>This PSD file is too big for the amount of memory allocated <p>" +
			           "to "+ ImageMain.appName+" (this program). If you wish to allocate <p>" + 
			           "more memory to Digital Studio, and know how to edit a program's <p>" +
			           "Info.plist file please do so. For assistance on this topic <p>" +
			           "please contact our customer support (contact information <p>" +
			           "available at http://www.northfield-imaging.example).";
			}
			SwingUtils.showMessageLater(template, 
					s, 
					"File Too Big!", 
					JOptionPane.ERROR_MESSAGE);
		}

	/**
	 * Triggered by Import. Both checks leave the dialog open and enabled; the import starts only
	 * when a selected file still exists.
	 */
	private void startImport() {
		if(selectedFile == null) {
			SwingUtils.showMessageLater(dialog,
				"Please press the Locate... button to select a PSD file.",
				"Select File",				
				JOptionPane.WARNING_MESSAGE);
			return;
		}

		if(! selectedFile.exists()) {
			SwingUtils.showMessageLater(dialog,
				"<html>We could not locate the file you specified, "
					+ "<p>please try locating the file again.",
				"Locate again",				
				JOptionPane.WARNING_MESSAGE);
			return;
		}

		// The wait cursor and recursive disabling keep Locate, Cancel and Import from being
		// pressed again while the worker runs, and a separate updating dialog is shown above this
		// one.
		dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		SwingUtils.setEnabledRecursive((JComponent)dialog.getContentPane(), false);
		final JDialog f = SwingUtils.createUpdatingDialog(dialog);
		f.setTitle("Opening PSD file");
		f.setLocation(SwingUtils.getLocationRelativeTo(f, dialog));
		f.setVisible(true);
		f.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// The import runs off the event thread so the UI can still repaint; dialog changes below
		// are posted back through invokeLater.
		new Thread(
			new Runnable() {
				public void run() {
					try {
						importFile(f);
					} catch(Exception e) {
						// On an ordinary exception only the progress dialog closes; the import
						// dialog is re-enabled and stays open so another file can be tried, and
						// the return skips the block that would close everything.
						final String s =
							"<html>There was an error importing your PSD file. Please make sure "
								+ "<p>the file you are importing has a background layer. If you "
								+ "<p>continue to have problems, try to save the PSD file as an earlier "
								+ "<p>version of a Photoshop file (e.g. V 6.0 or below)."
								+ "<p><p>If you continue to have problems, please notify Northfield Imaging of the "
								+ "<p>following error:<p><p>"
								+ e.toString();
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								f.dispose();
								dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
								SwingUtils.showMessageLater(dialog, s, "Error Importing PSD", JOptionPane.ERROR_MESSAGE);
								SwingUtils.setEnabledRecursive((JComponent)dialog.getContentPane(), true);
							}
						});
						
						e.printStackTrace();
						return;
					}catch(OutOfMemoryError e) {
						showFileTooBigError();
						e.printStackTrace();
						System.out.println(" OUT OF DSLP MEMORY " + e);
						System.gc();
						System.gc();
						System.gc();
					}
					// Reached after success or out-of-memory: disposes the progress and import
					// dialogs, which releases the constructor blocked in buildUi.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							f.dispose();
							dialog.dispose();
						}
					});
				}
			}).start();
	}

	/**
	 * Cancel closes without importing; nothing stored by chooseFile is applied.
	 */
	private void closeDialog() {
		dialog.dispose();
	}

	/**
	 * Dispatches the three commands set in buildUi; a null or any other command is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if(cmd == null)
			return;
		if(cmd.equals("cancel")) {
			closeDialog();
		} else if(cmd.equals("ok")) {
			startImport();
		} else if(cmd.equals("locate")) {
			chooseFile();
		}
	};

	/**
	 * Accepts a file by the text from its last dot on, compared case-insensitively: "scan.JPG" and
	 * "a.b.tiff" pass, while "scan" with no dot, "scan.png" and a null file fail.
	 */
	private class MyFilter  {
		public boolean isSupportedImage(File file) {
			if(file == null)
				return false;
			String fileName = file.getName();
			// A name without an extension is not a supported image
			if(fileName.lastIndexOf(".") < 0)
				return false;
			if(fileName.substring(fileName.lastIndexOf(".")).equalsIgnoreCase(".psd")) {
				return true;
			} else if(fileName.substring(fileName.lastIndexOf(".")).equalsIgnoreCase(".tif")) {
				return true;
			} else if(fileName.substring(fileName.lastIndexOf(".")).equalsIgnoreCase(".tiff")) {
				return true;
			} else if(fileName.substring(fileName.lastIndexOf(".")).equalsIgnoreCase(".jpg")) {
				return true;
			} else if(fileName.substring(fileName.lastIndexOf(".")).equalsIgnoreCase(".jpeg")) {
				return true;
			}
			return false;
		}
	}
}
