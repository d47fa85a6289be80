/*
 * Shows one check box per group of the current project in a scrolling column and keeps each box
 * ticked when the selected image belongs to that group. rebuildCheckBoxes recreates the boxes and
 * two name-keyed maps each time a project is set, and setSelectedImage then ticks and enables them
 * through refreshCheckBoxStates. User ticks reach itemStateChanged, which adds the image to, or
 * removes it from, the group whose name matches the box's text. The updatingCheckBoxes flag keeps
 * refreshes from being taken as user edits.
 */
package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import info.clearthought.layout.TableLayout;

/**
 * Creates an army of group check boxes under one header so that the user can select multiple groups for one image
 */

public class GroupCheckBoxPanel extends JPanel implements ItemListener
{
  private ImageProject imageGroup_ = null;
  private ImageData selectedImage = null;
  /**
   * Both maps are keyed by each group's getName2 value, which is also the box text, so
   * itemStateChanged finds a box's group by its label; if two groups share a name, the later one
   * replaces the earlier in each map.
   */
  public Map/*ImageGroup*/ groupsByName = null;
  /**
   * False while refreshCheckBoxStates sets box states and true once it finishes; itemStateChanged
   * acts only while it is true, and because it starts false, ticks made before the first refresh
   * change nothing.
   */
  public boolean updatingCheckBoxes = false;
  public Map/*JCheckBox*/ checkBoxesByName = null;
  public JCheckBox groupCheckBox = null ;
  private JPanel checkBoxPanel = null;
  private ImageEditPanel owner = null;
  private TableLayout  checkBoxLayout = null;

  public GroupCheckBoxPanel(ImageEditPanel owner_)
  {
    super(new GridBagLayout());

    owner = owner_;
    GridBagConstraints c = new GridBagConstraints();

    c.gridx = 0;

    c.gridy = 0;
    c.weightx = 0; c.weighty = 0;
    c.fill = GridBagConstraints.BOTH;
    c.gridy++;
    c.weightx = 1.0;
    c.weighty = 1.0;


    // Row 0 is a 10-pixel top margin that always stays; rebuildCheckBoxes adds one 22-pixel row
    // per group below it in the middle, filling column.
    double[][] dataRows = { {10, TableLayout.FILL, 10},
                            { 10} };
    checkBoxLayout = new TableLayout(dataRows);

    checkBoxPanel = new JPanel(checkBoxLayout);
    add(new JScrollPane(checkBoxPanel), c);
  }


  public void setImageGroup(ImageProject imgGroup)
  {
    imageGroup_ = imgGroup;
	rebuildCheckBoxes();
  }

  public void rebuildCheckBoxes()
  {
  	groupsByName = new HashMap();
    checkBoxesByName = new HashMap();

    checkBoxPanel.removeAll();
    // Deletes every row except the top margin, so the row numbers reused below start again at 1.
    while (checkBoxLayout.getNumRow() > 1)
      checkBoxLayout.deleteRow(1);

    int counter = 0;
  	if (imageGroup_ == null)
  		return;

    Object groupsArray[] = imageGroup_.getGroupsArray();
    for(int i = 0; i < groupsArray.length; i++)
    {
      groupsByName.put(((ImageGroup)groupsArray[i]).getName2(), groupsArray[i]);
		groupCheckBox = new JCheckBox(((ImageGroup)groupsArray[i]).getName2());
		groupCheckBox.setBackground(Color.white);
      groupCheckBox.addItemListener(this);
      checkBoxesByName.put(((ImageGroup)groupsArray[i]).getName2(),groupCheckBox);
	  SwingReflectionHelper.setFocusable(groupCheckBox,false);
	  counter++;
	  // Example: the third group gets counter 3, a 22-pixel row inserted at index 3 and the
	  // constraint "1,3".
	  checkBoxLayout.insertRow(counter, 22);
	  checkBoxPanel.add(groupCheckBox,"1,"+counter);
    }

    checkBoxPanel.validate();
    repaint();
  }

  /** unless we do checkbox value change notification smarter, we're going
        to get weird "side effect" actions into this function, so
        we really do need to check the item */
  public void itemStateChanged(ItemEvent event)
  {
    if ((selectedImage==null) || (!updatingCheckBoxes))
      return;

    if (event.getStateChange()==ItemEvent.SELECTED)
    {
      ImageGroup whichGrp = (ImageGroup)groupsByName.get(((JCheckBox)event.getItem()).getText());
      whichGrp.addImage(selectedImage);
    }
    else
    {
      ImageGroup whichGrp = (ImageGroup)groupsByName.get(((JCheckBox)event.getItem()).getText());
      //To Display Next Image incase of light table & Next Image incase of Remove Image.
      boolean keepCurrentImage = false;
      ImageData nextImage = null;
      // The view moves to a neighbouring image only when the image-list preference is off and the
      // unticked group is the one selected on the light table; the neighbour is chosen before
      // removeImage runs.
      if((SystemPreferences.getEditOrderImageList() == false) && (whichGrp.equals(ImageMain.instance.getLightTablePanel().getSelectedGroup())))
      {
          keepCurrentImage = true;
          ArrayList imgList = owner.getImages();
          if(imgList != null)
          {
              int imgIndex = imgList.indexOf(selectedImage);

              // Example: in the list A, B, C, unticking C at index 2 picks B, since 3 is not below
              // 3; with a single image neither test passes, so setImage is not called.
              if((imgIndex+1) < imgList.size())
                  nextImage = (ImageData)imgList.get(imgIndex+1);
              else if((imgIndex-1) >= 0)
                  nextImage = (ImageData)imgList.get(imgIndex-1);
          }
      }
      whichGrp.removeImage(selectedImage);
      if(keepCurrentImage)
      {
          if(nextImage != null)
            owner.setImage(nextImage);
      }
    }
  }


  public void setSelectedImage(ImageData image)
  {
    selectedImage = image;
    refreshCheckBoxStates();
  }


  public void refreshCheckBoxStates()
  {
    if (imageGroup_==null)
      return;
    if (selectedImage==null)
      return;

    Object groupsArray[] = imageGroup_.getGroupsArray();
    // Lowered so that the ItemEvents fired by setSelected below are ignored by itemStateChanged.
    updatingCheckBoxes = false;
    for(int i = 0; i < groupsArray.length; i++)
    {
      String groupName = ((ImageGroup)groupsArray[i]).getName2();
      // Relies on rebuildCheckBoxes having run for the same group list, so that each name has a
      // box.
      JCheckBox checkBoxSelected= (JCheckBox)checkBoxesByName.get(groupName);

      if(((ImageGroup)groupsArray[i]).containsImage(selectedImage)) {
        checkBoxSelected.setSelected(true);
	  }
      else
      {
        checkBoxSelected.setSelected(false);
      }
      // Boxes are disabled for an image in the trash.
      checkBoxSelected.setEnabled((!(selectedImage.isTrash())));
    }
    updatingCheckBoxes = true;
  }
}
