/*
 * Shows the known projects in a sortable table, newest first, and, when remote hosts are
 * configured, a progress bar, a list of checked remote locations and a "local only" checkbox. The
 * constructors build the table from the registry's timestamp map and then register the panel as a
 * listener. Each later onProjectChecked call inserts rows for new entries at their date-ordered
 * position and advances the progress bar. The table model, knownProjects, tableEntries and
 * hasProjects are shared state kept in step by onProjectChecked, itemStateChanged and
 * buildTableRows.
 */
package com.torberel.client;

import com.torberel.client.network.PathEntry;
import com.torberel.client.network.VolumePathEntry;
import com.torberel.ui.TableSorter;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import info.clearthought.layout.TableLayout;

/**
 * Responsible for displaying the listing of known projects along with details.
 */
@SuppressWarnings("serial")
public class ProjectListPanel extends javax.swing.JPanel implements ProjectRegistry.RemoteProjectListener, java.awt.event.ItemListener
{   
   /** The text used to initialize the table with when the user has no projects available. */
   public static final String NO_PROJECTS_TEXT = "You have no projects.";
   
   /** The interface to the list of known projects.  Used to add events to when paths are validated. */
   private ProjectRegistry manager = null;    
   
   /** The cached map of Entires which are being displayed in the table. */
   private java.util.Map knownProjects = null;

   /** The JTable in which the user can view and pick projects. */
   private JTable projectTable = null;
   
   /** The JProgressBar shown while the table is being loaded. */
   private JProgressBar loadingBar = new JProgressBar();
   
   /** Whether or not there are any known Projects.  This parameter will be false if the table model holds only the NO PROJECTS text */
   private boolean hasProjects = false;
   
   /**
    * Scroll pane that holds the project table; it never shows a horizontal scroll bar.
    */
   private JScrollPane tableScroll = null;
   
   /** Whether or not the user has any remote locations.  Affects how projects are shown to the user, with or without their host. */
   private boolean hasRemoteLocations = false;

   /**
    * Sortable view created in createTable; projectTable refers to the same object once buildLayout
    * has run.
    */
   private JTable sortedTable = null;
   
   /**
    * Unsorted model under the sorter; it is a ProjectHostDateModel (3 columns) when remote
    * locations exist, otherwise a ProjectDateModel (2 columns).
    */
   private AbstractTableModel tableModel = null;
   
   //The variables used to show which remote project locations had already been queried for their Projects.
   private javax.swing.DefaultListModel loadedLocations = null;
   /**
    * Selection model of the table; addEntryRow shifts the selection so the same row stays selected
    * after an insert above it.
    */
   private javax.swing.DefaultListSelectionModel selectionModel = null;
   /**
    * Counts checked remote locations from 0 up to the number of remote hosts; it is null without
    * remote locations.
    */
   private JProgressBar remoteProgress = null;
   /**
    * Created only when remote locations exist, so the code that uses it runs only in that layout.
    */
   private JCheckBox localOnlyBox = null;
   
   /**
    * One TableEntry per project received from a remote check, including projects hidden by the
    * local-only filter, kept sorted by row index so they can be re-inserted in order.
    */
   private List tableEntries = new ArrayList();
   
   
   /**
    * The default constructor of a ProjectListPanel.
    * Makes use of the default project manager.
    */
   public ProjectListPanel()
   {
      // Must be set before buildLayout, since the layout, the column count and the model type all
      // depend on it.
      hasRemoteLocations = !( SystemPreferences.getRemoteHosts().size() == 0);
      manager = ProjectRegistry.createDefault();
      
      // The listener is registered only after the layout exists, because onProjectChecked writes
      // to the model, the checkbox and the progress widgets that buildLayout creates.
      buildLayout();
      
      manager.addListener(this);      
   }

   /**
    * Constructs a list of projects made using the given manager
    */
   public ProjectListPanel(ProjectRegistry manager)
   {
      // Same order as the default constructor: remote flag, then layout, then listener.
      hasRemoteLocations = !( SystemPreferences.getRemoteHosts().size() == 0);
      this.manager = manager;
      
      buildLayout();
      
      manager.addListener(this);
   }

