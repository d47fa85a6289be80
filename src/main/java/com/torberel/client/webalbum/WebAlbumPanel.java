/*
 * Swing panel that shows and edits the web album groups of one online event. During construction,
 * loadGroups does four things. It fetches group names through WebAlbumApi, or uses the model's
 * local groups when the server returns none. It fills each group from the server's image names. It
 * then sends the project ids and deletes the event's local WebAlbums folder. The combo box
 * selection decides which group the ImageTable shows, and both selection events and onGroupChanged
 * end in setImages, which also refreshes the count labels.
 */
package com.torberel.client.webalbum;

import com.torberel.client.HasGroup;
import com.torberel.client.ImageCompareView;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.group.NamedGroup;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * The gui for a web album group
 */
public class WebAlbumPanel extends JPanel implements HasGroup,WebAlbumGroup.WebAlbumGroupModified,GroupResequencePanel.ResequenceWebGroups
{

  /**
   * Created in buildUi, which runs after loadGroups, so it is null during initial loading and
   * setImages ignores calls until then.
   */
  private ImageTable imagePanel = null;
  private JComboBox groupCombo = null;
  private ImageProject model = null;
  private JLabel groupCountLabel = new JLabel("In Group : 0");
  private JLabel totalCountLabel = new JLabel("Images in web album : 0");
  /**
   * Holds the same WebAlbumGroup objects as the combo box, in display order; countImages sums over
   * this list.
   */
  private ArrayList groups = new ArrayList();
  /**
   * Set to true by group add and remove and by image removal done through this panel; nothing here
   * resets it.
   */
  public boolean dirty = false;
  private OnlineEventImagesPanel host = null;

  /**
   * Constructor
   */
  public WebAlbumPanel(ImageProject model,OnlineEventImagesPanel host)
  {
    this.model = model;
    this.host = host;
    this.groupCombo = new JComboBox();
    // Runs before the item listener is attached and before buildUi, so selection changes made
    // while loading never try to reach the table.
    loadGroups();
    groupCombo.addItemListener(
      new ItemListener() {
        public void itemStateChanged(ItemEvent ie) {
          // Only SELECTED events reload the table; the DESELECTED event for the previous item is
          // ignored so each switch reloads once.
          if (ie.getStateChange() == ItemEvent.SELECTED) {
            setImages(getCurrentImages());
          }
        }
      }
    );
    buildUi();
    // drop target
    setupDropTarget();
  }

