/*
 * Handles the toolbox's Process button for relinking. It checks that the typed location exists,
 * then for each image in the group chosen in the relink combo looks in that directory for a file
 * with the image's original file name. A found file is set as the image's original file and its
 * XML is saved. It then reports how many were relinked and lists the failures in a dialog posted
 * to the event thread. The panel's private project and toolbox are reached through GroupPanel's
 * static accessors.
 */
package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

final class RelinkProcessListener implements ActionListener {
    private final JTextField pathField;
    final GroupPanel.ToolBox toolBox;

    RelinkProcessListener(GroupPanel.ToolBox toolBox, JTextField field) {
        super();
        this.toolBox = toolBox;
        this.pathField = field;
    }


    public void actionPerformed(ActionEvent e) {
        ArrayList notconverted = new ArrayList();

        File f = null;
        if (pathField.getText() != null) {
            f = new File(pathField.getText());
            if (!f.exists()) {
                f = null;
            }
        }
        // An empty or missing location shows a message over the toolbox and changes nothing.
        if (pathField == null || f == null || (!f.exists())) {
            SwingUtils.showMessageLater((Component) GroupPanel.toolBoxOf(toolBox.getGroupPanel()), "The location path is not valid.", "Invalid Path", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        //otherwise, apply now
        ImageGroup g = GroupPanel.imageGroupListOf(toolBox.getGroupPanel()).findGroupByName((String) this.toolBox.relinkGroupCombo.getSelectedItem());
        ArrayList images = g.getImages();
        for (int i = 0; i < images.size(); i++) {
            // The lookup joins the chosen directory and the image's original file name. Example:
            // directory D and name "a.jpg" check D/a.jpg; a missing file puts the image on the
            // failure list.
            File f2 = new File(f, ((ImageData) images.get(i)).getOriginalFileName());
            if (f2.exists()) {
                ((ImageData) images.get(i)).setOriginalFile(f2);
                ((ImageData) images.get(i)).saveXml();
            } else {
                notconverted.add((ImageData) images.get(i));
            }
        }

        // The count is total minus failures. Example: 10 images with 3 missing gives "7 files
        // successfully relinked."
        String msg = new StringBuffer("<html>").append(images.size() - notconverted.size()).append(" files successfully relinked.").toString();
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        if (notconverted.size() > 0) {
            msg = msg + "<p>" + "Unable to relink the following images:<p>";
            String notcon = "";
            int len = 0;
            // Failed images are joined by their toString with ", " between entries and none after
            // the last; line breaks come from the text area's word wrap.
            for (int i = 0; i < notconverted.size(); i++) {
                len += notconverted.get(i).toString().length();
                if (len < 40) {
                    notcon = new StringBuffer(notcon).append(notconverted.get(i)).append(i != notconverted.size() - 1 ? ", " : "").toString();
                } else {
                    len = notconverted.get(i).toString().length();
                    notcon = new StringBuffer(notcon).append(notconverted.get(i)).append(i != notconverted.size() - 1 ? ", " : "").toString();
                }
            }
            // The failure list is read-only and word-wrapped at 35 columns inside a 150 by 100
            // scroll pane under the message.
            JTextArea mytext = new JTextArea(notcon);
            mytext.setEditable(false);
            mytext.setLineWrap(true);
            mytext.setWrapStyleWord(true);
            mytext.setColumns(35);
            JScrollPane area = new JScrollPane(mytext);
            area.setPreferredSize(new Dimension(150, 100));
            panel.add(area, "Center");
        }
        panel.add(new JLabel(msg), "North");

        final JPanel p2 = panel;
        Runnable run = new Runnable() {
            private final JPanel panelCopy;

            {
                this.panelCopy = p2;
            }


            public void run() {
                JOptionPane.showMessageDialog(GroupPanel.toolBoxOf(toolBox.getGroupPanel()), panelCopy,
                        "Relink Complete", (JOptionPane.INFORMATION_MESSAGE));
            }
        };
        // The summary dialog is posted with invokeLater, so it shows on the event thread after
        // this handler returns.
        SwingUtilities.invokeLater(run);


        return;
    }
}