   /**
    * Used to implement the RemoteProjectListener events.
    * When any of the possible locations are validated by the manager, their projects are loaded into the table and the remote loading progress is updated.
    */
   public void onProjectChecked(VolumePathEntry location, int status)
   {
      // Read on every call, so the progress text follows the current number of configured remote
      // hosts.
      int totalChecks = SystemPreferences.getRemoteHosts().size();
      
      String result = "";
      switch(status)
      {
         case 0: //Validated without error
         {
            result = "Success";
           
               // The registry's full map keyed by timestamp, which includes projects already in
               // the table; only keys missing from knownProjects are inserted.
               final HashMap timeMap = manager.getEntriesByTimestamp();       
               ArrayList timeList =  new ArrayList(timeMap.keySet());
               // Sorting ascending and then reversing puts the newest timestamp first, the same
               // order buildTableRows uses, so row equals the entry's position in that order.
               Collections.sort(timeList);
               Collections.reverse(timeList);
         
               //remove empty
               int row = 0;
               // The first real project replaces the placeholder row that buildTableRows adds when
               // no projects exist.
               if( (knownProjects.size() == 0) && (timeMap.size() != 0))
               {
                  ((ProjectDateModel)tableModel).removeLastRow();
                  hasProjects = true;
               }
               
               for( Object time: timeList)   
               {            
                  final ProjectRegistry.Entry entry =  (ProjectRegistry.Entry)timeMap.get( time);            
                  // Existing entries move down as newer ones arrive, so each stored index is
                  // refreshed to its current position; the match is by reference.
                  for( Object te: tableEntries)
                  {
                     if( ((TableEntry)te).getEntry() == entry)
                     {
                        ((TableEntry)te).setIndex(row);
                        break;
                     }
                  }
                  // Only timestamps not yet shown get a row; for example, if the old map held
                  // times 5 and 3 and the new map holds 7, 5 and 3, only 7 is inserted, at row 0.
                  if( !knownProjects.containsKey( time))
                  {                  
                     // With the local-only filter on, the entry is not shown but is still recorded
                     // below so unchecking the box can restore it.
                     if(!localOnlyBox.isSelected())
                     {
                        
                        addEntryRow( entry, row);                   
                        
                     }
                     
                     tableEntries.add(new TableEntry(entry, row) );
                     
                  }              
                  
                  row++;
               }     
               // Keeps tableEntries in index order so itemStateChanged re-inserts rows from top to
               // bottom.
               Collections.sort(tableEntries);
               // Snapshot of what has now been handled, used as the baseline for the next call.
               knownProjects = (Map)timeMap.clone();
            break;
         }
         
         // Statuses 1 and 2 only change the text added to the location list; the table is left
         // untouched.
         case 1: //Validated, but returned no Projects
         {
            result = "Empty";
            break;
         }
         case 2: //Could not validate project path
         {
            result = "Failed";
            break;
         }
      }
      
      // The list shows, for example, "host - Failed"; the location's toString supplies the first
      // part.
      loadedLocations.addElement( location + " - " + result);
      // Each call adds one step, so after 3 of 5 hosts the bar reads "3 out of 5 Remote Locations
      // Loaded".
      remoteProgress.setValue( remoteProgress.getValue() + 1);
      remoteProgress.setString( remoteProgress.getValue() + " out of " + totalChecks + " Remote Locations Loaded"); 
   }

   
   /**
    * Actually creates the layout of the Panel: the loading bar, the project table and, if there are remote locations, their loading status.
    */
   public void buildLayout()
   {
      // A single filling cell, so the loading bar takes the whole width of its panel.
      double[][] loadingSize = new double[][]{{TableLayout.FILL},{TableLayout.FILL}};
      JPanel loadingPanel = new JPanel(new TableLayout( loadingSize));
      loadingPanel.add( loadingBar, "0,0");      
      loadingBar.setPreferredSize( new java.awt.Dimension( 380, 22));
      loadingBar.setVisible( false);
      
      double[][] listSize;
      // Layout column 1 fills the width between zero-width borders; row 1 holds the loading panel,
      // a 1-pixel spacer follows, and row 3 holds the table.
      if(!hasRemoteLocations) 
      {
         listSize = new double[][]{{0, TableLayout.FILL, 0},{0, TableLayout.PREFERRED, 1, TableLayout.FILL, 0}};
      }
      else 
      {
         // Adds a 10-pixel gap and a preferred-height row 5 for the remote status panel.
         listSize = new double[][]{{0, TableLayout.FILL, 0},{0, TableLayout.PREFERRED, 1, TableLayout.FILL, 10, TableLayout.PREFERRED, 0}};
      }
      setLayout( new TableLayout( listSize));      
      // Cell constraints are "column,row" in the TableLayout grid defined above.
      add( loadingPanel, "1,1");
      projectTable = createTable();      
      tableScroll = new JScrollPane(projectTable);
      tableScroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      tableScroll.setBackground(Color.white);
      add(tableScroll, "1,3");      
      
      if( hasRemoteLocations)
      {         
         // Inner grid with 5-pixel margins: progress bar in row 1 (25 px), location list in row 3
         // (fills), checkbox in row 5 (15 px).
         double[][] remoteSize = new double[][]{{5,TableLayout.FILL,5},{5,25,5,TableLayout.FILL,5,15,5}};
         JPanel remoteProjectPanel = new JPanel( new TableLayout( remoteSize));
         int totalHosts = SystemPreferences.getRemoteHosts().size();
         remoteProgress = new JProgressBar(0,totalHosts);
         remoteProgress.setStringPainted( true);
         remoteProgress.setPreferredSize( new java.awt.Dimension( 300, 22));  
         remoteProgress.setString( "0 out of " + totalHosts + " Remote Locations Loaded");
         remoteProjectPanel.add( remoteProgress, "1,1");                 
         loadedLocations = new javax.swing.DefaultListModel();         
         JList listObject = new JList( loadedLocations);
         JScrollPane remoteScroll = new JScrollPane(listObject);
         remoteProjectPanel.add( remoteScroll, "1,3");
         
         // Starts in the saved preference state; itemStateChanged writes the new state back.
         localOnlyBox = new JCheckBox("Only show local projects", SystemPreferences.getOnlyShowLocalProjects());
         localOnlyBox.addItemListener( this);
         remoteProjectPanel.add( localOnlyBox, "1,5,c,c");
         
         
         remoteProjectPanel.setPreferredSize( new java.awt.Dimension( 200, 120));
         remoteProjectPanel.setBorder( new javax.swing.border.EtchedBorder());
         add( remoteProjectPanel, "1,5");         
      }
   }
   
