package com.torberel.client.album;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import info.clearthought.layout.TableLayout;

/**
 * Dialog panel for choosing and opening an album of the project.
 */
public class OpenAlbumPanel extends JPanel {

	/** The dialog. */
	private JDialog dialog = null;

	/** The Main window. */
	private AlbumBuilderFrame mainWindow = null;

	/** The panel. */
	private JPanel panel = null;

	/** The albums dir. */
	private String albumsDir = null;

	/** The selected album. */
	public String selectedAlbum = null;

	/** Album names mapped to their files. */
	private Map albumFiles = null;

	/** The Constant noAlbumsMessage. */
	private final String noAlbumsMessage = "No albums available";

	/**
	 * Creates a new OpenAlbumPanel object.
	 * @param window the window
	 */
	public OpenAlbumPanel(AlbumBuilderFrame window) {

		// set up variables for albums and project paths
		mainWindow = window;
		// The albums folder sits directly under the project path and ends with a separator, e.g.
		// "/p" gives "/p/albums/".
		this.albumsDir = mainWindow.mainWindow.getProject().getProjectDir()
				+ File.separator + "albums" + File.separator;
		this.albumFiles = new HashMap();

		// create the window for the dialog
		if (this.mainWindow.isFullScreen()) {
			// The modal dialog is owned by the designer frame in full-screen mode and by the main
			// window otherwise.
			this.dialog = new JDialog(this.mainWindow.getDesignerFrame(),
					"", true);
		} else {
			this.dialog = new JDialog(mainWindow.mainWindow, "", true);
		}

		// make sure the close button works
		this.dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {

				// Hides, then frees the dialog's native resources.
				dialog.setVisible(false);
				dialog.dispose();
			}

		});

		// set up the dialog
		dialog.getContentPane().setLayout(new GridLayout(1, 1, 0, 0));
		this.dialog.setTitle("Open Album");
		this.dialog.setSize(new Dimension(410, 390));

		// build and add the main panel
		buildLayout();
		dialog.getContentPane().add(this.panel);

		// position the dialog over the main window
		Rectangle boundaries = mainWindow.mainWindow.getBounds();
		// Places the dialog's top-left corner 200 pixels left of and above the main window's
		// centre, e.g. a window at (100,50) sized 1000x800 gives (400,250).
		double x = boundaries.getWidth() / 2;
		x -= 200;
		x += boundaries.getX();
		double y = boundaries.getHeight() / 2;
		y -= 200;
		y += boundaries.getY();
		this.dialog.setLocation((int) x, (int) y);
		this.dialog.setResizable(false);
		// The dialog is modal, so this call returns only after it is disposed; all setup must come
		// before it.
		this.dialog.setVisible(true);
	}

	/**
	 * Adds components to the OpenAlbumPanel.
	 */
	private void buildLayout() {

		// main panel
		this.panel = new JPanel();
		// Column widths add up to 403 and row heights to 352, so both fit within this preferred
		// size.
		this.panel.setPreferredSize(new Dimension(400, 385));

		// set up the panel's rows and columns
		final double C = 10.0;
		final double S = -1.0;
		final double S2 = -2.0;
		double[][] size = {
				{ C, 150.0, 68.0, 80.0, 5.0, 80.0, C },
				{ C, 1, 22.0, 22.0, 175.0, 22.0, 9.0, 22.0, 9.0, 22.0, 6.0, 22.0, C } };
		TableLayout layout = new TableLayout(size);
		this.panel.setLayout(layout);
		this.panel.setBorder(new EtchedBorder());

		// build the title
		JLabel title = new JLabel(
				"<html><font size=+1><b>Open Album</b></font></html>");
		// The title spans columns 1 to 5 of row 2.
		this.panel.add(title, "1,2,5,2");

		// build the list of albums
		this.selectedAlbum = "";
		List albumList = loadAlbumList();
		JList albums = new JList(albumList.toArray());
		albums.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		albums.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				JList list = (JList) e.getSource();
				Object selected = list.getSelectedValue();
				selectedAlbum = selected == null ? "" : (String) selected;
			}
		});
        // Must come after the listener is added so the listener fires and selectedAlbum starts as
        // the first entry, which may be the placeholder message.
        albums.setSelectedIndex(0);
        albums.addMouseListener(new MouseAdapter() {
          public void mouseClicked(MouseEvent e){
              // A double click does the same as the Open button.
              if (e.getClickCount() == 2){
            	  openSelectedAlbum();
              }
          }
        });

		JScrollPane scrollAlbums = new JScrollPane(albums);
		scrollAlbums.setPreferredSize(new Dimension(380, 84));
		this.panel.add(scrollAlbums, "1,4,5,8");

		// build the cancel button
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		cancel.setToolTipText("Cancel opening an album");
		this.panel.add(cancel, "3,10,3,11");

		// build the open button
		JButton open = new JButton("Open");
		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openSelectedAlbum();
			}
		});
		open.setToolTipText("Open the selected album");
		this.panel.add(open, "5,10,5,11");
	}

	/**
	 * Opens the selected album.
	 */
	private void openSelectedAlbum() {

		// make sure an album is actually selected
		if (!selectedAlbum.equals("")
				&& !selectedAlbum.equals(this.noAlbumsMessage)) {

			// show busy cursor while the actual album is loading
			dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

			// open the album; run() executes it on the current thread
			Thread opener = new Thread(new Runnable() {
				public void run() {
					// Album files are stored without extension; e.g. "/p/albums/Trip" opens
					// "/p/albums/Trip.album".
					mainWindow.openAlbumFile(new File(((File) albumFiles
							.get(selectedAlbum)).toString() + ".album"));
				}
			});

			opener.run();
			// The load has already finished at this point, so the dialog closes only after the
			// album is open.
			dialog.dispose();
		}
	}

	/**
	 * Loads the album names of the project.
	 *
	 * @return list with album dir names
	 */
	private List loadAlbumList() {
		Object[] albumDataList = AlbumStorage.loadAlbumNames(mainWindow.mainWindow.getProject());
		// Element 0 holds the album names and element 1 maps each name to its File; both are
		// copied into new collections.
		ArrayList list = new ArrayList((ArrayList) albumDataList[0]);
		this.albumFiles = new HashMap((Hashtable) albumDataList[1]);
		if (list.size() == 0) {
			// With no albums, the list shows this message instead, and openSelectedAlbum ignores
			// it.
			list.add(0, this.noAlbumsMessage);
		}
		return list;
	}
	
	

}
