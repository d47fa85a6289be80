/*
 * Shows a modal window that lists the registered projects, newest first, and lets the user delete
 * one, back one up into a compressed .backup file, or restore a backup into a new project folder.
 * Project data comes from a ProjectRegistry keyed by timestamp. buildRows fills the table model
 * once; later, refreshProjects reloads the registry and updateTableRows compares the old key
 * snapshot with the new keys, removing and inserting rows in place while keeping the selection
 * near the row the user had. Delete and restore run inside a SwingWorker and backup runs on a new
 * Thread; backup and restore show the progress bar through showProgress and hideProgress. An
 * optional host mode adds a location column, a per-host progress bar and a log list fed by
 * registry callbacks.
 */
package com.torberel.client;

import com.torberel.client.network.VolumePathEntry;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.ui.FileChooser;
import com.torberel.ui.TableSorter;
import com.torberel.utils.ProgressDialog;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EtchedBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import info.clearthought.layout.TableLayout;

/**
 * Implements the registry listener so that, in host mode, each remote location check can report
 * back through onProjectChecked.
 */
public class ManageProjectsPanel extends JPanel implements ProjectRegistry.RemoteProjectListener
{
   /**
    * Modal dialog that hosts this panel; it also parents every message box and file chooser opened
    * here.
    */
   private JDialog dialog = null;
   private ImageMain mainWindow = null;
   private JPanel contentPanel = null;
   /**
    * Progress bar wrapped in contentPanel; it is only visible while contentPanel is added at cell
    * 1,2 by showProgress.
    */
   private ProgressDialog progressPanel = null;
   private JTable projectTable = null;
   /**
    * Unsorted model behind the TableSorter. updateTableRows edits rows through it, casting to
    * ProjectModel, which also covers ProjectHostModel.
    */
   private AbstractTableModel tableModel = null;
   /**
    * Created only in host mode, so any code that touches it must be guarded by hostMode.
    */
   private javax.swing.DefaultListModel logModel = null;
   /**
    * Shared by the table and updateTableRows, which reads and moves the selected index after rows
    * are removed or inserted.
    */
   private DefaultListSelectionModel selectionModel = null;
   /**
    * Host mode only. Its maximum is the number of remote hosts, and onProjectChecked adds one per
    * reported check.
    */
   private JProgressBar progressBar = null;
   /**
    * Project names used to reject duplicate names when restoring. buildRows replaces it from the
    * registry, and delete and restore edit it directly.
    */
   private ArrayList projectFolders = new ArrayList();
   /**
    * Start folder for the backup and restore choosers; it is updated to whatever the user last
    * picked.
    */
   private File backupFolder = null;
   private boolean hostMode = false;
   private ProjectRegistry registry = null;
   /**
    * Snapshot of the timestamp-to-entry map as last shown in the table; updateTableRows compares
    * it with the current registry to find added and removed projects.
    */
   private Map knownProjects = null;
   private static final String NO_PROJECTS_MESSAGE = "You have no projects.";
   /**
    * True while the table holds only the placeholder row, so updateTableRows knows it must drop
    * that row first.
    */
   private boolean noProjects = false;
   /**
    * Holds the last choice from the create-folder prompt in validateFolder, boxed as an Integer.
    */
   private Object dialogChoice = null;

/**
 * This panel displays a list of projects to the user, giving him options to backup, restore, or delete the selected project
 * @param parent ImageMain window that created this, used to route any dialogs to
 */
   public ManageProjectsPanel(ImageMain parent)
   {
      super();
      mainWindow = parent;
      hostMode = false;
      registry = ProjectRegistry.createDefault();
      // Cloned so later registry reloads cannot change this snapshot, which updateTableRows
      // compares against.
      knownProjects = (Map) registry.getEntriesByTimestamp().clone();

      // The third argument makes the dialog modal, so the setVisible call at the end of this
      // constructor blocks until the dialog is disposed.
      dialog = new JDialog(mainWindow, "Manage Projects", true);

      dialog.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            // Window-close goes through closeDialog so the main window's menu bar is rebuilt just
            // as it is for the Close button.
            closeDialog();
         }
      });
      dialog.getContentPane().setLayout(new GridLayout(1, 1, 0, 0));
      dialog.setSize(new Dimension(500, 420));

      // A single 300 by 20 pixel cell, matching column 1 and row 2 of the main layout where
      // showProgress places contentPanel.
      double[][] progressSize =
      {
         {300},
         {20}
      };


      contentPanel = new JPanel(new TableLayout(progressSize));
      progressPanel = new ProgressDialog(dialog);
      contentPanel.add(progressPanel,  "0,0");

      // Must run after the dialog exists, because buttons built here use the dialog as the parent
      // for their message boxes.
      buildUi();
      if (hostMode)
         registry.addListener(this);

      dialog.getContentPane().add(this);
      // Set before the dialog is shown, so the first backup or restore chooser opens in the
      // default directory.
      backupFolder = com.torberel.utils.FileUtils.getDefaultDirectory();
      dialog.setLocation(com.torberel.utils.SwingUtils.getLocationRelativeTo(dialog, mainWindow));
      // Because the dialog is modal, this call does not return until closeDialog disposes it; any
      // code added after it would run only after the window closes.
      dialog.setVisible(true);
   }

   /**
    * This is an event callback stating that a project has been checked at one hostname. It may have a corresponding project
    * @param localEntry the location that was checked
    * @param result the result code that denotes how this project check turned out
    */
   public void onProjectChecked(VolumePathEntry localEntry, int result)
   {
      // Callbacks are ignored outside host mode, where neither logModel nor progressBar exists.
      if (!hostMode)
         return;
      // Read on each call because the progress text shows the current host count, not the count
      // the bar was built with.
      int hostCount = SystemPreferences.getRemoteHosts().size();

      String resultStr = "";
      // Result 0 means projects were found, so the table is diffed again; 1 and 2 are only logged;
      // any other code leaves the status text empty.
      switch (result)
      {
         case 0:
            updateTableRows();
            resultStr = "Success";
            break;
         case 1:
            resultStr = "Empty";
            break;
         case 2:
            resultStr = "Failed";
            break;
      }
      logModel.addElement(localEntry + " - " + resultStr);


      // Advances one step per checked location. With 3 hosts, the second callback shows "2 out of
      // 3 Remote Locations Loaded".
      progressBar.setValue(progressBar.getValue() + 1);
      progressBar.setString(progressBar.getValue() + " out of " + hostCount + " Remote Locations Loaded");
   }

   private ProjectRegistry.Entry getSelectedEntry()
   {
      // Returns -1 when nothing is selected, which gives null here.
      int selected = projectTable.getSelectedRow();
      if (selected < 0)
         return null;
      // Reads through the JTable's model, which is the TableSorter, so the view row is used. The
      // placeholder row holds a String and therefore also gives null.
      Object retval = projectTable.getModel().getValueAt(selected, 0);

      if (retval instanceof ProjectRegistry.Entry)
         return (ProjectRegistry.Entry) retval;
      return null;
   }


   private void buildUi()
   {
      // Columns are 10, 300, 5, 150, 15 and 10 pixels: the table uses column 1, buttons column 3
      // and help icons column 4. The row lists differ only in host mode's extra PREFERRED row 13
      // for the log pane, which moves Close from row 13 to row 15.
      double[][] contentSize = null;
      // if hostmode, we need to create a different sized UI, but we'll use a common code base with the exception of the progress bars
      if (hostMode)
      {
         double[][] hostSize =
         {
            {
               10, 300, 5, 150, 15, 10
            },
            {
               15, 28, 20, 15, 13, 10, 15, 13, 10, 15, 39, TableLayout.FILL, 10, TableLayout.PREFERRED, 10, 28, 10
            }
         };
         contentSize = hostSize;
      }
      else
      {
         double[][] localSize =
         {
            {
               10, 300, 5, 150, 15, 10
            },
            {
               15, 28, 20, 15, 13, 10, 15, 13, 10, 15, 39, TableLayout.FILL, 10, 28, 10
            }
         };
         contentSize = localSize;
      }

      this.setLayout(new TableLayout(contentSize));
      // --- Left Hand Side above Table ---
      JLabel yourProjects = new JLabel("<html><font size=+1><b>Your Projects");
      // Spans columns 1 to 3 of row 1, the 28 pixel header row.
      this.add(yourProjects,  "1,1,3,1");

      tableModel = createTableModel();
      // Wraps the model for header-click sorting. Rows that updateTableRows inserts into
      // tableModel reach the view through the model events that ProjectModel fires.
      TableSorter headerStyler = new TableSorter(tableModel);

      projectTable = new JTable(headerStyler);
      // Lets the sorter react to clicks on this table's header.
      headerStyler.setTableHeader(projectTable.getTableHeader());

      projectTable.setGridColor(Color.white);
      projectTable.setToolTipText(" This is a list of your projects");
      selectionModel = new DefaultListSelectionModel();
      // Pre-selects row 0 before the model is attached, so the newest project, or the placeholder,
      // starts selected.
      selectionModel.setSelectionInterval(0, 0);
      projectTable.setSelectionModel(selectionModel);
      TableColumnModel cModel = projectTable.getColumnModel();
      if (hostMode)
      {
         cModel.getColumn(0).setPreferredWidth(600);
         cModel.getColumn(1).setPreferredWidth(300);
      }
      else
         cModel.getColumn(0).setPreferredWidth(600);
      JScrollPane pane = new JScrollPane(projectTable);
      // Column 1 from row 3 through the FILL row 11, so the table takes all spare height.
      this.add(pane,  "1,3,1,11");

      // --- Right Hand Side Buttons ---
      JButton deleteProject = new JButton("<html>Delete Project");
      deleteProject.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            deleteSelectedProject();
         }
      });
      // Rows 3 and 4 (15 plus 13 pixels) in column 3; its help icon sits beside it in the 15 pixel
      // column 4.
      this.add(deleteProject,  "3,3,3,4");

      JButton deleteHelp = new JButton(ResourceLoader.loadImageIcon("Help16.gif"));
      deleteHelp.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The FAQ text is assembled as HTML so the option pane renders the headings and
            // paragraph breaks.
            StringBuffer message = new StringBuffer();
            message.append("<html><font size=+1><b>Delete Project FAQ</b><font size=-1>");
            message.append("<p><p><b>What will happen when I delete a project?</b><p>");
            message.append("Deleting a project will remove all files associated with the ");
            message.append("<p>project. This includes all orders, album designs, and groupings. ");
            message.append("<p><p><b>Can I recover a deleted project?</b><p>");
            message.append("We give you a warning when deleting your project, but once deleted, ");
            message.append("<p>a project cannot be recovered. For this reason it is recommended ");
            message.append("<p>that you backup any project you may wish to use in the ");
            message.append("<p>future, so it can be restored.");
            message.append("<p><p><b>Will my high resolution files be affected?</b><p>");
            message.append("Your high resolution files will not be deleted or modified in ");
            message.append("<p>any way.");

            com.torberel.utils.SwingUtils.showMessageLater(dialog, message.toString(),
                                                "Delete Project Instructions", JOptionPane.PLAIN_MESSAGE);
         }
      });
      deleteHelp.setMaximumSize(new Dimension(15, 15));
      deleteHelp.setToolTipText("Delete Project FAQ");

      this.add(deleteHelp,  "4,3");

      JButton backupProject = new JButton("<html>Backup Project");
      backupProject.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Returns null both when nothing is selected and when the placeholder row is selected,
            // so either case ends with this warning.
            ProjectRegistry.Entry selected = getSelectedEntry();
            if (selected == null)
            {
               com.torberel.utils.SwingUtils.showMessageLater(dialog, "Please select a project to backup.", "Select Project", JOptionPane.WARNING_MESSAGE);
               return;
            }

            if ((Object) selected instanceof String) // no projects
            {
               com.torberel.utils.SwingUtils.showMessageLater(dialog, "You have no projects to backup.", "No projects.", JOptionPane.WARNING_MESSAGE);
               return;
            }
            // Refuses the backup only when the selected project is the one open in the main window
            // and its import queue is both non-empty and not suspended.
            if (mainWindow.getProject() != null && selected.getTitle().equals(mainWindow.getProject().getProjectName())
                                    && (!mainWindow.getProject().getImportQueue().isQueueEmpty() && !mainWindow.getProject().getImportQueue().isSuspended()))
            {
               com.torberel.utils.SwingUtils.showMessageLater(dialog, "You cannot back up a project while its image importer is active.\n" +
                                                   "Please either wait for the import to complete, or suspend \n" +
                                                   "it manually by closing the importer window.", "Project still importing.", JOptionPane.WARNING_MESSAGE);
               return;
            }

            FileChooser backupChooser = new FileChooser(backupFolder);
            backupChooser.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            backupChooser.setApproveText("Save in folder");
            backupChooser.setApproveTooltip("Select the folder you wish to place the backup into.");
            backupChooser.setDialogTitle("Select a folder to place the backup into.");
            // The chosen folder is remembered before it is checked, so the next chooser opens
            // there even if validateFolder later rejects it.
            if (backupChooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION)
            {
               backupFolder = backupChooser.getSelectedFile();
               backupProject(backupChooser.getSelectedFile());
            }
         }
      });
      // Rows 6 and 7 of column 3.
      this.add(backupProject,  "3,6,3,7");

      JButton backupHelp = new JButton(ResourceLoader.loadImageIcon("Help16.gif"));
      backupHelp.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            StringBuffer message = new StringBuffer();
            message.append("<html><font size=+1><b>Backup Project FAQ</b><font size=-1>");
            message.append("<p><p><b>What will happen when I backup my project?</b><p>");
            message.append("When you backup a project all the files associated<p>");
            message.append("with that project are put into a compressed <p>");
            message.append("file that you can store on your hard drive or other media <p>");
            message.append("(e.g. CD or DVD).<p><p><b>Will my orders and album designs be backed up as well?</b><p>");
            message.append("Yes. All orders and album designs will be backed up as well.");
            message.append("<p><p><b>Will my high resolution files be backed up?</b><p>");
            message.append("No. Your high resolution files will not be included in this<p>backup. Only the internal files of the program.");

            com.torberel.utils.SwingUtils.showMessageLater(dialog, message.toString(),
                                                "Backup Project FAQ", JOptionPane.PLAIN_MESSAGE);
         }
      });
      backupHelp.setMaximumSize(new Dimension(15, 15));
      backupHelp.setToolTipText("Backup Project FAQ");

      this.add(backupHelp,  "4,6");

      String restoreLabel = "<html>Restore A Backed-up Project";
      // Java 1.3 and macOS get a single-line label; other platforms get a centred HTML label
      // broken into two lines to fit the 150 pixel button column.
      if (SystemPreferences.isJava13 || SystemPreferences.isMacOs)
         restoreLabel = "<html>Restore A Backed-up Project";
      else
         restoreLabel = "<html><align=center>Restore A Backed-up <p>Project";
      JButton restoreProject = new JButton(restoreLabel);
      restoreProject.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            restoreProject();
         }
      });
      // Rows 9 and 10 (15 plus 39 pixels), tall enough for the two-line label.
      this.add(restoreProject,  "3,9,3,10");

      JButton restoreHelp = new JButton(ResourceLoader.loadImageIcon("Help16.gif"));
      restoreHelp.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            StringBuffer message = new StringBuffer();
            message.append("<html><font size=+1><b>Restore Backup FAQ</b><font size=-1>");
            message.append("<p><p><b>How do I restore a backed-up project?</b><p>");
            message.append("You can restore a backed-up project that you created with <p>");
            message.append("Digital Studio by first pressing the \"Restore A Backed-up <p>");
            message.append("Project\" button. This will pop up a window allowing you to <p>");
            message.append("select the backup file you wish to restore. Once you have<p>");
            message.append("restored, you press the Open, or Restore button.<p><p>");
            message.append("<b>What will happen when I restore a project?</b><p>");
            message.append("Restoring a project will restore the project to your list of current <p>");
            message.append("projects. The album designs, orders, and other project information will <p>");
            message.append("be restored to their current state from the time of the backup.<p>");
            message.append("<p><b>Will my high resolution files be affected?</b><p>");
            message.append("Your high resolution files will not be deleted or modified in <p>");
            message.append("any way.");

            com.torberel.utils.SwingUtils.showMessageLater(dialog, message.toString(),
                                                "Restore Backup FAQ", JOptionPane.PLAIN_MESSAGE);
         }
      });
      restoreHelp.setMaximumSize(new Dimension(15, 15));
      restoreHelp.setToolTipText("Restore Backup FAQ");
      this.add(restoreHelp,  "4,9");

      JButton closeManage = new JButton("Close");
      closeManage.setToolTipText("Close the Manage Projects window.");
      closeManage.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            closeDialog();
         }
      });
      if (hostMode) // need to add elements for the host. Progress bars and Stdout
      {
         // Splits the log pane vertically: 30% for the progress bar and 70% for the log list, with
         // 5 pixel gaps.
         double[][] paneSize =
         {
            {
               5, TableLayout.FILL, 5
            },
            {
               5, .30, 5, .70, 5
            }
         };
         JPanel bottomPane = new JPanel(new TableLayout(paneSize));

         // Maximum is the number of remote hosts, so each onProjectChecked callback fills one
         // step.
         progressBar = new JProgressBar(0, SystemPreferences.getRemoteHosts().size());
         progressBar.setStringPainted(true);
         progressBar.setPreferredSize(new Dimension(300, 22));
         bottomPane.add(progressBar, "1,1");

         logModel = new javax.swing.DefaultListModel();
         JList logList = new JList(logModel);
         bottomPane.add(new JScrollPane(logList), "1,3");
         bottomPane.setPreferredSize(new Dimension(200, 110));
         bottomPane.setBorder(new EtchedBorder());
         // Spans columns 1 to 3 of the PREFERRED row 13, which sizes itself to the pane's
         // preferred height of 110.
         this.add(bottomPane, "1,13,3,13");
         this.add(closeManage,  "3,15");
      }
      else
         this.add(closeManage,  "3,13");

      // Recorded after the table is built so the first updateTableRows call knows whether the
      // placeholder row is present.
      noProjects = registry.getEntriesByTimestamp().isEmpty();
   }

   private AbstractTableModel createTableModel()
   {
      // Rows are built first because the model keeps this array as its initial data.
      Object[][] tableData = buildRows();

      return hostMode ? new ProjectHostModel(tableData) : new ProjectModel(tableData);
   }

   private Object[][] buildRows()
   {
      // Keys are timestamps. Sorting and then reversing puts the newest first, which needs keys
      // that are mutually Comparable.
      HashMap map = registry.getEntriesByTimestamp();
      // Refreshes the name list from the registry each time the rows are rebuilt.
      projectFolders = registry.getProjectNames();
      ArrayList sortedTimestamps = new ArrayList(map.keySet());
      Collections.sort(sortedTimestamps);
      Collections.reverse(sortedTimestamps);

      Object[][] tableRows = null;
      ArrayList timestamps = null;
      if (sortedTimestamps.size() != 0)
      {
         timestamps = new ArrayList(map.keySet());
         Collections.sort(timestamps);
         Collections.reverse(timestamps);
         // One array per project: a single column for the entry, or two in host mode for entry and
         // location.
         tableRows = hostMode ? new Object[sortedTimestamps.size()][2] : new Object[sortedTimestamps.size()][1];
         int row = 0;
         ProjectRegistry.Entry entry = null;
         for (Iterator ii = timestamps.iterator(); ii.hasNext(); )
         {
            entry = (ProjectRegistry.Entry) map.get(ii.next());
            // Stores the Entry object itself; the table shows it through its toString, and
            // getSelectedEntry reads it back.
            tableRows[row][0] = entry;
            if (hostMode)
               tableRows[row][1] = entry.getLocation();
            ++row;
         }
      }
      else
      {
         // With no projects, a single placeholder row holds the message text, so the table is
         // never empty and row 0 can still be selected.
         tableRows = hostMode ? new Object[1][2] : new Object[1][1];
         tableRows[0][0] = NO_PROJECTS_MESSAGE;
         if (hostMode)
            tableRows[0][1] = "";
      }
      return tableRows;
   }

   /**
    * Synchronized together with updateTableRows, so a host-mode callback cannot diff the table
    * while the registry is being swapped.
    */
   private synchronized void refreshProjects()
   {
      if (hostMode)
      {
         // Clears the previous round's host log and progress before the fresh registry starts
         // reporting again.
         logModel.removeAllElements();
         progressBar.setValue(0);
      }

      // Must happen before the registry is replaced: the snapshot has to describe what the table
      // currently shows, or the diff in updateTableRows would find no changes.
      knownProjects = (Map) registry.getEntriesByTimestamp().clone();
      registry = ProjectRegistry.createDefault();
      if (hostMode)
         registry.addListener(this);

      updateTableRows();
   }

   private synchronized void updateTableRows()
   {
      // Both the new and the old key lists are sorted newest first, matching the row order that
      // buildRows used.
      HashMap map = registry.getEntriesByTimestamp();
      ArrayList sortedTimestamps = new ArrayList(map.keySet());
      Collections.sort(sortedTimestamps);
      Collections.reverse(sortedTimestamps);

      ArrayList knownSorted = new ArrayList(knownProjects.keySet());
      Collections.sort(knownSorted);
      Collections.reverse(knownSorted);

      // Tracks the selected row while rows shift. For example, with row 3 selected, removing row 1
      // moves the selection to 2, and inserting at row 0 with five projects then moves it back to
      // 3.
      int index = selectionModel.getMaxSelectionIndex();
      int count = 0;
      // drop the placeholder row if no projects were present
      if (noProjects)
      {
         ((ProjectModel) tableModel).removeLastRow();
         knownProjects.remove(NO_PROJECTS_MESSAGE);
         index = 0;
      }

      // First pass: each old key missing from the new map has its row removed at that key's
      // position in the old order.
      for (Iterator ii = knownSorted.iterator(); ii.hasNext(); )
      {
         if (!map.containsKey(ii.next())) // project no longer exists
         {
            ((ProjectModel) tableModel).removeRow(count);
            // Moves the selection up one row when the removed row was at or above it, but never
            // below row 0.
            if (index >= count && (index - 1) >= 0)
               --index;
            selectionModel.setSelectionInterval(index, index);
         }
         ++count;
      }
      ProjectRegistry.Entry entry = null;
      count = 0;
      // Second pass: each new key missing from the snapshot is inserted at its position in the new
      // descending order.
      for (Iterator ii = sortedTimestamps.iterator(); ii.hasNext(); )
      {
         Object key = ii.next();
         entry = (ProjectRegistry.Entry) map.get(key);
         if (!knownProjects.containsKey(key)) // project not yet listed in the table
         {
            Object[] rows = null;
            if (hostMode)
            {
               rows = new Object[2];
               rows[0] = entry;
               rows[1] = entry.getLocation();
            }
            else
            {
               rows = new Object[1];
               rows[0] = entry;
            }

            ((ProjectModel) tableModel).insertRow(count, rows);
            // Moves the selection down one when the insertion was at or above it, capped at the
            // last valid index, which is map.size() minus 1.
            if (index >= count && (index + 1) < map.size())
               ++index;
            selectionModel.setSelectionInterval(index, index);
         }
         ++count;
      }

      // Updated here so the next diff knows whether to strip the placeholder it may be about to
      // add.
      noProjects = map.isEmpty();
      if (noProjects)
      {
         Object[] rows = null;
         if (hostMode)
         {
            rows = new Object[2];
            rows[0] = NO_PROJECTS_MESSAGE;
            // In host mode the placeholder's location cell is null here, while buildRows puts an
            // empty string there.
            rows[1] = null;
         }
         else
         {
            rows = new Object[1];
            rows[0] = NO_PROJECTS_MESSAGE;
         }

         ((ProjectModel) tableModel).addRow(rows);
         int sel = 0;
         selectionModel.setSelectionInterval(sel, sel);
      }
   }

   private void showProgress()
   {
      // Cell 1,2 is the 20 pixel row below the title; the panel is revalidated so the layout picks
      // up the added component at once.
      this.add(contentPanel, "1,2");
      this.invalidate();
      this.validate();
      this.repaint();
   }

   private void hideProgress()
   {
      // Mirrors showProgress; the panel must be revalidated and repainted or the bar stays on
      // screen.
      this.remove(contentPanel);
      this.invalidate();
      this.validate();
      this.repaint();
   }



   public void closeDialog()
   {
      // Disposing the modal dialog lets the blocked constructor return.
      dialog.dispose();
      // Hands the edit panel back the image it already holds; the menu bar is then removed and
      // rebuilt so it matches the current set of projects.
      Object state = ImageMain.instance.getEditPanel().getImage();
      ImageMain.instance.getEditPanel().setImage(state);
      ImageMain.instance.remove(ImageMain.instance.getMenuBar());
      ImageMain.instance.rebuildMenuBar();
      ImageMain.instance.invalidate();
      ImageMain.instance.validate();
      ImageMain.instance.repaint();
   }


   private void deleteSelectedProject()
   {
      ProjectRegistry.Entry selected = getSelectedEntry();
      if (selected == null)
      {
         com.torberel.utils.SwingUtils.showMessageLater(dialog, "Please select a project to delete.", "Select Project", JOptionPane.WARNING_MESSAGE);
         return;
      }
      if ((Object) selected instanceof String) // just means no projects exist
      {
         com.torberel.utils.SwingUtils.showMessageLater(dialog, "You have no projects to delete.", "No projects to delete.", JOptionPane.WARNING_MESSAGE);
         return;
      }

      // Copied to a final local so the anonymous worker below can use it.
      final ProjectRegistry.Entry entry = selected;

      com.torberel.utils.SwingUtils.SwingWorker deleteProject =
       new com.torberel.utils.SwingUtils.SwingWorker()
      {
         public Object doInBackground()
         {
            // Checked before confirming so the stronger warning can be shown for projects that
            // hold web albums.
            boolean hasWebAlbums = hasWebAlbums(entry.getTitle(), entry.getFile());

            StringBuffer deleteMessageBuff = new StringBuffer();
            deleteMessageBuff.append("<html>WARNING: Deleting this project will remove any orders, <p>");
            deleteMessageBuff.append("album designs, and project files associated with the project. <p>");
            deleteMessageBuff.append("Your original high resolution images will not be deleted. Pressing <p>");
            deleteMessageBuff.append("\"Delete Project\" will delete the selected project. \"Cancel\" will <p>");
            deleteMessageBuff.append("cancel this operation.");

            if (hasWebAlbums)
            {
               deleteMessageBuff.setLength(0);
               deleteMessageBuff.append("<html>WARNING: Deleting this project will remove any orders, album designs, and <p>");
               deleteMessageBuff.append("project files associated with the project. Your original high resolution images <p>");
               deleteMessageBuff.append("will not be deleted. <p><p>");
               deleteMessageBuff.append("PLEASE NOTE: It appears that this project has one or more web albums. <p>");
               deleteMessageBuff.append("While we cannot detect if these albums are still active, we HIGHLY RECOMMEND <p>");
               deleteMessageBuff.append("that if they are, you DO NOT delete this project without creating a backup. <p>");
               deleteMessageBuff.append("If orders are placed through an active online album, it will be very difficult <p>");
               deleteMessageBuff.append("to fulfill them if you do not have this project to work with!<p><p>");
               deleteMessageBuff.append("Pressing \"Delete Project\" will delete the selected project. \"Cancel\" will cancel <p>");
               deleteMessageBuff.append("this operation.");
            }



            String options[] = new String[]
            {
               "Cancel", "Delete Project"
            };

            // Option index 1 is "Delete Project" and is also the default button; Cancel (0) or
            // closing the pane (-1) leaves the project untouched.
            int choice = JOptionPane.showOptionDialog(dialog, deleteMessageBuff.toString(),
                                                  "Are you sure?", JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.WARNING_MESSAGE, null, options, options[1]);
            if (choice == 1) // delete project
            {
               setCursor(new Cursor(Cursor.WAIT_CURSOR));

               try
               {
                  // If the project being deleted is open, it is closed first; if closeProject
                  // returns false, the delete is abandoned and the cursor is restored.
                  if (mainWindow.getProject() != null && entry.getTitle().equals(mainWindow.getProject().getProjectName())
                     && !mainWindow.closeProject())
                  {
                     setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                     return null;
                  }

                  // The folder is deleted first, then the registry record is removed by folder
                  // name, then the title is removed from projectFolders, and finally the table is
                  // refreshed.
                  File deletePathVariable = entry.getFile();
                  com.torberel.utils.FileUtils.deleteDirectory(deletePathVariable);
                  ProjectRegistry.deleteProject(deletePathVariable.getName());
                  projectFolders.remove(entry.getTitle());
                  // Reloads the registry so updateTableRows removes the deleted project's row and
                  // moves the selection.
                  refreshProjects();
                  // The main window's menu bar is rebuilt so it matches the remaining projects.
                  mainWindow.rebuildMenuBar();
                  mainWindow.invalidate();
                  mainWindow.validate();
                  mainWindow.repaint();

               }
               catch (Exception e)
               {
                  StringBuffer message = new StringBuffer();
                  message.append("<html>We were unable to locate the project directory corresonding ");
                  message.append("<p>to this project name. Please restart the program and try again. If ");
                  message.append("this <p>problem persists, please report the following error to Meridian Imaging.");
                  message.append("<p>").append(e.toString());
                  // Any failure from closing, deleting or refreshing ends here; the cursor reset
                  // below still runs.
                  com.torberel.utils.SwingUtils.showMessageLater(dialog, message.toString(), "Could not delete project!", JOptionPane.ERROR_MESSAGE);
               }

               setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

            }
            return null;
         }
      };

      deleteProject.execute();
   }

   private void backupProject(File selectedDir)
   {
      try
      {
         // Returns null when the user cancels, the path is a network path, or folder creation
         // fails; all of these end the backup quietly.
         File destination = validateFolder(selectedDir);
         if (destination == null)
            return;

         // Read again after the folder prompts, which are modal, so it still refers to the row
         // chosen when Backup was pressed.
         ProjectRegistry.Entry selected = getSelectedEntry();
         if (selected == null)
            return;
         final ProjectRegistry.Entry entry = selected;

         // The title is made into a file name by replacing unusable characters with '_'.
         // makeUniqueFile then keeps an existing backup from being overwritten.
         final String baseName = com.torberel.utils.FileUtils.toSafeFileName(entry.getTitle(), '_');
         final File backupFile = com.torberel.utils.FileUtils.makeUniqueFile(new File(destination, baseName + ".backup"));
         final File sourceDir = entry.getFile();
         // Compression runs on its own thread so the modal dialog stays responsive while the
         // progress bar advances.
         new Thread(new Runnable()
         {
            public void run()
            {
               showProgress();
               setCursor(new Cursor(Cursor.WAIT_CURSOR));
               // Counts every file under the project folder, so the bar's maximum matches the
               // number of files compressDirectory is expected to report.
               File[] files = com.torberel.utils.FileUtils.listAllFiles(sourceDir);
               progressPanel.setStringPainted(true);
               progressPanel.setString("Backing up " + baseName);
               if (files != null)
               {
                  progressPanel.setMaximum(files.length);
                  progressPanel.setValue(0);
               }
               try
               {
                  // Passes the bar in so compression can advance it file by file.
                  com.torberel.utils.FileUtils.compressDirectory(sourceDir, backupFile, progressPanel);
                  com.torberel.utils.SwingUtils.showMessageLater(dialog, "<html>Project backed-up successfully!",
                                                      "Backup Successful", JOptionPane.INFORMATION_MESSAGE);
                  setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
               }
               catch (Exception e)
               {
                  System.err.println(" THERE WAS A PROBLEM BACKING UP " + e);
                  StringBuffer message = new StringBuffer();
                  message.append("<html>There was a problem backing-up your project. Please ");
                  message.append("<p>restart the program and try again. If this problem persists, ");
                  message.append("<p>please report the following error to Meridian Imaging ");
                  message.append("<p>").append(e.toString());
                  com.torberel.utils.SwingUtils.showMessageLater(dialog, message.toString(),
                                                      "Problem backing-up project", JOptionPane.ERROR_MESSAGE);
               }
               setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
               // Runs on both success and failure, so the progress row is always removed.
               hideProgress();
            }


         }).start();

      }
      catch (Exception e)
      {
         System.err.println(" THERE WAS A PROBLEM BACKING UP " + e);
         StringBuffer message = new StringBuffer();
         message.append("<html>There was a problem backing-up your project. Please ");
         message.append("<p>restart the program and try again. If this problem persists, ");
         message.append("<p>please report the following error to Meridian Imaging ");
         message.append("<p>").append(e.toString());
         com.torberel.utils.SwingUtils.showMessageLater(dialog, message.toString(),
                                             "Problem backing-up project",
                                             JOptionPane.ERROR_MESSAGE);
      }
   }


   private void restoreProject()
   {
      FileChooser restoreChooser = new FileChooser(backupFolder);
      // Accepts files and directories; the selected path is passed directly to extractArchive as
      // the archive.
      restoreChooser.setSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      restoreChooser.setApproveText("Restore");
      restoreChooser.setApproveTooltip("Restore the backup file you selected.");
      restoreChooser.setDialogTitle("Locate backup file to restore.");

      if (restoreChooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION)
      {
         // Stores the chosen backup file itself; the next chooser opens there, and extractArchive
         // below reads it through this field.
         backupFolder = restoreChooser.getSelectedFile();
         // Pattern is month, day, four-digit year, minutes, hours, seconds. The result names the
         // new project folder and is also written into the registry record.
         final String timestamp = new SimpleDateFormat("MMddyyyymmHHss").format(new Date());
         final File extractDir = new File(SystemPreferences.getProjectsDir(), timestamp);
         // Created before the worker starts; every failure path below that does not open a project
         // deletes it again.
         com.torberel.utils.FileUtils.createDirectory(extractDir);


         com.torberel.utils.SwingUtils.SwingWorker projectRestore =
          new com.torberel.utils.SwingUtils.SwingWorker()
         {
            public Object doInBackground()
            {
               try
               {
                  showProgress();
                  setCursor(new Cursor(Cursor.WAIT_CURSOR));
                  progressPanel.setStringPainted(true);
                  progressPanel.setString("Restoring Backup");
                  // Unpacks the backup into the new timestamp folder and reports progress through
                  // the same bar.
                  new com.torberel.utils.FileUtils().extractArchive(backupFolder, extractDir, (ProgressView) progressPanel);

                  ImageProject project = null;
                  try
                  {
                     project = ImageProject.openProject(extractDir, null, false, mainWindow);
                  }
                  catch (ImageProject.HaltOpenProjectException e)
                  {
                     setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                     return null;
                  }
                  catch (Exception e)
                  {
                     e.printStackTrace();
                     setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                     StringBuffer errorMsg = new StringBuffer();
                     errorMsg.append("<html>There was an error loading your project. Please try ");
                     errorMsg.append("<p>to load the project again. If the problem persists ");
                     errorMsg.append("<p>please notify Meridian Imaging of the following error: ");
                     errorMsg.append("<p>").append(e.toString());
                     com.torberel.utils.SwingUtils.showMessageLater(mainWindow, errorMsg.toString(), "Error Loading Project",
                                                         JOptionPane.ERROR_MESSAGE);
                     return null;
                  }
                  String labId = project.getLabId();
                  // A backup with no lab id falls back to the lab of the running main window.
                  if (labId == null)
                     labId = mainWindow.getLab().getLabId();

                  String projectLoc = project.getProjectName();
                  String originalName = projectLoc;

                  // A missing project name becomes empty, which the loop below treats like a
                  // clash, so the user is asked for a name.
                  if (projectLoc == null)
                     projectLoc = "";

                  boolean modified = false;

                  // Prompts until the name is unique and not blank. Pressing Cancel returns null,
                  // which ends the loop and leads to the cancel branch. For example, restoring
                  // "Smith" when "Smith" exists prompts again until a free name is typed.
                  while ((projectLoc != null) && (projectFolders.contains(projectLoc) || "".equals(projectLoc.trim())))
                  {
                     String possibleLocs = "<html>There is already an existing project named:";
                     possibleLocs += "<p><p>" + originalName + "<p><p> Please enter a new name for the restored project.";
                     projectLoc = JOptionPane.showInputDialog(dialog, possibleLocs, "Enter name for restored project", JOptionPane.QUESTION_MESSAGE);
                     if (projectLoc != null)
                        modified = true;
                  }

                  if (projectLoc != null)
                  {
                     // Only a renamed project is written back, so an unchanged backup is not saved
                     // again.
                     if (modified)
                     {
                        project.setProjectName(projectLoc);
                        project.saveProjectAsync();
                     }
                     projectFolders.add(projectLoc);
                     // Pidcis projects get their registry record written with an extra 1.1
                     // argument; all others use the shorter form.
                     if (project.isPidcis())
                        ProjectRegistry.writeProjectFile(projectLoc, timestamp, labId, project.getFileVersion(), 1.1);
                     else
                        ProjectRegistry.writeProjectFile(projectLoc, timestamp, labId, project.getFileVersion());

                     // Registers the restored project in the table through a registry reload.
                     refreshProjects();
                  }
                  else
                  {
                     // The progress row is hidden and shown again so it displays the cancel text
                     // while the extracted folder is deleted.
                     hideProgress();
                     showProgress();
                     progressPanel.setStringPainted(true);
                     progressPanel.setString("Canceling Restore");
                     com.torberel.utils.FileUtils.deleteDirectory(extractDir);
                  }
               }
               catch (IOException ioe)
               {
                  setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                  String message = "<html>There was a problem restoring your project. The file you ";
                  message += "<p>selected may not have been a " + ImageMain.appName + " backup file, or the ";
                  message += "<p>file itself may be corrupted. Please try again. If this problem ";
                  message += "<p>persists, please notify Meridian Imaging of the following error ";
                  message += "<p>" + ioe.toString();
                  com.torberel.utils.SwingUtils.showMessageLater(dialog, message, "Error Restoring Backup", JOptionPane.ERROR_MESSAGE);
                  com.torberel.utils.FileUtils.deleteDirectory(extractDir);
               }

               // Shared by the success and cancel paths and by the IOException path: restores the
               // cursor, hides progress and rebuilds the main window's menu bar.
               setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
               hideProgress();
               mainWindow.rebuildMenuBar();
               mainWindow.invalidate();
               mainWindow.validate();
               mainWindow.repaint();

               return null;
            }

         };

         projectRestore.execute();
      }
   }

   public JProgressBar getProgressBar()
   {
      // The progress widget is returned as a JProgressBar so callers outside this panel can drive
      // the same bar.
      return progressPanel;
   }

   private boolean hasWebAlbums(String project, File projectLoc)
   {
      // Web albums live in a WebAlbums subfolder of the project folder.
      File album = new File(projectLoc, "WebAlbums");
      if (album == null)
         return false;
      // listFiles returns null when the folder is missing or is not a directory; both count as no
      // web albums.
      File[] files = album.listFiles();
      if (files == null)
         return false;
      // Any entry at all, file or folder, counts as a web album.
      return files.length > 0;
   }

   public class MyFileFilter extends javax.swing.filechooser.FileFilter
   {
      public boolean accept(File file)
      {
         // Matches the ".backup" suffix case-insensitively, so "A.BACKUP" is accepted. Directories
         // are accepted only if their names end in that suffix.
         if (file.getName().toUpperCase().endsWith(".backup".toUpperCase()))
            return true;
         else
            return false;
      }

      public String getDescription()
      {
         return "Backup files";
      }
   }


   /**
    * Returns a writable backup folder, or null to abort. It loops until the folder exists and is a
    * directory, creating it or letting the user pick another along the way.
    */
   public File validateFolder(File backupFile)
   {
      String destination = backupFile.getAbsolutePath();
      // On macOS, paths starting with two backslashes or two slashes enter the loop even if they
      // exist. On other platforms such paths enter only when the folder is missing.
      while (!(backupFile.exists() && backupFile.isDirectory()) || (destination.startsWith("\\\\") && SystemPreferences.isMacOs)
             || (destination.startsWith("//") && SystemPreferences.isMacOs))
      {
         // Inside the loop, a network-style path is refused outright rather than offered for
         // creation.
         if (destination.startsWith("\\\\") || destination.startsWith("//"))
         {
            com.torberel.utils.SwingUtils.showMessageLater(dialog, "<html>PLEASE NOTE: You cannot backup projects accross the network. " +
                                                "<p>Please create the backup on your computer and copy to the " +
                                                "<p>networked computer.", "Can't write to network", JOptionPane.WARNING_MESSAGE);

            return null;
         }

         StringBuffer message = new StringBuffer();
         message.append("<html>The folder you selected :<p><p>").append(backupFile.getAbsolutePath()).append("<p><p>");
         message.append("does not exist. If you would like to make it into a new folder <p>");
         message.append("press \"Create Folder\" button. Press the \"New Location...\" <p>");
         message.append("button if you would like to select a different folder, or <p>");
         message.append("press \"Cancel\" to stop this operation");

         try
         {
            String[] options =
            {
               "Cancel", "Create Folder", "New Location..."
            };
            // Index 0 is Cancel, 1 is Create Folder and 2 is New Location, which is also the
            // default. Closing the pane returns -1, matches no case, and shows the prompt again.
            int choice = JOptionPane.showOptionDialog(mainWindow, message.toString(), "Create Folder?", JOptionPane.YES_NO_CANCEL_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
            dialogChoice = new Integer(choice);
            switch ( ((Integer) dialogChoice).intValue())
            {
               case 0: // this was cancel
                  return null;
               case 1: // create folder
                  // The mkdirs result is not checked; the loop condition tests the folder again
                  // and prompts once more if it still does not exist.
                  backupFile.mkdirs();
                  break;
               case 2: // they ask for new location, show a file chooser and check the chosen folder again
                  JFileChooser saveChooser = new JFileChooser(backupFolder);
                  saveChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                  saveChooser.setApproveButtonText("Select Folder");
                  saveChooser.setApproveButtonToolTipText("Select the folder you wish to place the backup into.");
                  saveChooser.setDialogTitle("Select a folder to place the backup into.");

                  if (saveChooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION)
                  {
                     // The picked folder replaces both the chooser start folder and the folder
                     // under test, and the loop checks it again from the top.
                     backupFolder = saveChooser.getSelectedFile();
                     backupFile = backupFolder;
                     destination = backupFile.getAbsolutePath();
                     break;
                  }
                  else
                     return null; // user canceled, so don't backup
            }
         }
         catch (Exception e)
         {
            System.err.println(" PROBLEM WAITING " + e);
            com.torberel.utils.SwingUtils.showMessageLater(mainWindow, "Problem with folder",
                                                "<html>There was a problem creating the folder to put the backup into. " +
                                                "<p>Please try again and select a different folder.",
                                                JOptionPane.WARNING_MESSAGE);
            // Any exception during prompting or folder creation aborts the backup with a warning.
            return null; // if there is a problem still, do not continue
         }
      }
      return backupFile;
   }

   /**
    * Table model that keeps its data in a plain array, which is replaced with a resized copy on
    * every insert or remove, and that fires the matching row event so the sorter and table update.
    */
   public class ProjectModel extends AbstractTableModel
   {
      /**
       * Protected so ProjectHostModel can replace the single column header with two.
       */
      protected String[] columnNames = null;
      /**
       * Each inner array is one row, and its first cell is an Entry or the placeholder text.
       */
      protected Object[][] rows = null;


      public ProjectModel(Object[][] tableData)
      {
         super();
         rows = tableData;
         columnNames = new String[1];
         columnNames[0] = "Project Name";
      }

      public boolean addRow(Object[] columns)
      {
         // Appending means inserting at index rows.length, which insertRow allows.
         return insertRow(rows.length, columns);
      }

      public boolean insertRow(int index, Object[] columns)
      {
         boolean retval = false;

         // Valid indexes run from 0 to rows.length inclusive; anything else returns false and
         // fires no event.
         if (index >= 0 && index <= rows.length)
         {
            // Example: with 3 rows, inserting at 1 gives new row 0 = old 0, row 1 = the copied
            // columns, and rows 2 and 3 = old 1 and 2. Old row arrays are reused, not copied.
            Object[][] temp = new Object[rows.length + 1][columns.length];
            for (int row = 0; row < temp.length; ++row)
            {
               if (row < index)
                  temp[row] = rows[row];
               else if (row == index)
                  System.arraycopy(columns, 0, temp[row], 0, columns.length);
               else // row > (new) index
                  temp[row] = rows[row - 1];
            }

            rows = temp;
            retval = true;
            // Tells listeners about the single new row so the view updates without a full reload.
            fireTableRowsInserted(index, index);
         }
         return retval;
      }

      public boolean removeLastRow()
      {
         // On an empty model the index is -1, so removeRow rejects it and returns false.
         return removeRow(rows.length - 1);
      }

      public boolean removeRow(int index)
      {
         boolean retval = false;

         // Valid indexes run from 0 to rows.length minus 1. Example: with 3 rows, removing 1
         // leaves old rows 0 and 2 as rows 0 and 1.
         if (index >= 0 && index < rows.length)
         {
            // The width of the new array is taken from row 0, which always exists because the
            // index check has passed.
            Object[][] temp = new Object[rows.length - 1][rows[0].length];
            for (int row = 0; row < rows.length; ++row)
            {
               if (row < index)
                  temp[row] = rows[row];
               else if (row > index)
                  temp[row - 1] = rows[row];
            }

            rows = temp;
            retval = true;
            fireTableRowsDeleted(index, index);
         }
         return retval;
      }

      public int getColumnCount()
      {
         return columnNames.length;
      }

      public int getRowCount()
      {
         return rows.length;
      }

      public String getColumnName(int col)
      {
         return columnNames[col];
      }

      public Object getValueAt(int row, int col)
      {
         return rows[row][col];
      }

      public Class getColumnClass(int c)
      {
         // Column 1 is always reported as String. Other columns take the class of row 0's value,
         // so column 0 reports Entry or String depending on whether the placeholder is showing.
         if (c == 1)
            return (new String()).getClass();
         else
            return getValueAt(0, c).getClass();
      }

      public boolean isCellEditable(int row, int col)
      {
         // Rows are read-only; all changes come through insertRow and removeRow.
         return false;
      }

      /**
       * Ignores edits, in keeping with isCellEditable returning false.
       */
      public void setValueAt(Object objVal, int row, int col)
      {}
   }

   /**
    * Two-column variant for host mode, adding the project location next to the name; row handling
    * is inherited unchanged.
    */
   public class ProjectHostModel extends ProjectModel
   {
      public ProjectHostModel(Object[][] tableData)
      {
         super(tableData);
         // Replaces the one-column header array set by the parent constructor, so getColumnCount
         // becomes 2.
         columnNames = new String[2];
         columnNames[0] = "Project Name";
         columnNames[1] = "Project Location";
      }
   }
}