   /**
    * Handles the local-only checkbox: when checked it removes every non-local row from the model,
    * and when unchecked it re-inserts the recorded remote entries at their stored indices, then
    * saves the preference.
    */
   public void itemStateChanged(java.awt.event.ItemEvent itemevent)
   {
      if( itemevent.getSource() == localOnlyBox)
      {         
         boolean selected = localOnlyBox.isSelected();
         
         if( selected)
         {          
            java.util.Collection indices = new ArrayList();
                        
            // Column 1 holds the location here because the checkbox exists only in the
            // three-column layout; the hasProjects guard skips the placeholder row.
            for( int rowCount = 0; hasProjects && rowCount < tableModel.getRowCount(); rowCount++)
            {
               //remove from view
               if( !((PathEntry)tableModel.getValueAt( rowCount, 1)).equals( SystemPreferences.localComputerLocation)) indices.add( new Integer(rowCount));                              
            }
            
            int removedCount = 0;      
            ProjectDateModel dateModel = (ProjectDateModel)tableModel;
            //sorted table
            for( java.util.Iterator it = indices.iterator(); it.hasNext();)
            {
               int row = ((Integer)it.next()).intValue();
               // Indices were collected in ascending order, and each removal shifts the later rows
               // up by one; for rows 1 and 3, row 1 is removed first and then row 3 - 1 = 2.
               dateModel.removeRow( row-removedCount);
               removedCount++;               
            }
         }
         else
         {
           //re-add all the rows
           for( java.util.Iterator it = tableEntries.iterator(); it.hasNext();)
           {
              // Entries are in ascending index order, so each insert lands at the position it had
              // in the full list.
              TableEntry te = (TableEntry)it.next();
              addEntryRow(te.getEntry(), te.getIndex());
           }
         }
         
         // Tells the sorter and the table to rebuild after the batch of row changes.
         tableModel.fireTableDataChanged();
         SystemPreferences.setOnlyShowLocalProjects( selected);
         
         SystemPreferences.saveSettings();
      }      
   }

