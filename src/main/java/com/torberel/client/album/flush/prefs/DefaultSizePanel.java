/*
 * Lets the user assign a default print size to the project's templates. buildUI lays out a
 * templates area and a size chooser, then starts LoadTableThread, which shows a progress dialog
 * while it reads each template's name, aspect ratio and current size into a three-column table
 * placed in the templates area. The Set Default Size button works on its own thread: for each
 * selected row it reloads that template, sets the chosen size, rewrites the template file and
 * updates the table's size column. Table rows are used directly as indexes into the templates
 * list, so both must keep the same order.
 */
package com.torberel.client.album.flush.prefs;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.TemplateLoader;
import com.torberel.client.album.flush.TemplatePanel;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.client.ImageProject;
import com.torberel.utils.MonthNames;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SwingUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import info.clearthought.layout.TableLayout;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;

public class DefaultSizePanel extends TitledPrefsPanel {

	/**
	 * Created only when LoadTableThread finishes, so it stays null until the templates have been
	 * read.
	 */
	private JTable table = null;
	private JComboBox sizeCombo = null;
	private JButton defaultSizeButton = null;
	private JPanel templatesPanel = null;

	/**
	 * Entries become the combo items and are cast to PrintSize when applied.
	 */
	private List sizes = null;
	/**
	 * Elements are cast to TemplatePanel; row i of the table describes element i.
	 */
	private List templates = null;

	public DefaultSizePanel(List sizes, List templates) {
		this.sizes = sizes;
		this.templates = templates;
	}

	public void buildUI(Window parentWindow) {
		// The templates panel spans columns 1 to 3 of the fill row, and the size panel sits
		// centred in column 2 below a 10 pixel gap.
		double p[][] = {
			{ 5, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, 5},
			{ 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5 }
		};
		
		this.setLayout(new TableLayout(p));
		this.templatesPanel = createTemplatesPanel();
		this.add(templatesPanel, "1,1,3,1");
		this.add(createSizePanel(), "2,3");
		
		// Loading runs on a separate thread, so buildUI returns before the table exists.
		new LoadTableThread(parentWindow).start();
	}
	
	private class LoadTableThread extends Thread {

		private Window parent = null;
		
		public LoadTableThread(Window parent) {
			this.parent = parent;
		}
		
		public void run() {
			Object columnNames[] = { 
				"Name", "Aspect Ratio", "Default Size"
			}; 
			Object data[][] = null;
			JDialog dialog = null;
			String title = "Loading Default Sizes";
			
			if (parent instanceof java.awt.Frame) {
				dialog = new JDialog(java.awt.Frame.class.cast(parent), title);
			} else if (parent instanceof java.awt.Dialog) {
				dialog = new JDialog(java.awt.Dialog.class.cast(parent), title);
			} else {
				// Thrown on the loader thread after buildUI has returned, so in this case the
				// table is never created.
				throw new IllegalArgumentException("Parent window must be a frame or dialog");
			}
			
			// The range is 0 to the template count, and the loop sets i+1, so with 4 templates the
			// bar steps through 1, 2, 3 and 4 and ends full.
			JProgressBar progressBar = new JProgressBar(0, templates.size());
			dialog.getContentPane().add(progressBar);
			dialog.setSize(300, 50);
			dialog.setLocationRelativeTo(parent);
			dialog.setVisible(true);
			
			data = new Object[templates.size()][3];
			for (int i = 0; i < templates.size(); i++) {
				TemplatePanel tp = (TemplatePanel)templates.get(i);
				PrintSize size = null;
				data[i][0] = tp.getTemplateName();
				data[i][1] = new Double(MonthNames.round(tp.getAspectRatio(), 3.0));
				// A template whose size loads as null shows an empty string in the Default Size
				// column.
				size = TemplateLoader.loadTemplate(ImageMain.instance.getProject(), tp.getFolder());
				data[i][2] = (size == null) ? "" : size.getDescription(); 
				progressBar.setValue(i+1);
			}
			
			dialog.dispose();
			
			// The table is built only after every row is filled, then added to the free cell below
			// the Templates label; validate lays the panel out again so the new table appears.
			table = new JTable(data, columnNames);
			templatesPanel.add(new JScrollPane(table), "0,2");
			templatesPanel.validate();
		}
	}

