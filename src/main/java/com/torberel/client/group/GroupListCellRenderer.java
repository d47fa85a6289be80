/*
 * Renders list entries so that image groups show the text from getName2. Any other value passes to
 * the default renderer unchanged, which keeps the usual selection and focus styling.
 */
package com.torberel.client.group;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class GroupListCellRenderer extends DefaultListCellRenderer {
  public Component getListCellRendererComponent (JList list, 
                                                 Object value, 
                                                 int index, 
                                                 boolean isSelected, 
                                                 boolean cellHasFocus) {
    if (value instanceof ImageGroup) {
      value = ((ImageGroup) value).getName2();
    }
    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
  }
  
}