   /**
    * Shows the loading bar.
    */
   public void showLoadingBar()
   {
      loadingBar.setVisible( true);
      loadingBar.repaint();
      repaint();
   }
   
   /**
    * Hides the loading bar.
    */
   public void hideLoadingBar()
   {
      loadingBar.setVisible( false);
      loadingBar.repaint();      
      repaint();
   }
   
   /**
    * Returns the Loading Progress Bar.
    */
   public JProgressBar getLoadingBar()
   {
      return loadingBar;
   }

   
   /**
    * Returns the JTable used to display the user's projects.
    */
   public JTable getTable()
   {
      return projectTable;
   }
   
   /**
    * Returns the File selected by the user in the project listing.
    * If no row is selected, null is returned.
    */
   public File getSelectedFile()
   {
      File file = null;
      
      // The row index is in view order and is read back through the table's own model, the sorter,
      // not the raw tableModel.
      int row = projectTable.getSelectedRow();
      if( row >= 0)
      {         
         // Column 0 holds the ProjectRegistry.Entry itself; the rendered name comes from its
         // toString.
         file = ((ProjectRegistry.Entry)projectTable.getModel().getValueAt(row, 0)).getFile();      
      }
      
      return file;
   }
   
   /**
    * Returns the location selected by the user in the project listing.
    * If no row is selected, null is returned.
    */
   public PathEntry getSelectedLocation()
   {
      PathEntry pe = null;
      
      int row = projectTable.getSelectedRow();
      if( row >= 0)
      {         
         pe = ((ProjectRegistry.Entry)projectTable.getModel().getValueAt(row, 0)).getLocation();      
      }
      
      return pe;
   }
   
   
   /**
    * Creates a model to store the known projects
    */
   private AbstractTableModel createTableModel()
   {
      // Data is built first because it sets hasProjects and knownProjects, which later events rely
      // on.
      Object[][] data = buildTableRows();      
      
      // The model's column count must match the row width built for the same hasRemoteLocations
      // value.
      return (hasRemoteLocations ? new ProjectHostDateModel( data) : new ProjectDateModel( data));      
   }
   

   /**
    * Creates a sortable JTable showing the known projects.
    */
   public JTable createTable()
   {            
      // tableModel is kept so rows can be inserted and removed directly, while the table shows it
      // through the sorter.
      tableModel = createTableModel();      
      TableSorter sorter = new TableSorter(tableModel);
      sortedTable = new JTable(sorter);
      sorter.setTableHeader(sortedTable.getTableHeader());
      
      sortedTable.setPreferredScrollableViewportSize( new Dimension(500,70));
      sortedTable.getTableHeader().setToolTipText("Click to specify sorting; Control-Click to specify secondary sorting");
      // Row 0 is selected from the start, so getSelectedFile returns the newest project without
      // any user action.
      selectionModel = new javax.swing.DefaultListSelectionModel(); 
      selectionModel.setSelectionInterval(0, 0);
      sortedTable.setSelectionModel(selectionModel);
      TableColumnModel cols = sortedTable.getColumnModel();
      
      // Widths are relative preferences; the column count here follows the model type chosen in
      // createTableModel.
      if( hasRemoteLocations)
      {
         cols.getColumn(0).setPreferredWidth(600);
         cols.getColumn(1).setPreferredWidth(300);
         cols.getColumn(2).setPreferredWidth(225);
      }
      else
      {
         cols.getColumn(0).setPreferredWidth(600);
         cols.getColumn(1).setPreferredWidth(255);
      }
      sortedTable.setGridColor(Color.white);
      return sortedTable;
   }

