/*
 * Shows a modal dialog that lists the labs returned by WebUtils.getLabs and installs the one the
 * user picks. The constructor builds the panel, parses each returned line into a
 * LabLiteDescription, fills the sorted list, and then blocks in setVisible until the dialog is
 * disposed. The add button downloads the lab's zip into the lab catalog directory, unpacks it, and
 * renames the unpacked lab.xml to the lab's id with a .lab extension. For a newly installed lab,
 * it also appends the version found in the lab's remote update log to a matching .log file. On
 * success the LabChooser is told that the labs changed and which lab was picked, and the dialog
 * closes.
 */
package com.torberel.client;

import com.torberel.utils.FileUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.MonthNames;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.WebUtils;
import com.torberel.utils.XmlUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import info.clearthought.layout.TableLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance listens for the button actions, the window events and the state combo changes, so
 * all user input is routed through the methods of this class.
 */
public class FindLabsDialog implements ActionListener, WindowListener, ItemListener {

    private ImageMain owner = null;
    private JDialog dialog = null;
    private JComboBox stateCombo = null;
    private JList labList = new JList();
    /**
     * Receives the two callbacks from actionPerformed after a lab has been installed, in the order
     * onLabsChanged and then onLabSelected.
     */
    private LabChooser chooser = null;

    public interface LabChooser {
        void onLabSelected(String labId);
        void onLabsChanged();
    }