	/**
	 * Drops the table and the control references; until a new table is assigned, the button's
	 * worker returns at once.
	 */
	public void loadValues() {
		this.table = null;
		this.sizeCombo = null;
		this.defaultSizeButton = null;
	}

	private JPanel createTemplatesPanel() {
		double p[][] = {
			{ TableLayout.FILL },
			{ TableLayout.PREFERRED, 5, TableLayout.FILL }
		};
		
		JPanel panel = new JPanel(new TableLayout(p));
		JLabel label = new JLabel("Templates", SwingConstants.CENTER);
		panel.add(label, "0,0");
		
		return panel;
	}
	
	private JPanel createSizePanel() {
		double p[][] = {
			{ TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL },
			{ 
				TableLayout.FILL, 
				TableLayout.PREFERRED,
				5, 
				TableLayout.PREFERRED,
				TableLayout.FILL
			}
		};
		
		JPanel panel = new JPanel(new TableLayout(p));
		JPanel temp = new JPanel();
				
		this.sizeCombo = createSizeCombo();
		temp.add(new JLabel("Set selected templates to:"));
		temp.add(sizeCombo);
		panel.add(temp, "1,1");
		
		defaultSizeButton = new JButton("Set Default Size");
		defaultSizeButton.addActionListener(
			new ActionListener() {
		
				public void actionPerformed(ActionEvent ae) {
					new Thread() {
						public void run() {
							// Guards against a click that arrives before the loader thread has
							// created the table.
							if (table == null) {
								return;
							}
							setCursor(new Cursor(Cursor.WAIT_CURSOR));
							applySizeToRows(table.getSelectedRows());
							setCursor(new Cursor(Cursor.DEFAULT_CURSOR));	
						}
					}.start();
				}
				
			}
		);
		
		panel.add(defaultSizeButton, "1,3");
		return panel;
	}
	
	private JComboBox createSizeCombo() {
		JComboBox combo = new JComboBox();
		for (Iterator it = sizes.iterator(); it.hasNext();) {
			Object size = it.next();
			combo.addItem(size);
		}
		
		return combo;
	}
	
	/**
	 * Each selected row is handled on its own, so if one template fails, its error is shown and
	 * the remaining rows are still written.
	 */
	private void applySizeToRows(int rows[]) {
		PrintSize size = (PrintSize)this.sizeCombo.getSelectedItem();
		
		for (int i = 0; i < rows.length; i++) {
			int row = rows[i];
			TemplatePanel tp = (TemplatePanel)templates.get(row);
			
			try {
				// A fresh template is read from its folder rather than reusing the TemplatePanel
				// from the list.
				TemplatePanel2 tp2 = loadTemplate(tp.getFolder());
				tp2.setPrintSize(size);
				Document doc = tp2.toDocument(false, false);
				OutputStream out = new FileOutputStream(tp2.getTemplateFile());
				try {
					((XmlDocument)doc).write(out);
					out.flush();
				} finally {
					// Closing in finally releases the file even when write or flush throws.
					out.close();
				}
				// The table cell is updated only after the file has been written, so a failed row
				// keeps showing its old size.
				table.setValueAt(size.getDescription(), row, 2);
			} catch (Exception exc) {
				StringBuffer sb = new StringBuffer();
				sb.append("<html>An error was encountered while setting the default size.<br><br>");
				sb.append(exc);
				SwingUtils.showMessageLater(this, sb.toString(), "Error Setting Default Size", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Reads template.xml inside the given folder through a TemplatePanel2 tied to a new embedded
	 * 600 by 600 editor.
	 */
	private TemplatePanel2 loadTemplate(File folder) throws Exception {
		File templateFile = new File(folder, "template.xml");
		ImageProject project = ImageMain.instance.getProject();
		CompositeEditor editor =
			CompositeEditor.newEmbedded(ImageMain.instance, new Dimension(600, 600));
		TemplatePanel2 panel = new TemplatePanel2(editor, project, templateFile, true);
		
		return panel;
	}
	
	public String toString() {
		return "Default Size Setup";
	}

	public String getTitle() {
		return toString();
	}

	/**
	 * Only the projectDir flag decides whether this page is enabled; the other four arguments are
	 * ignored.
	 */
	public boolean isEnabled(boolean noProjectOpen, boolean projectOpen, boolean projectModified, boolean projectDir, boolean okayToProceed) {
		return projectDir;
	}
}