   /**
    * Builds the data array from the projects map based on their time stamps
    */
   private Object[][] buildTableRows()
   {      
      // Rebuilds rows from scratch and resets knownProjects, so it is the baseline that
      // onProjectChecked compares against.
      HashMap timeMap = manager.getEntriesByTimestamp();
      Object[][] data = null;
      
      knownProjects = (Map)timeMap.clone();
      if( timeMap.size() != 0) 
      {
         hasProjects = true;
         
         // Newest timestamp first: keys 3, 9 and 5 become the order 9, 5, 3.
         ArrayList timeList =  new ArrayList(timeMap.keySet());
         Collections.sort(timeList);
         Collections.reverse(timeList);
      
         // Width 3 with remote locations (entry, location, folder path), otherwise 2 (entry,
         // folder path).
         data = (hasRemoteLocations ? new Object[timeMap.size()][3] : new Object[timeMap.size()][2]);
         int row = 0;
         for( Object time: timeList)
         {
            ProjectRegistry.Entry entry =  (ProjectRegistry.Entry)timeMap.get( time);
            data[row][0] = entry;
            if( hasRemoteLocations)
            {
               data[row][1] = entry.getLocation();
               data[row][2] = entry.getFolderPath();
            }
            else { data[row][1] = entry.getFolderPath();}
            
            row++;
         }                           
      }
      else 
      {
         hasProjects = false;
         // One placeholder row holding NO_PROJECTS_TEXT, with the other cells empty, so the table
         // is never empty; onProjectChecked removes it later.
         data = (hasRemoteLocations ? new Object[1][3] : new Object[1][2]);
         data[0][0] = NO_PROJECTS_TEXT;  data[0][1] = "";
         if(hasRemoteLocations) data[0][2] = "";
      }

      return data;
   }
   
   /**
    * Inserts one project row at a model index and keeps the same selected row in view by moving
    * the selection down when the insert happens at or above it.
    */
   private void addEntryRow(ProjectRegistry.Entry entry, int row)
   {
      Object[] rowData = null;      
      // Read before the insert, because the insert shifts the rows below it.
      int selected = selectionModel.getMaxSelectionIndex();
      
      if( hasRemoteLocations)
      {
         rowData = new Object[3];
         rowData[0] = entry;
         rowData[1] = entry.getLocation();
         rowData[2] = entry.getFolderPath();
      }
      else 
      { 
         rowData = new Object[2];
         rowData[0] = entry;
         rowData[1] = entry.getFolderPath();         
      }
      
      ((ProjectDateModel)tableModel).insertRow(row, rowData);      
      
      // If no projects were known before, the row just added becomes the selection.
      if( knownProjects.size() == 0)
      {
         int zero = 0;
         selectionModel.setSelectionInterval(zero, zero);
      }
      else if( selected >= row)
      {
         // For example, if row 2 was selected and a row is inserted at 1, the selection moves to
         // 3.
         selected++;
         selectionModel.setSelectionInterval( selected, selected);
      }      
      
   }
   
   public boolean hasProjectEntries()
   { return hasProjects;}
   
   /**
    * Returns the manager of the known projects.
    */
   public ProjectRegistry getManager()
   { return manager;}
   
   
   /**
    * Thrown by insertRow when a new row's width differs from the existing rows.
    */
   private class IllegalRowSizeException extends RuntimeException
   {
      public IllegalRowSizeException() { super(); }
      public IllegalRowSizeException( String message) { super(message);}
      public IllegalRowSizeException( int requiredSize, int usedSize)
      {
         super( "Invalid row size: required size " + requiredSize + ", used size " + usedSize);
      }
   }
   
   /**
    * Same data handling with three column headings, matching the three-wide rows built when remote
    * locations exist.
    */
   private class ProjectHostDateModel extends ProjectDateModel
   {
      public ProjectHostDateModel( Object[][] d)
      {
         super(d);
         columnNames = new String[3];
         columnNames[0] = "Project Name";
         columnNames[1] = "Project Location";
         columnNames[2] = "Date Created";
      }
   }
   
   /**
    * Read-only array-backed model that supports inserting and removing rows, firing the matching
    * table events so the sorter and the view update.
    */
   private class ProjectDateModel extends AbstractTableModel
   {
      protected String[] columnNames = null;
      protected Object[][] data = null;
      
