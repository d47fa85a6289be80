/*
 * Shows a modal dialog that lists the project's albums so the user can pick one to delete. The
 * constructor creates the dialog, lays out the panel through buildLayout and shows it.
 * reloadAlbumList fills the shared albumList and albumFiles from AlbumStorage, putting in a
 * placeholder line when the project has none. The Delete button hands the chosen name to a
 * DeleteAlbumTask, built around a listener created with this panel. loadAlbum and closeIfOpen are
 * package-level helpers that open an album from its preferences file and close it if the main
 * window is showing it.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;

import info.clearthought.layout.TableLayout;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A panel to delete albums from a Project.
 *
 */
public class ManageAlbumsPanel extends JPanel {
    /**
     * dialog object that display the panel
     */
	JDialog dialog = null;
	
    /**
     * main ImageMain window object
     */
	ImageMain mainWindow = null;
	/**
	 * Holds this panel so the anonymous listener in buildLayout can pass it on, because inside an
	 * anonymous class this refers to the listener.
	 */
	private ManageAlbumsPanel self = null;

	/**
	 * panel used to display the progress bar.
	 */
	private JPanel progressPanel = null;
	
	/**
	 * progress bar shown in the progress panel
	 */
	private JProgressBar progress = new JProgressBar();
	
	/**
	 * JList used to display the available album selections
	 */
	private JList albumList = null;
	
	/**
	 * Map containing the albums and their names
	 */
	Map albumFiles = null;
	private File albumsDirectory = null;
	/**
	 * Becomes the only list entry when the project has no albums; the delete handler compares
	 * against it so it is never taken for an album name.
	 */
	private static final String noAlbumsText = "You have no Albums.";
	