    public FindLabsDialog(ImageMain owner, LabChooser chooser) {
        this.owner = owner;
        this.chooser = chooser;

        // The dialog is modal, so the setVisible call at the end of this constructor does not
        // return until closeDialog or actionPerformed disposes the dialog.
        dialog = new JDialog(this.owner, "Find More Labs", true);
        dialog.addWindowListener(this);
        dialog.setResizable(false);

        dialog.setSize(new Dimension(380, 345));
        dialog.getContentPane().add(buildPanel());
        // Labs must be loaded and the list filled before setVisible, because nothing after
        // setVisible runs while the modal dialog is open.
        loadLabs();
        refreshLabList();
        dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog,  owner));
        dialog.setVisible(true);
    }

    /** builds the gui */
    private JPanel buildPanel() {
        final double F = TableLayout.FILL;
        final double P = TableLayout.PREFERRED;
        final double hGap = 10;
        final double fillerSize = 40;

        double[][] sizes = {
                {hGap, P, P, fillerSize, F, fillerSize, hGap},
                {hGap, 40, hGap, 0, hGap, F, hGap, 28, hGap}
        };

        // Each constraint string gives column and row, and optionally the end column and end row.
        // For example, "1,1,5,1" spans the title across columns 1 to 5 of row 1.
        JPanel panel = new JPanel(new TableLayout(sizes));

        // label
        JLabel label = new JLabel("<html><font size=+1><b>Find More Labs");
        panel.add(label, "1,1,5,1");

        // select the state
        labList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stateCombo = new JComboBox(MonthNames.getStateNames());
        stateCombo.addItemListener(this);
        label = new JLabel("Select A State :");
        panel.add(label, "1,3");
        panel.add(stateCombo, "2,3,2,3");

        // add the scroll pane to the panel
        panel.add(new JScrollPane(labList), "1,5,5,5");


        double buttonWidth = 140;
        // TableLayout treats sizes between 0 and 1 as fractions of the leftover width. The two 0.5
        // columns therefore split the free space evenly and centre the 80 wide and 140 wide
        // buttons.
        sizes = new double[][] {
                {0.5, 80, hGap, buttonWidth, 0.5},
                {F}
        };
        JPanel buttonsPanel = new JPanel(new TableLayout(sizes));
        final JButton cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        cancel.setActionCommand("cancel");
        buttonsPanel.add(cancel, "1,0");

        final JButton add = new JButton("Add Selected Lab");
        add.addActionListener(this);
        add.setActionCommand("addlab");
        buttonsPanel.add(add, "3,0");
        panel.add(buttonsPanel, "1,7,5,7");
        return panel;
    }


    /**
     * Holds only the descriptions that parsed into exactly three fields. It stays empty when the
     * fetch fails, which makes refreshLabList show the placeholder text.
     */
    private ArrayList foundLabs = new ArrayList();

    /**
     * A null result from fetchLabList means the user has already been warned, so nothing is added.
     */
    private void loadLabs() {
        ArrayList labNames = fetchLabList();
        if (labNames == null) { return; }

        for (Iterator iterator = labNames.iterator(); iterator.hasNext();) {
            String labName = (String)iterator.next();
            LabLiteDescription lite = new LabLiteDescription(labName);
            if (lite.isValid()) { foundLabs.add(lite); }
        }
    }

    /**
     * Copies the found labs into a fresh list on each call, so itemStateChanged can rebuild the
     * list at any time.
     */
    private void refreshLabList() {
        labList.removeAll();
        ArrayList temp = new ArrayList();

        for (Iterator iterator = foundLabs.iterator(); iterator.hasNext();) {
            LabLiteDescription lite = (LabLiteDescription)iterator.next();
            temp.add(lite);
        }
        // An empty list gets a single String placeholder. downloadSelectedLab recognises that
        // placeholder by its type and ignores it when it is selected.
        if (temp.size() == 0) {
            temp.add("No labs available.");
        }
        // The labs are sorted by LabLiteDescription.compareTo, which compares names without regard
        // to case.
        Collections.sort(temp);
        labList.setListData(temp.toArray());
    }

    /**
     * Returns the raw lab lines or null. A connection failure, a null result and an empty result
     * each show a message to the user through showMessageLater.
     */
    private ArrayList fetchLabList() {
        ArrayList labNames = null;
        final String mesg1 = "<html>There was an error connecting to the Photoria server " +
                "<p>to find additional labs. Please close this screen and try " +
                "<p>again. If this problem persists please report it to Photoria.";
        try {
            labNames = WebUtils.getLabs();
        } catch (IOException ioe) {
            SwingUtils.showMessageLater(owner, mesg1 + "<p><p>" + ioe.toString(), "Error Connecting to Server", JOptionPane.ERROR_MESSAGE);
        }
        if (labNames == null) {
            SwingUtils.showMessageLater(owner, mesg1, "Error Connecting to Server", JOptionPane.ERROR_MESSAGE);
        } else if (labNames.size() == 0) {
            SwingUtils.showMessageLater(owner, "No labs were found!", "No Labs found", JOptionPane.WARNING_MESSAGE);
        }
        return labNames;
    }

    private void closeDialog() {
        dialog.dispose();
    }

    /**
     * Returns true only when the lab.xml unpacked from the downloaded zip was renamed to the lab's
     * .lab file. Every failure path resets the busy cursor and returns false, so actionPerformed
     * leaves the dialog open.
     */
    private boolean downloadSelectedLab() {
        final String mesg1 = "<html>Please select a lab by clicking on the <p>name of the lab you wish to add.";
        boolean success = false;
        Object o = labList.getSelectedValue();
        if (o instanceof String) {
            return success;
        } else {
            LabLiteDescription lite = (LabLiteDescription)o;
            // The cast above passes when nothing is selected, so a null selection reaches this
            // check and prompts the user to pick a lab.
            if (o == null) {
                SwingUtils.showMessageLater(dialog, mesg1, "Select Lab First", JOptionPane.WARNING_MESSAGE);
            } else {
                setBusyCursor(true);
	            File zipFile = new File(SystemPreferences.getLabCatalogDir(), lite.getId() + ".zip");
	            // Both names built from the server supplied id must resolve to files directly
	            // inside the catalog directory. An id such as "42" passes. An id containing a path
	            // separator or ".." gives a different parent, and the method returns quietly with
	            // no message.
	            if (!isInCatalogDir(zipFile)
	                    || !isInCatalogDir(new File(SystemPreferences.getLabCatalogDir(), lite.getId() + ".lab"))) {
	                setBusyCursor(false);
	                return success;
	            }
	            // The lab id is appended to the config file URL as its lid value.
	            String url = WebUtils.getConfigFileUrl() + "lid=" + lite.getId();
	            int expectedSize = 0;
	            try {
	                WebUtils.downloadFile(new URL(url), zipFile);
	            } catch (Exception e) {
	                setBusyCursor(false);
	                e.printStackTrace();
	                SwingUtils.showMessageLater(owner, "<html>ERROR: There was a problem downloading this lab's configuration " +
	                        "<p>file from the Photoria server. Please wait a few seconds and " +
	                        "<p>try again. If this problem persists, please notify Photoria " +
	                        "<p>of the following error: " +
	                        "<p><p>" + e.toString(),
	                        "Error Downloading Lab File", JOptionPane.ERROR_MESSAGE);
	                return success;
	            }

	            // If unzipping fails, the downloaded zip is deleted so that a later attempt starts
	            // from a fresh download.
	            try {
	                final FileUtils fu = new FileUtils();
                    fu.unzip(zipFile, SystemPreferences.getLabCatalogDir(), null);
	            } catch (Exception e) {
	                setBusyCursor(false);
	                FileUtils.delete(zipFile);
	                return success;
	            }
	            FileUtils.cleanUp(zipFile);

	            // delete lab.xml.log and lab_splash_screen.gif
	            File f = new File(SystemPreferences.getLabCatalogDir(), "lab.xml.log");
	            if (f.exists())
	                f.delete();
	            f = new File(SystemPreferences.getLabCatalogDir(), "lab_splash_screen.gif");
	            if (f.exists())
	                f.delete();

                // rename the lab file
	            File labFile = new File(SystemPreferences.getLabCatalogDir(), lite.getId() + ".lab");
	            // The code expects the archive to unpack a file named lab.xml into the catalog
	            // directory, which is then given the lab's id as its name.
	            File labFile2 = new File(SystemPreferences.getLabCatalogDir(), "lab.xml");
	            // Records whether a .lab file for this id existed before the rename. This decides
	            // both the update step and which error message is shown.
	            boolean installed = labFile.exists();
	            success = labFile2.renameTo(labFile);

	            // Do an update of the lab file if there's one waiting
                if (success && !installed) {
                    applyLabUpdate(lite.getId(), labFile);
                }

	            if (!success) {
                    setBusyCursor(false);
	                // display message that the lab could not be downloaded here
	                if (labFile.exists()) {
	                    SwingUtils.showMessageLater(owner, "<html>You already have this lab downloaded!", "Lab Already Downloaded", JOptionPane.WARNING_MESSAGE);
	                } else {
	                    SwingUtils.showMessageLater(owner, "<html>ERROR: There was a problem downloading this lab's configuration " +
	                            "<p>file from the Photoria server. Please wait a few seconds and " +
	                            "<p>try again. If this problem persists, please notify Photoria " +
	                            "<p>of the following error: " +
	                            "<p><p>Could not rename the lab.xml file!",
	                            "Error Downloading Lab File", JOptionPane.ERROR_MESSAGE);
	                }
	                // The unpacked lab.xml is removed after a failed rename, so it cannot be
	                // picked up by a later install.
	                labFile2.delete();
	            } else
                    setBusyCursor(false);
            }
        }

        return success;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. The catalog directory is
     * taken as the canonical parent of a lab.xml inside it. Any IOException counts as outside the
     * directory.
     */
    private static boolean isInCatalogDir(File f) {
        try {
            File base = new File(SystemPreferences.getLabCatalogDir(), "lab.xml").getCanonicalFile().getParentFile();
            File parent = f.getCanonicalFile().getParentFile();
            return base != null && base.equals(parent);
        } catch (IOException e) {
            return false;
        }
    }

    private void setBusyCursor(boolean on) {
        dialog.setCursor(new Cursor(on ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    /**
     * Parses one line of the lab list. StringTokenizer treats each of '|' and '*' as a separate
     * delimiter and drops empty tokens. "12|*|My Lab|*|x" therefore gives id 12, name "My Lab" and
     * tag "x", while a name containing '*' or '|' yields more than three tokens and is marked
     * invalid.
     */
    private class LabLiteDescription implements Comparable {

        private String labName = "";
        private String labId = "";
        private String tag = "";
        private boolean valid = false;

        public LabLiteDescription(String labDesc) {
            StringTokenizer token = new StringTokenizer(labDesc, "|*|");
            if (token.countTokens() == 3) {
                labId = token.nextToken();
                labName = token.nextToken();
                tag = token.nextToken();
                valid = true;
            }
        }

        public boolean isValid() {
            return valid;
        }


        /**
         * The JList shows each entry by its lab name.
         */
        public String toString() {
            return labName;
        }

        public String getTag() {
            return tag;
        }

        public String getId() {
            return labId;
        }

        /**
         * Compares lab names case-insensitively. Any object that is not a LabLiteDescription, such
         * as the placeholder String, compares as -1.
         */
        public int compareTo(Object o) {
            int rvalue = -1;
            if (o instanceof LabLiteDescription) {
                rvalue = labName.compareToIgnoreCase(((LabLiteDescription)o).labName);
            }
            return rvalue;
        }

        /**
         * Two descriptions are equal when their names match without regard to case, even if their
         * ids differ.
         */
        public boolean equals(Object o) {
            if (compareTo(o) == 0) {
                return true;
            }
            return false;
        }

    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd == null) {
            return;
        } else if (cmd.equals("findlabs")) {
        } else if (cmd.equals("cancel")) {
            closeDialog();
        } else if (cmd.equals("addlab")) {
            // The selection is read again after a successful install, and the id of the selected
            // lab is passed to the chooser.
            if (downloadSelectedLab()) {

            	// cause the labs list to be refreshed
            	Lab.clearLabCache();
            	chooser.onLabsChanged();
                Object sel = labList.getSelectedValue();
                if (sel instanceof LabLiteDescription) {
                	chooser.onLabSelected(((LabLiteDescription) sel).getId());
                }
        		dialog.dispose();
            }
        }
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        closeDialog();
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Any change of the state combo rebuilds the list from foundLabs.
     */
    public void itemStateChanged(ItemEvent e) {
        refreshLabList();
    }

    /**
     * The directory of the lab file is used as the temporary download location for the update log.
     */
    private void applyLabUpdate(String labId, File labFile) {
        final String updateVersion = fetchUpdateVersion(labId, labFile.getParentFile());
        if (updateVersion != null) { appendToLog(labFile, updateVersion); }
    }

    /**
     * Returns the text of the version child of the first update-file element in the downloaded
     * log. It returns null when the id is null, the log could not be fetched or parsed, or no such
     * element exists.
     */
    private String fetchUpdateVersion(String labId, File f) {
        String retval = null;
        if (labId != null) {
            final Document doc = fetchUpdateLog(labId, f);
            if (doc != null) {
                final NodeList files = doc.getElementsByTagName("update-file");
                if (files != null) {
                    for (int i = 0; i < files.getLength(); i++) {
                        final Node node = files.item(i);
                        if (node instanceof Element) {
                            retval = XmlUtils.getChildText((Element) node, "version");
                            break;
                        }
                    }
                }
            }
        }
        return retval;
    }

    private Document fetchUpdateLog(String labId, File f) {
        // location of the lab's update log
        final String url = "http://updates.photoria.example/updates/labs/"
            + labId
            + "/"
            + "update_log.php";
        return downloadUpdateLog(url, f);
    }

    /**
     * Downloads into a temporary file named remote_update_log in the given directory and parses it
     * as XML. The temporary file is deleted whether the download succeeds or not. A bad URL, a
     * failed download or a parse error each yield null.
     */
    private Document downloadUpdateLog(String url, File f) {
        URL labUpdateURL = null;
        Document doc = null;

        try {
            labUpdateURL = new URL(url);
        } catch (java.net.MalformedURLException mue) {
            System.err.println(" BAD URL in web update " + mue);
            return null;
        }

        boolean success = false;

        // create a temporary file to hold the contents of the update file
        File labUpdateFile = new File(f, "remote_update_log");
        try {
            success = WebUtils.downloadFile(labUpdateURL, labUpdateFile);
        } catch (Exception e) {
            System.err.println(" could not open connection to update server " + e);
        }

        if (!success) {
            FileUtils.delete(labUpdateFile);
            return null;
        }

        try {
            doc = XmlUtils.parseFile(labUpdateFile);
        } catch (Exception e) {
            System.err.println(" COULD NOT OPEN THE LAB XML DOC " + e);
        }

        // delete the temporary file
        FileUtils.delete(labUpdateFile);

        return doc;
    }

    /**
     * The log file sits beside the given file with ".log" added, so a file named 42.lab writes to
     * 42.lab.log.
     */
    private static void appendToLog(File f, String info) {
        File log = new File(f.getAbsolutePath() + ".log");
        try {
            // read the existing log before the writer truncates it
            StringBuffer previous = new StringBuffer();
            if (log.exists()) {
                InputStreamReader fis = new FileReader(log);
                BufferedReader bfr = new BufferedReader(fis);
                String line = bfr.readLine();
                while (line != null) {
                    // Each line that is kept gets a newline added back, since readLine strips
                    // them, and the new text is written after those lines without a trailing
                    // newline.
                    previous.append(line + "\n");
                    line = bfr.readLine();
                }
                bfr.close();
                fis.close();
            }
            try (OutputStreamWriter fw = new FileWriter(log)) {
                fw.write(previous.toString());
                fw.write(info);
            }
        } catch (Exception ioe) {
            System.err.println(" THERE WAS AN ERROR SAVING THE NEW LOG FILE "
                    + ioe);
        }
    }

}