      public ProjectDateModel( Object[][] d)
      {
         super();
         data = d;
         
         columnNames = new String[2];
         columnNames[0] = "Project Name";
         columnNames[1] = "Date Created";
      }
       
        
      /**
       * Appending is an insert at index data.length, which the range check allows.
       */
      public boolean appendRow( Object[] row)
      {
         return insertRow( data.length, row);
      }
      
      /**
       * Returns false for an index outside 0..data.length; otherwise builds an array one row
       * longer and reports the insert.
       */
      public boolean insertRow( int index, Object[] row)
      {
         boolean result = false;
         
         if( index >= 0 && index <= data.length)
         {
            // Any width is accepted only when the table is empty.
            if( (data.length > 0) && (row.length != data[0].length) )
              throw new IllegalRowSizeException( data[0].length, row.length);
            
            // Each new row array has row.length cells; untouched positions then take the old row
            // arrays by reference, and only the inserted row is copied.
            Object[][] newData = new Object[data.length+1][row.length];
            // For 2 rows and index 1, the result is old row 0, the new row, then old row 1.
            for( int row2 = 0; row2 <= data.length; row2++)
            {
               if( row2 < index) newData[row2] = data[ row2];
               else if( row2 == index)
               {
                  System.arraycopy( row, 0, newData[ row2], 0, row.length);
               }
               else
               {
                  newData[row2] = data [row2-1];                  
               }
            }
            
            data = newData;
            fireTableRowsInserted( index, index);
            result = true;
         }
         
         return result;
      }
      
      /**
       * Removes the placeholder row that buildTableRows adds when no projects exist.
       */
      public boolean removeLastRow() { return removeRow( data.length-1);}  //This is done to remove the empty row
      
      /**
       * Returns false for an out-of-range row; otherwise copies every other row into an array one
       * shorter and fires the delete event.
       */
      public boolean removeRow( int row)
      {         
         boolean result = false;

         if( row >= 0 && row < data.length)
         {
            
            // Removing the only row leaves a zero-length array, so getRowCount becomes 0.
            Object[][] newData = new Object[data.length-1][data[0].length];  
            
            if(newData.length != 0)
            {
               for( int row2 = 0; row2 < data.length; row2++)
               {
                  if( row2 < row) newData[row2] = data[row2];
                  else if( row2 > row)
                  {
                     newData[row2-1] = data[row2];                     
                  }                  
               }
            }                        
                        
            data = newData;
            
            fireTableRowsDeleted(row,row);
            result =true;
         }
         
         return result;         
      }      
              
        public int getColumnCount() { return columnNames.length;}
        public int getRowCount() { return data.length;}
        public String getColumnName(int col) { return columnNames[col];}
        public Object getValueAt(int row, int col) { return data[row][col];}   
        /**
         * Column 1 always reports String; other columns report the class of row 0's value, so an
         * empty model would fail here.
         */
        public Class getColumnClass(int c)
        {
            if( c == 1)
               return (new String()).getClass();
            return getValueAt(0,c).getClass();
        }

        /**
         * Cells are never editable, and setValueAt ignores writes.
         */
        public boolean isCellEditable(int row, int col) { return false;}

        public void setValueAt(Object value, int row, int col) {}
   }
   
    /**
     * Links a project entry to its row index in the full date-ordered list, so entries hidden by
     * the local-only filter can be put back at the right place.
     */
    private class TableEntry implements Comparable
   {
      private ProjectRegistry.Entry entry = null;
      private int index = 0;
      
      public TableEntry( ProjectRegistry.Entry e, int i)
      {entry = e; index = i;}
      
      public ProjectRegistry.Entry getEntry() { return entry; }
      public int getIndex() { return index;}
      public void setIndex( int index) { this.index =index;}
      /**
       * Orders by index only; comparing with anything that is not a TableEntry returns 0.
       */
      public int compareTo( Object o)
      {
         int result = 0;
         
         if( o instanceof TableEntry)
         {
            TableEntry te= (TableEntry)o;
            result = index-te.index;
         }
         
         return result;
      }
   }
}
