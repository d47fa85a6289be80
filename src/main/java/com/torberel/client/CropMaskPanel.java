package com.torberel.client;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

/**
 * The crop mask controls of the editor, as the listeners CropMaskPanel$4, $8 and $10 (square,
 * vertical and horizontal mask) use them. The mask, image, display and order panels are the
 * editor's; session is the project whose current order holds the prints of the mask. Nothing in
 * the program builds this panel: the Edit/Order tab is ImageEditPanel, which has the same controls.
 */
public class CropMaskPanel extends ImageEditPanel {

  protected ImageProject session = null;

  public CropMaskPanel(ImageMain mainWindow) {
    super(mainWindow);
  }

  public void setImageGroup(ImageProject group) {
    session = group;
    super.setImageGroup(group);
  }

  /**
   * A custom crop mask (parent id 2) becomes a regular one only if the user agrees.
   */
  static boolean confirmCustomCropRemoval(CropMaskPanel panel) {
    String[] options = {"Cancel", "Continue"};
    String msg = "<html>This is a custom Crop Mask. Changing its type will make it a regular" +
        " Crop Mask.<p>Do you wish to continue?</p></html>";
    return JOptionPane.showOptionDialog(ImageMain.instance, msg, "Change Custom Crop Mask?",
        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) == 1;
  }

  static JList getCropSetList(CropMaskPanel panel) {
    return panel.cropSetList;
  }

  static JToggleButton getSquareMaskOption(CropMaskPanel panel) {
    return panel.squareCropButton;
  }

  static JToggleButton getVerticalMaskOption(CropMaskPanel panel) {
    return panel.verticalCropButton;
  }

  static JToggleButton getHorizontalMaskOption(CropMaskPanel panel) {
    return panel.horizontalCropButton;
  }

  static void setActiveMaskOption(CropMaskPanel panel, JToggleButton option) {
    panel.currentCropButton = option;
    option.setSelected(true);
  }

  /**
   * Puts the option buttons back in step with the mask's type.
   */
  public void updateTypeSelection() {
    updateCropTypeButtons();
  }

  /**
   * Rebuilds the crop set list and selects the entry at index.
   */
  public void refreshCropSets(int index) {
    populateCropSetList(index);
  }

  public void updateOrderSummary() {
    getQtyPanel().refresh();
  }

  public void updateControls() {
    updateSizeButtons();
  }
}
