/*
 * Lets the user pick an image group from a combo box and shows that group's images in a
 * WebAlbumTable, with a Select All button underneath. The combo lists the project's all-images
 * group first, then the groups from getGroupsWithUngrouped. Picking a group, or a change
 * notification from the shown group, runs getSelectedImages, which keeps this panel registered
 * only on the selected group, passes the group to the table and returns its images for setImages.
 * The table is made in buildLayout, so the constructor fills the combo, then adds the item
 * listener, then builds the layout, and only then loads the images.
 */
package com.torberel.client.webalbum;

import com.torberel.client.HasGroup;
import com.torberel.client.ImageCompareView;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.NamedGroup;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;

public class LightTablePanel extends JPanel implements HasGroup, ImageGroup.ImageGroupListener {
    private OnlineEventImagesPanel owner = null;
    private WebAlbumTable table = null;
    private JComboBox groupCombo = null;
    private ImageProject groupSource = null;

    public LightTablePanel(ImageProject groupSource, OnlineEventImagesPanel owner) {
        this.groupSource = groupSource;
        this.owner = owner;
        groupCombo = new JComboBox();
        // Filled before the item listener is added, so the first selection does not reach
        // setImages while the table is still null.
        refreshGroups();
        groupCombo.addItemListener(new ItemListener() {

            /* Handle item selection */
            public void itemStateChanged(ItemEvent ev) {
                // JComboBox also fires DESELECTED for the old item; only the new selection
                // reloads.
                if (ev.getStateChange() == ItemEvent.SELECTED) {
                    setImages(getSelectedImages());
                }
            }
        });
        buildLayout();
        setImages(getSelectedImages());
    }

    private void buildLayout() {
        setLayout(new BorderLayout());
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.add(new JLabel("Group: "));
        tb.add(groupCombo);
        tb.add(Box.createHorizontalGlue());
        add(tb, BorderLayout.NORTH);
        table = new WebAlbumTable(this);
        add(new JScrollPane(table), BorderLayout.CENTER);
        JButton selectAll = new JButton("  Select All  ");
        selectAll.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                table.selectAllImages();
            }
        });
        Border border = null;
        // On Mac OS the button keeps its look-and-feel border; elsewhere it gets a black line
        // border.
        if (!SystemPreferences.isMacOs) {
            try {
                border = BorderFactory.createLineBorder(Color.black);
            } catch (Exception e) {

                System.err.println(" THE BORDER FOR THE BUTTONS ON THE LIGHT TABLE COULD NOT BE CREATED ");
            }
        }
        if (border != null) {
            selectAll.setBorder(border);
        }

        tb = new JToolBar();
        tb.setFloatable(false);
        tb.add(Box.createHorizontalGlue());
        tb.add(selectAll);
        tb.add(Box.createHorizontalGlue());
        add(tb, BorderLayout.SOUTH);
        validate();
    }

    public void setImages(ArrayList images) {
        table.setImages(images);
        table.revalidate();
        table.repaint();
        revalidate();
    }

    /**
     * Besides returning the images, this moves the group listener and sets the table's group. It
     * needs a selected item; refreshGroups always adds the all-images group and selects index 0
     * when nothing was chosen.
     */
    public ArrayList getSelectedImages() {
        int size = groupCombo.getItemCount();
        ImageGroup gr = null;
        for (int i = 0; i < size; i++) {
            // Detaches from every unselected group, so only changes to the shown group cause a
            // reload.
            if (groupCombo.getSelectedIndex() != i) {
                gr = (ImageGroup)groupCombo.getItemAt(i);
                gr.removeListener(this);
            }
        }
        gr = (ImageGroup)groupCombo.getSelectedItem();
        // The check keeps the panel from being registered twice on the same group.
        if (!gr.hasListener(this))
            gr.addListener(this);
        ArrayList images = gr.getImages();
        table.setGroup(gr);
        return images;
    }



    /**
     * Reports no group here; the shown group is passed to the table in getSelectedImages instead.
     */
    public NamedGroup getGroup() {
        return null;
    }

    public OnlineEventImagesPanel getOwner() {
        return owner;
    }

    public void onGroupChanged(ImageGroup gr) {
        setImages(getSelectedImages());
    }

    private void refreshGroups() {
        Object[] list = groupSource.getGroupsWithUngrouped();
        // The earlier selection is restored after the list is rebuilt, and index 0 is used when
        // there was none.
        Object sel = groupCombo.getSelectedItem();
        groupCombo.removeAllItems();
        groupCombo.addItem(groupSource.getAllImagesGroup());
        for (int i = 0; i < list.length; i++) {
            groupCombo.addItem((ImageGroup) list[i]);
        }
        if (sel == null) {
            groupCombo.setSelectedIndex(0);
        } else {
            groupCombo.setSelectedItem(sel);
        }
    }

    public WebAlbumTable getTable() {
        return table;
    }

    public void compareSelected() {
        // Warns when the table returns null; otherwise opens a comparison of the selected images
        // together with the selected group.
        if (table.getSelectedImages() == null) {
            SwingUtils.showMessageLater((Component) ImageMain.instance, (Object) "Please select images to compare.", "Select images", JOptionPane.WARNING_MESSAGE);
        } else {
            new ImageCompareView(table.getSelectedImages(), groupCombo.getSelectedItem(), false);
        }
    }

}