	/**
	 * Because the dialog is modal, setVisible(true) blocks, so the constructor returns only after
	 * the dialog has been closed.
	 */
	public ManageAlbumsPanel(ImageMain parentWindow){
		self = this;
		mainWindow = parentWindow;
		// In full-screen mode the designer frame owns the dialog, otherwise the main window does,
		// so it opens over whichever window is showing.
		if (this.mainWindow.getAlbumPanel().isFullScreen()){
			this.dialog = new JDialog(this.mainWindow.getAlbumPanel().getDesignerFrame(), "Manage Albums", true);
		}else{
			this.dialog = new JDialog(this.mainWindow, "Manage Albums", true);
		}
		// Closing from the title bar goes through close(), the same path as the Close Window
		// button.
		this.dialog.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				close();
			}
		});
		// /////////////////////////////////////////////////////////////////////
		// Add elements to main dialog
		// /////////////////////////////////////////////////////////////////////
		
		this.dialog.getContentPane().setLayout(new GridLayout(1, 1, 0, 0));
		this.dialog.setSize(new Dimension(500, 390));

		// /////////////////////////////////////////////////////////////////////
		// Progress Panel
		// /////////////////////////////////////////////////////////////////////
		
		final double progressPanelLayout[][] = { { 382 }, { 22 } };
		progressPanel = new JPanel(new TableLayout(progressPanelLayout));
		progressPanel.add(progress, "0,0");
		
		// /////////////////////////////////////////////////////////////////////
		// Build layout
		// /////////////////////////////////////////////////////////////////////
		
		buildLayout();
		this.dialog.getContentPane().add(this);
		// Offsets from the parent's midpoint: for a 1000x800 parent at (100,50), x = 500 - 200 +
		// 100 = 400 and y = 400 - 135 + 50 = 315.
		Rectangle r = parentWindow.getBounds();
		double x = r.getWidth() / 2;
		x -= 200;
		x += r.getX();
		double y = r.getHeight() / 2;
		y -= 135;
		y += r.getY();
		this.dialog.setLocation((int) x, (int) y);
		this.dialog.setVisible(true);
		this.dialog.setResizable(false);
	}

	private void buildLayout() {
		/*
		 * the delete album button starts deleting the selected album
		 */
		
		final double layout[][] = { { 10, 300, 5, 150, 15, 10 }, { 10, 28, 2, 15, 13, 10, 15, 13, 10,	15, 39, TableLayout.FILL, 10, 28, 10 } };
		setLayout(new TableLayout(layout));
		add(new JLabel("<html><font size=+1><b>Your Albums"), "1,1,3,1");
		reloadAlbumList();
		// The list spans column 1 (300 px wide) from row 3 to row 11, which includes the FILL row,
		// so it takes up the remaining height.
		add(new JScrollPane(albumList), "1,3,1,11");

		JButton delete = new JButton("<html>Delete Album");
		delete.addActionListener(new DeleteAlbumListener(self){
			public void actionPerformed(ActionEvent e){
				// getSelectedValue returns null when nothing is selected; every entry in the list
				// is a String, so the cast holds.
				String selectedAlbum = ((String)albumList.getSelectedValue());
				if (selectedAlbum == null){
					SwingUtils.showMessageLater(dialog, "Please select an album to delete.", "Select Album", JOptionPane.WARNING_MESSAGE);
				} else if (selectedAlbum.equals(noAlbumsText)){
					SwingUtils.showMessageLater(dialog, "You have no albums to delete.", "No Albums", JOptionPane.WARNING_MESSAGE);
				} else {
					// Here this is the DeleteAlbumListener instance, not the panel.
					DeleteAlbumTask task = new DeleteAlbumTask(this, selectedAlbum);
					task.execute();
				}
			}
		});
		add(delete,"3,3,3,4");
		
		JButton help = new JButton(ResourceLoader.loadImageIcon("Help16.gif"));
		help.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				SwingUtils.showMessageLater(	dialog,
										"<html><font size=+1><b>Delete Album FAQ</b>" + 
										"<font size=-1><p><p><b>What will happen when I delete an album?</b>" +
										"<p>Deleting the album will remove all files associated with the " +
										"<p>album. This includes all image orders specific to the album, " +
										"<p>the album design information, and its pages. <p><p>" +
										"<b>Can I recover a deleted Album?</b><p>We give you a warning when deleting your album, but " +
										"once deleted, <p>an album cannot be recovered. For this reason it is recommended " +
										"<p>that you make a backup of your projects. Backing up your projects " +
										"<p>will also backup your albums and their information, allowing you to " +
										"<p>restore them at a later date if needed." +
										"<p><p><b>Will my high resolution files be affected?</b>" +
										"<p>Your high resolution files will not be deleted or modified in " +
										"<p>any way.",
										"Delete Album FAQ", JOptionPane.PLAIN_MESSAGE);
			}
		});
		help.setMaximumSize(new Dimension(15,15));
		help.setToolTipText("Delete Album FAQ");
		// Column 4 is the 15 px column next to the Delete button.
		add(help,"4,3");
		
		JButton closeButton = new JButton("Close Window");
		closeButton.setToolTipText("Close the Manage Albums window.");
		closeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				close();
			}
		});
		add(closeButton,"3,13");
	}

	void reloadAlbumList() {
		Object[] albumInfo = loadAlbumData();
		// Slot 0 holds the list of album names and slot 1 a Hashtable from name to file; both are
		// copied into new collections, so adding the placeholder leaves the returned list
		// unchanged.
		ArrayList albumListAL = new ArrayList((ArrayList)albumInfo[0]);
		albumFiles = new HashMap((Hashtable)albumInfo[1]);
		if (albumListAL.size() == 0){
			albumListAL.add(0, noAlbumsText);
		}
		// The first call, from buildLayout, creates the JList; later calls reuse the same instance
		// so the scroll pane added in buildLayout keeps showing it.
		if (albumList == null) { // first time, list must be created
			albumList = new JList(albumListAL.toArray());
		} else { // album list exists so just remove all items and add again
			albumList.removeAll();
			albumList.setListData(albumListAL.toArray());
		}
		albumList.setToolTipText(" This is a list of your albums");
		albumList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
	
	AlbumPanel loadAlbum(File key){
		AlbumPanel album = null;
		try{
			// The key is the album's base path, and its preferences file is that path with
			// ".album" appended.
			File albumPrefsFile = new File(key.getAbsolutePath() + ".album");
			Map albumData = AlbumStorage.loadAlbumPreferences(albumPrefsFile);
			album = new AlbumPanel(albumData, mainWindow, albumPrefsFile, true);
			album.flushPageEdits();
		} catch (Exception e){
			// If the exception came before construction finished, a blank AlbumPanel is made so
			// the caller never gets null; its cursor is reset to the default.
			if (album == null){
				album = new AlbumPanel(mainWindow, null);
			}
			album.setCursorType(Cursor.DEFAULT_CURSOR);
			SwingUtils.showMessageLater(	mainWindow, "<html>Orders for the album were locked and could not " +
											"<p>be removed. Please verify that all your order infomation " +
											"<p>is correct before submitting it to your lab. If you are " +
											"<p>unable to determine if any conflicts in the order information " +
											"<p>we recommend that you create a new project to order from.",
											"Could not remove orders!", JOptionPane.WARNING_MESSAGE);
		}
		return album;
	}
	
	void closeIfOpen(final File key, final AlbumPanel album){
		// before we delete this album, see if its open and close if it is
		if (mainWindow.getAlbumPanel().getAlbum() != null){
			AlbumPanel openAlbum = mainWindow.getAlbumPanel().getAlbum();
			String openAlbumNameID = openAlbum.getAlbumProperty("AlbumNameID");
			String albumNameID = album.getAlbumProperty("AlbumNameID");
			// An album counts as open only when both AlbumNameID values are present and equal; if
			// either is missing, nothing is closed.
			if (albumNameID != null && openAlbumNameID != null && albumNameID.equals(openAlbumNameID)){
				mainWindow.getAlbumPanel().closeAlbum();
			}
		}
	}
	
	private void showProgress(){
		add(progressPanel,"1,3,5,3");
		validate();
		repaint();
	}
	
	public void close(){
		dialog.dispose();
	}
	
	public JProgressBar getProgressBar(){
		return progress;
	}

	/**
	 * Reads the album data for the main window's current project; reloadAlbumList depends on the
	 * two-slot layout of the returned array.
	 */
	private Object[] loadAlbumData() {
		return AlbumStorage.loadAlbumNames(mainWindow.getProject());
	}
}