  private void buildUi()
  {
    setLayout(new BorderLayout());

    Border gridButtonBorder = null;
    // On Mac OS gridButtonBorder stays null, the buttons keep their default border, and every
    // setBorder call below is skipped.
    if (!SystemPreferences.isMacOs)
    {
      try
      {
        gridButtonBorder = BorderFactory.createLineBorder(Color.black);
      }
      catch (Exception ex)
      {
        System.err.println(" THE BORDER FOR THE BUTTONS ON THE LIGHT TABLE COULD NOT BE CREATED ");
      }
    }

    // add combo box
    JToolBar groupToolbar = new JToolBar();
    groupToolbar.setFloatable(false);
    JLabel label = new JLabel("Web Group: ");
    groupToolbar.add(label);
    groupToolbar.add(groupCombo);
    // add group button
    JButton gridButton = new JButton(ResourceLoader.loadImageIcon("Plus.gif"));
    gridButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          promptNewGroup();
        }
      }
    );
    if (gridButtonBorder != null)
    {
      gridButton.setBorder(gridButtonBorder);
    }
    groupToolbar.add(gridButton);
    // remove group button
    gridButton = new JButton(ResourceLoader.loadImageIcon("Minus.gif"));
    gridButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          confirmRemoveGroup();
        }
      }
    );
    if (gridButtonBorder != null)
    {
      gridButton.setBorder(gridButtonBorder);
    }
    groupToolbar.add(gridButton);
    // update group order button
    gridButton = new JButton(ResourceLoader.loadImageIcon("UpDown.gif"));
    gridButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          resequenceGroups();
        }
      }
    );
    if (gridButtonBorder != null)
    {
      gridButton.setBorder(gridButtonBorder);
    }
    groupToolbar.add(gridButton);
    groupToolbar.add(Box.createHorizontalGlue());

    add(groupToolbar,BorderLayout.NORTH);

    // create a light table panel
    imagePanel = new ImageTable(this);
    JScrollPane scrollPane = new JScrollPane(imagePanel);
    imagePanel.registerScrollPane(scrollPane);

    add(scrollPane,BorderLayout.CENTER);

    // add label for total images in all groups and inside this group
    JButton selectAll = new JButton("  Select All  ");
    selectAll.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          getImagePanel().refreshRows();
        }
      }
    );
    if (gridButtonBorder != null)
    {
      selectAll.setBorder(gridButtonBorder);
    }

    JToolBar labelPanel = new JToolBar();
    labelPanel.setFloatable(false);
    labelPanel.add(totalCountLabel);
    labelPanel.add(Box.createHorizontalGlue());
    labelPanel.add(groupCountLabel);
    labelPanel.add(Box.createHorizontalGlue());
    labelPanel.add(selectAll);
    labelPanel.add(Box.createHorizontalGlue());

    add(labelPanel,BorderLayout.SOUTH);
    validate();
  }

  /**
   * Drops anywhere on this panel are routed to the table's drop handler.
   */
  protected void setupDropTarget() {
    // DropTarget(Component c, DropTargetListener dtl)
    DropTarget target = new DropTarget(this,imagePanel.getDropHandler());
    setDropTarget(target);
  }

  /**
   * Runs later on the event thread. The dialog repeats while the user enters blank or
   * whitespace-only text and stops on cancel (null) or a non-blank name. The name is used
   * untrimmed, and it may repeat an existing group's name.
   */
  private void promptNewGroup()
  {
    // start a dispatch task
    SwingUtilities.invokeLater(
      new Runnable() {
        public void run() {
          String groupName = "";
          do {
            groupName = JOptionPane.showInputDialog(groupCombo,"Please enter a name for the new group.","Group Name",JOptionPane.INFORMATION_MESSAGE);
            if (groupName == null) {
              break; // user cancelled
            } else if (!"".equals(groupName.trim())) {
              break; // user has a name value
            }
          } while (true);
          if (groupName != null) {
            addGroup(groupName);
            dirty = true;
          }
        }
      }
    );
  }

  public void reloadImages() {
    setImages(getCurrentImages());
  }

  /**
   * Confirms removal of the selected group, or warns and stops when none is selected.
   * showOptionDialog returns the chosen option's index, so only Remove (index 0) equals
   * YES_OPTION.
   */
  private void confirmRemoveGroup()
  {
    // start a dispatch task
    SwingUtilities.invokeLater(
      new Runnable() {
        public void run() {
          // check for current groups
          NamedGroup groupToRemove = getGroup();
          if (groupToRemove == null) {
            JOptionPane.showMessageDialog(groupCombo,"There are no groups to remove!","No Groups",JOptionPane.WARNING_MESSAGE);
            return;
          }

          // get confirmation from user
          StringBuffer sb = new StringBuffer();
          sb.append("<html>Are you sure you want to remove the group named :<p><p>");
          sb.append(getGroup().getName2());
          sb.append("<p><p>");
          Object [] options = {"Remove", "Cancel"};

          int confirm = JOptionPane.showOptionDialog(groupCombo,
              sb.toString(), //This is the message
              "Are You Sure?", //This is the title of the pane
              JOptionPane.YES_NO_OPTION,
              JOptionPane.WARNING_MESSAGE,
              null,     //do not use a custom Icon
              options,  //the titles of buttons
              options[0]); //default button title
          if (confirm == JOptionPane.YES_OPTION)
          {
            removeGroup( (WebAlbumGroup) getGroup());
            dirty = true;
          }

        }
      }
    );
  }

  /**
   * Shows the changed group's items, whichever group is selected in the combo box.
   */
  public void onGroupChanged(WebAlbumGroup group) {
    setImages(group.getItems());
  }

  public ImageTable getImagePanel() {
    return imagePanel;
  }

  /**
   * Ignored until buildUi has created the table; otherwise it hands the list to the table,
   * repaints it and updates both count labels.
   */
  public void setImages(ArrayList images)
  {
    if (imagePanel == null) return;
    imagePanel.setImages(images);
    imagePanel.revalidate();
    imagePanel.repaint();
    updateLabels();
    revalidate();
  }

  private void updateLabels() {
    totalCountLabel.setText("Images in web album : "+countImages());
    groupCountLabel.setText("In Group : "+countGroupImages());
  }

  /**
   * Returns the selected group's live item list, not a copy, or a new empty list when nothing is
   * selected.
   */
  public ArrayList getCurrentImages()
  {
    WebAlbumGroup currentGroup = (WebAlbumGroup) groupCombo.getSelectedItem();
    if (currentGroup != null)
    {
      return currentGroup.getItems();
    }
    else
    {
      return new ArrayList();
    }
  }

  /**
   * The new group becomes the selection, which refreshes the table through the combo listener once
   * it exists, and it reports later changes back to this panel.
   */
  public void addGroup(String groupName) {
    WebAlbumGroup theGroup = new WebAlbumGroup(model,groupName);
    groups.add(theGroup);
    groupCombo.addItem(theGroup);
    groupCombo.setSelectedItem(theGroup);
    theGroup.addListener(this);
  }

  public void removeGroup(WebAlbumGroup aGroup) {
    groups.remove(aGroup);
    groupCombo.removeItem(aGroup);
    // Removing the last combo item leaves no selection, so no SELECTED event refreshes the table;
    // it is cleared here instead.
    if (groups.size() == 0) {
      setImages(new ArrayList());
    }
  }

  /**
   *  Opens the resequence dialog when there are at least two groups.
   */
  private void resequenceGroups() {
    if (groups.size() < 2) {
      SwingUtils.showMessageLater((Component) this,
                             "<html>You must have two or more groups <p>" +
                             "before your can resequence them.",
                             "Add more groups", JOptionPane.WARNING_MESSAGE);
    } else {
      new GroupResequencePanel(this);
    }
  }

  /**
   * Replaces both the combo contents and the groups list with newGroups, keeping its order. The
   * list object is kept as is, not copied. Listeners are not re-registered, so groups not made by
   * addGroup will not refresh the table when they change.
   */
  public void saveGroups(ArrayList newGroups) {
    groupCombo.removeAllItems();
    Iterator itr = newGroups.iterator();
    while (itr.hasNext()) {
      groupCombo.addItem(itr.next());
    }
    groups = newGroups;
    repaint();
  }

  public ArrayList getGroups() {
    return getGroupList();
  }

  /**
   * Reaches the main window through the host's owner.
   */
  public JFrame getParentFrame() {
    return host.getOwner().getImageMain();
  }

  public JComboBox getGroupComboBox() {
    return groupCombo;
  }

  /**
   * Sums item counts over all groups; an image in two groups is counted twice.
   */
  public int countImages() {
    int total = 0;
    Iterator itr = groups.iterator();
    while (itr.hasNext()) {
      WebAlbumGroup group = (WebAlbumGroup) itr.next();
      total += group.getItems().size();
    }
    return total;
  }

  public int countGroupImages() {
    WebAlbumGroup group = (WebAlbumGroup) getGroup();
    if (group == null) return 0;
    return group.getItems().size();
  }

  public NamedGroup getGroup()
  {
    return (NamedGroup) groupCombo.getSelectedItem();
  }

  public void removeSelectedImages()
    {
      ( (WebAlbumGroup) getGroup()).removeItems(getImagePanel().getSelectedImages());
      getImagePanel().repaint();
      dirty = true;
    }

  public void compareSelected() {
    // A null selection means nothing is selected. Otherwise the comparison opens on the selection,
    // with the project's whole image set.
    if (imagePanel.getSelectedImages() == null) {
      SwingUtils.showMessageLater(ImageMain.instance,
                             "Please select images to compare.","Select images",JOptionPane.WARNING_MESSAGE);
    } else {
      ImageCompareView compare = new ImageCompareView(imagePanel.getSelectedImages(),model.getAllImagesGroup(),false);
    }
  }

  /**
   * The order matters: groups must exist before loadGroupImages asks the server for each group's
   * image names, and saveGroups runs only after both.
   */
  private void loadGroups() {
    loadGroupsFromServer();
    loadGroupImages();
    saveGroups();
  }

  private void loadGroupsFromServer() {

    try {
      ArrayList webGroups = WebAlbumApi.getAlbumClassifications(host.getEventId());
      // A null reply is turned into an IOException, so it is logged like a network failure and no
      // groups are added.
      if (webGroups == null) throw new IOException();
      if (webGroups.size() > 0) {
        Iterator itr = webGroups.iterator();
        while (itr.hasNext()) {
          String groupName = (String) itr.next();
          addGroup(groupName);
        }
      } else {
        // use the local groups instead
        Object [] groups = model.getGroupsArray();
        for (int i=0;i<groups.length;i++) {
          addGroup(groups[i].toString());
        }
      }
      // Selects the first group explicitly; the combo listener is not attached yet, so this does
      // not touch the table.
      if (groupCombo.getItemCount() > 0) {
        groupCombo.setSelectedIndex(0);
      }
    } catch (IOException ioe) {
      System.err.println("THERE WAS AN ERROR TRYING TO GET ALL OF THE GROUPS FROM THE SERVER "+ioe);
    }

  }

  private void loadGroupImages() {
    if (groups == null) return;
    String eventId = host.getEventId();
    try {
      Iterator itr = groups.iterator();
      while (itr.hasNext()) {
        WebAlbumGroup group = (WebAlbumGroup) itr.next();
        // One server call per group; an IOException for any group ends the loop, leaving the
        // remaining groups unfilled.
        ArrayList imageNames = WebAlbumApi.getAlbumGroupImages(eventId,group.getName2());
        if (imageNames != null) {
          Iterator imgItr = imageNames.iterator();
          while (imgItr.hasNext()) {
            String imageName = (String) imgItr.next();
            group.addItemByName(imageName);
          }
        }
      }
    } catch (IOException ioe) {
      System.err.println("THERE WAS AN ERROR TRYING TO GET ALL OF THE GROUPS FROM THE SERVER "+ioe);
    }
  }

  /**
   * Sends the project id, project name, event id and lab id to WebAlbumApi, then deletes
   * projectDir/WebAlbums/<eventId>. An IOException from either step is only logged.
   */
  private void saveGroups() {
    try {
      String eventId = host.getEventId();
      WebAlbumApi.setProjectId(model.getProjectId(),model.getProjectName(),eventId,model.getLab().getLabId());
      // delete this event folder
      String folderName = "WebAlbums" + File.separator + eventId;
      File webAlbumEventDir = new File(model.getProjectDir(),folderName);
      FileUtils.deleteDirectory(webAlbumEventDir);
    } catch (IOException ioe) {
      System.err.println("THERE WAS AN ERROR TRYING TO GET ALL OF THE GROUPS FROM THE SERVER "+ioe);
    }
  }

  public ArrayList getGroupList() {
    return groups;
  }

  public OnlineEventImagesPanel getHost() {
    return host;
  }

}
