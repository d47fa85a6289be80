/*
 * Swing dialogs that add and remove the image groups of an ImageProject. promptForNewGroup keeps
 * showing an option dialog until the user cancels or enters a name that isNameAvailable accepts.
 * It can also record that name as a default group in SystemPreferences before asking the project
 * to create the group. removeGroup lists only groups whose isOrderable() is false and shows a
 * modal dialog. On confirmation it deletes the chosen group and can also drop its name from the
 * saved default groups.
 */
package com.torberel.client.group;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.utils.SystemPreferences;
import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class GroupDialogs {
  private static final String GROUP_NAME_PROMPT =
      "<html><P>Please enter in a name for this group.<P>The length must be less than 100 characters.</html>";

  /**
   * Returns false on Cancel or window close, otherwise whatever project.createGroup returns. Each
   * pass builds a new panel and text field, so a rejected name is not kept in the field when the
   * dialog reappears.
   */
  public static boolean promptForNewGroup(
      final ImageProject project, final JButton anchor) {
    String title = "Group Name?";
    String message = GROUP_NAME_PROMPT;
    JCheckBox defaultBox = null;
    String groupName;
    do {
      double[][] size =
          {{TableLayout.PREFERRED},
              {TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                  TableLayout.PREFERRED}};
      JPanel mainPanel = new JPanel(new TableLayout(size));
      defaultBox = new JCheckBox("Make this a default group");
      final JTextField groupNameField = new JTextField();
      JLabel groupNameLabel = new JLabel();
      groupNameLabel.setText(message);
      // Row 0: group name label.
      mainPanel.add(groupNameLabel, "0,0");
      // Row 2: group name field.
      mainPanel.add(groupNameField, "0,2");
      // Row 4: make default group check box.
      mainPanel.add(defaultBox, "0,4");

      String[] options = new String[] {"OK", "Cancel"};
      groupNameField.setFocusable(true);
      groupNameField.requestFocus(true);
      // Register an action handler
      groupNameField.addActionListener(new ActionListener() {
        // Close the dialog when Enter is pressed
        public void actionPerformed(ActionEvent e) {
          ((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class,
              (JTextField) e.getSource())).setValue("OK");
        }
      });

      // The result is an index into options: 0 for OK, 1 for Cancel, or CLOSED_OPTION. Pressing
      // Enter in the field has the listener set the pane's value to "OK", so it also returns 0.
      int response =
          JOptionPane.showOptionDialog(anchor, mainPanel, title,
              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
              options, null);
      // Trimming means input made only of spaces becomes "" and leads to the plain prompt again.
      groupName = groupNameField.getText().trim();

      if ((response == 1) || (response == JOptionPane.CLOSED_OPTION)) {
        return false;
      }
      // An empty name shows the original prompt again, replacing any earlier error message.
      if ("".equals(groupName)) {
        message = GROUP_NAME_PROMPT;
      } else if (isNameAvailable(groupName, project)) {
        // The default name is saved and written out before createGroup runs, so it stays recorded
        // even if creation returns false.
        if (defaultBox.isSelected()) {
          SystemPreferences.addDefaultGroupName(groupName);
          SystemPreferences.saveSettings();
        }
        return project.createGroup(groupName);
      } else {
        message = "Invalid group name. Please enter a different name.";
      }
    } while (true);
  }

  /**
   * Shows a message and returns when project is null; otherwise it blocks in the modal dialog
   * below until that dialog is closed.
   */
  public static void removeGroup(final ImageProject project,
      final JButton anchor) {
    if (project == null) {
      JOptionPane.showMessageDialog(null, "No project available");
      return;
    }
    Object groupsArray[] = project.getGroupsArray();
    List removableGroups = null;
    // Create a list of removable groups so we leave out 'All Images' group, etc.
    if (groupsArray != null) {
      removableGroups = new ArrayList();
      for (int i = 0; i < groupsArray.length; i++) {
        // Orderable groups are left out; RankingGroup.isOrderable always returns true, so ranking
        // groups never appear in the list.
        if (!((ImageGroup) groupsArray[i]).isOrderable()) {
          removableGroups.add(groupsArray[i]);
        }
      }
    }
    // If there aren't any removable groups then show a message and return.
    if ((removableGroups == null) || (removableGroups.size() == 0)) {
      // Reached when the project has no groups array or every group in it is orderable.
      JOptionPane.showMessageDialog(anchor,
          "<html>You have not created any groups you can remove.<p>" + " </p>"
              + "<p>PLEASE NOTE: You cannot remove the All, Ungrouped, "
              + "</p><p>Trash, or Ranking groups because they are used by "
              + "</p><p>the program.</p></html>", "No groups to remove",
          JOptionPane.WARNING_MESSAGE);
      return;
    }

    // Create dialog
    final JDialog removeGroupsDialog = new JDialog(ImageMain.instance);
    removeGroupsDialog.setTitle("Remove Group");
    // Because the dialog is modal, the final setVisible(true) blocks until a button disposes the
    // dialog or the window is closed.
    removeGroupsDialog.setModal(true);
    removeGroupsDialog.getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints dc = new GridBagConstraints();
    dc.gridx = 0;
    dc.gridy = 0;
    dc.weightx = 1;
    dc.weighty = 1;
    dc.fill = GridBagConstraints.BOTH;

    final JList groupListView = new JList();
    groupListView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    groupListView.setCellRenderer(new GroupListCellRenderer());
    JScrollPane jsp = new JScrollPane(groupListView);
    removeGroupsDialog.getContentPane().add(jsp, dc);
    groupListView.setListData(removableGroups.toArray());

    // Create a cancel button and add it to the dialog
    JButton cancel = new JButton("Cancel");
    cancel.setMnemonic('C');
    cancel.addActionListener(new ActionListener() {
      private final JDialog targetDialog;
      {
        // The instance initializer copies the captured final local so the listener can close the
        // same dialog.
        targetDialog = removeGroupsDialog;
      }

      public void actionPerformed(ActionEvent ae) {
        targetDialog.getContentPane().removeAll();
        targetDialog.setVisible(false);
        targetDialog.dispose();
      }
    });

    // Create a delete button and add to dialog
    JButton deleteB = new JButton("Remove");
    deleteB.setMnemonic('D');
    deleteB.addActionListener(new ActionListener() {
      private final JList groupList;
      private final JDialog targetDialog;
      private final JButton parentButton;
      private final ImageProject imageProject;
      {
        groupList = groupListView;
        targetDialog = removeGroupsDialog;
        parentButton = anchor;
        imageProject = project;
      }

      public void actionPerformed(ActionEvent ae) {
        // With nothing selected this is null; the warning appears and the list dialog stays open
        // for another try.
        ImageGroup group = (ImageGroup) groupList.getSelectedValue();
        if (group == null) {
          JOptionPane.showMessageDialog(targetDialog,
              "Please select a group to remove.", "Select group",
              JOptionPane.WARNING_MESSAGE);
        } else {
          StringBuffer message = new StringBuffer();
          message.append("<html>Are you sure you want to remove the <p>");
          message.append(group.toString());
          message.append(" group?");
          String[] defaultGroups = SystemPreferences.getDefaultGroupNames();
          int defaultIndex = -1;
          // Searches the saved default names from last to first and stops at the first match. Only
          // whether a match was found is used. Example: defaults {"A","B"} and group "B" give
          // defaultIndex 1, so the check box is offered.
          for (int i = defaultGroups.length - 1; (i >= 0) && (defaultIndex == -1); i--) {
            if (defaultGroups[i].equals(group.toString())) {
              defaultIndex = i;
            }
          }
          String answer = null;
          JPanel messagePanel = new JPanel();
          final JLabel messageLabel = new JLabel();
          final JPanel questionPanel = new JPanel(); // This holds message and
                                                     // check box..
          questionPanel.setLayout(new BorderLayout());
          final JCheckBox checkBox;

          // Only a non-default group gets the closing period; a default group gets the check box
          // instead.
          if (defaultIndex == -1) {
            checkBox = null; // No need to have a check box.
            message.append(".</html>");
            answer = message.toString();
            messagePanel.add(messageLabel);
          } else { // Panel with check box and message.
            // Create check box.
            checkBox = new JCheckBox("Also remove as default group");
            message.append("</html>");
            answer = message.toString();
            // Create messages panel.
            messagePanel.setLayout(new BorderLayout());
            messagePanel.add(messageLabel, BorderLayout.CENTER);
            messagePanel.add(checkBox, BorderLayout.SOUTH);
          }
          messageLabel.setText(answer);
          questionPanel.add(messagePanel, BorderLayout.CENTER);
          // Add the check box to question panel if it isn't null.
          if (checkBox != null) {
            // A Swing component has only one parent, so this add moves the check box out of
            // messagePanel to the south edge of questionPanel.
            questionPanel.add(checkBox, BorderLayout.SOUTH);
          }
          String[] options = new String[] {"No", "Yes"};
          int response =
              JOptionPane.showOptionDialog(parentButton, questionPanel,
                  "Are you sure?", JOptionPane.YES_NO_OPTION,
                  JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
          // Options are {"No","Yes"}, so index 1 means Yes. Closing the window returns
          // CLOSED_OPTION, which is handled the same as No.
          if (response == 1) { // Yes
            boolean result = imageProject.deleteGroup(group);
            // On failure the list dialog stays open and the default group preference is left
            // unchanged.
            if (result) {
              // Clear up the ListView
              targetDialog.getContentPane().removeAll();
              targetDialog.setVisible(false);
              targetDialog.dispose();
              // Remove default group name from preferences.
              if ((checkBox != null) && checkBox.isSelected()) {
                SystemPreferences.removeDefaultGroupName(group.toString());
                SystemPreferences.saveSettings();
              }
            } else {
              JOptionPane.showMessageDialog(null, "Delete failed on group!");
            }
          }
        }
      }
    });

    // Show the cancel and delete buttons to the user
    JPanel cancelDeleteP = new JPanel(new GridLayout(1, 0));
    cancelDeleteP.add(cancel);
    cancelDeleteP.add(deleteB);
    dc.gridy++;
    dc.weighty = 0;
    removeGroupsDialog.getContentPane().add(cancelDeleteP, dc);
    // Place the Dialog relative to the anchor button
    Rectangle macContainer = ImageMain.instance.getBounds();
    Point location = anchor.getLocation();
    int height = 250;
    if (SystemPreferences.isMacOs) {
      height = 350;
      // On Mac OS the dialog is taller and can't be resized.
      removeGroupsDialog.setResizable(false);
    }
    removeGroupsDialog
        .setSize(200, height);
    removeGroupsDialog.setLocation(
        macContainer.x + location.x + anchor.getWidth() - 100,
        macContainer.y + location.y);
    removeGroupsDialog.setVisible(true);
  }

  /**
   * Returns false when the project has no groups array, when key is null, when
   * hasInvalidCharacters rejects it, when it matches an existing group's getName2() ignoring case,
   * or when it is a reserved name. Example: "trash" fails the reserved check.
   */
  private static boolean isNameAvailable(final String key,
      final ImageProject project) {
    Object groupsArray[] = project.getGroupsArray();
    if ((groupsArray == null) || (key == null)) {
      return false;
    }
    // Check for invalid characters
    if (hasInvalidCharacters(key)) {
      return false;
    }
    // check for key already in use
    for (int i = 0; i < groupsArray.length; i++) {
      if (((ImageGroup) groupsArray[i]).getName2()
          .equalsIgnoreCase(key)) {
        return false;
      }
    }
    // Reserved names are refused even if no current group uses them.
    if ((key.equalsIgnoreCase("All Images")) ||
        (key.equalsIgnoreCase("Ungrouped")) ||
        (key.equalsIgnoreCase("Composite Images")) ||
        (key.equalsIgnoreCase("Trash")) ||
        (key.equalsIgnoreCase("Ordered Images"))) {
      return false;
    }
    return true;
  }

  /**
   * Returns true for names longer than 100 characters or containing any of the listed characters.
   * A name of exactly 100 characters passes the length test.
   */
  private static boolean hasInvalidCharacters(final String key) {
    boolean invalid = false;
    int length = key.length();
    if (length > 100) {
      return true; // too long
    }

    // characters not allowed in group names
    final char[] iChars =
        new char[] {'\\', '/', ':', '*', '?', '"', '<', '>', '|', '~'};

    // The scan stops at the first forbidden character. Example: for "a/b" the inner loop matches
    // '/' at index 1, sets invalid, and both loops end.
    for (int i = 0; i < length; i++) {
      char key_c = key.charAt(i);
      for (int j = 0; j < iChars.length; j++) {
        if (key_c == iChars[j]) {
          invalid = true; // invalid character used
          break;
        }
      }
      if (invalid) {
        break;
      }
    }

    return invalid;
  }
}
