package com.torberel.client;

import com.torberel.client.projectionsales.ProjectionSalesPreferences;
import com.torberel.utils.Lab;
import com.torberel.utils.MonthNames;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import info.clearthought.layout.TableLayout;

/**
 * This dialog handles the selection of a lab. It will automatically source a
 * list of available labs.
 * <p>
 * It will also handle the creation of a new project.
 */
public class LabSelectionDialog implements ActionListener, WindowListener, FindLabsDialog.LabChooser
{
    protected JDialog dialog = null;
    protected ImageMain owner = null;
    protected ImageProject project = null;
    protected String projectPath = null;
    protected Map labMap = new HashMap();
    protected JComboBox labCombo = new JComboBox();
    /**
     * Signalled on Cancel, on the window's close button, or after a project is created; a failed
     * creation does not signal it.
     */
    protected CompletionHook closeHandler = new CompletionHook();
    protected boolean showDemoLab = true;
    
    /**
     * Creates and shows the modal lab selection dialog.
     * @param owner the main window
     * @param projectPath the path of the project to create
     * @param showDemoLab whether the demo lab is offered
     */
    public LabSelectionDialog(ImageMain owner, String projectPath, boolean showDemoLab)
    {
        this.owner = owner;
        this.project = owner.getProject();
        this.projectPath = projectPath;
        this.showDemoLab = showDemoLab;
        
        //initializing dialog
        dialog = new JDialog(owner, "Choose A Lab", true);
        dialog.addWindowListener(this);
        dialog.setResizable(false);
        // Content is built and the last-used lab selected before the dialog is shown, because
        // showing a modal dialog blocks.
        dialog.setSize(new Dimension(380, 245));
        
        //adding content to the dialog
        dialog.getContentPane().add(createContentPanel());
        
        //setting previous selected from preferences
        onLabSelected(SystemPreferences.getLastSelectedLab());
        
        //show dialog
        dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));
        // The dialog is modal, so this call blocks; the constructor returns only after the dialog
        // is disposed.
        dialog.setVisible(true);
    }
    
    /**
     * This will set the current selected lab to the give lab
     * @param id the id of the lab to select
     */
    public void onLabSelected(String id)
    {
        //loop through all comboBox items
        for(int i=0, count=labCombo.getItemCount(); i < count; i++)
        {
            Object item = labCombo.getItemAt(i);
            // id must not be null. An id with no match leaves the current selection unchanged.
            if((item instanceof Lab) && id.equals(((Lab)item).getLabId()))
            {
                labCombo.setSelectedIndex(i);
                // The first matching lab wins.
                break;
            }
        }
    }
    
    /**
     * Builds the main panel for the dialog.
     * @return the main panel
     */
    protected JPanel createContentPanel()
    {
        // In TableLayout, -2 means preferred size and a value between 0 and 1 is a fraction of the
        // leftover space, so l = .5 splits the spare width and height evenly on both sides.
        double b = 10, f = 40, c = TableLayout.PREFERRED, l = .5, d = 24, h = 28;

        // Nine columns and nine rows. A constraint "c1,r1,c2,r2" spans cells, so the title covers
        // columns 1 to 7, the label and combo share row 3 (24 px), row 5 is an empty 28 px band
        // and the buttons sit in row 7.
        double[][] size = {{b,l,f,c,    140,     120,  f,l,b},
                           {b,f,l,d,    b,       h,    l,h,b}};
        
        JPanel panel = new JPanel(new TableLayout(size));
        panel.add(new JLabel("<html><font size=+1><b>Choose A Lab"), "1,1,7,1");//title
        panel.add(new JLabel("Labs :"), "2,3"); //lab label
        // This must come before onLabsChanged, which fills whatever labCombo refers to at that
        // moment.
        labCombo = new JComboBox(); 
        onLabsChanged(); //load labs
        panel.add(labCombo, "3,3,6,3");
        
        // Column 0 fills, which pushes the buttons to the right edge. They read Cancel, Find More
        // Labs, Add Images by column, whatever order they are added in.
        double[][] bSize = {{TableLayout.FILL,80,b,128,b,120},{TableLayout.FILL}};
        JPanel bPanel = new JPanel(new TableLayout(bSize));
        JButton btn = new JButton("Find More Labs");
        btn.addActionListener(this); btn.setActionCommand("findlabs");
        bPanel.add(btn ,  "3,0");
        btn = new JButton("Cancel");
        btn.addActionListener(this); btn.setActionCommand("cancel");
        bPanel.add(btn, "1,0");
        btn = new JButton("Add Images >");
        btn.addActionListener(this); btn.setActionCommand("addimages");
        bPanel.add(btn, "5,0");
        panel.add(bPanel, "1,7,7,7");
        
        return panel;
    }
    
    /**
     * Returns the known labs.
     * @return an arraylist of labs
     */
    protected ArrayList getLabs()
    {
        // A new list copies the values, so removing the demo lab or sorting below leaves the map
        // from Lab.getLabs() untouched.
        return new ArrayList(Lab.getLabs().values()); 
    }
    
    /**
     * This will rebuild and sort the current labcombo.
     */
    public void onLabsChanged()
    {
        // The combo is cleared first so repeated calls do not duplicate entries.
        labCombo.removeAllItems(); //remove all
        ArrayList labs = getLabs(); //load the list
        
        // Guards against an override of getLabs that returns null; the combo is then left empty.
        if(labs != null)
        {
            if(!showDemoLab)//Remove demo labs
                for(Iterator it = labs.iterator(); it.hasNext();)
                {
                    Lab lab = (Lab)it.next();
                    // Id "1" is treated as the demo lab here and in createProject.
                    if(lab.getLabId().equals("1"))
                    {
                        labs.remove(lab);
                        // The break is required: the list is changed outside the iterator, so
                        // another next() would throw ConcurrentModificationException. Only the
                        // first lab with id "1" is removed.
                        break;
                    }
                }
                
            // Lab must be Comparable for this sort.
            Collections.sort(labs);
            
            for(Iterator it = labs.iterator(); it.hasNext();)
                labCombo.addItem(it.next());
        }
    }
    
    /**
     * This will create a project with the selected lab.
     */
    protected void createProject()
    {
        //ensure an object is selected
        Object obj = labCombo.getSelectedItem();
        // A null or non-Lab selection falls through to the prompt below.
        if((obj != null) && (obj instanceof Lab))
        {
            Lab lab = (Lab)labCombo.getSelectedItem();
            if(lab.getLabId().equals("1"))
            {
                //Demo Lab
                String m = "<html>PLEASE NOTE: The Demo Lab is for demo purposes only, and <p>" +
                           "you will not be able to create orders with this project. <p><p>" +
                           "Please press the Find More Labs button if you would like <p>" +
                           "locate a lab to send orders to.";
                String[] btns = {"Cancel", "Continue"};
                int opt = JOptionPane.showOptionDialog(dialog, m, "Demo Lab Warning", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, btns, btns[1]);
                // Button index 0 is "Cancel" and showOptionDialog returns the chosen index, so
                // YES_OPTION (0) means Cancel. Closing the warning returns CLOSED_OPTION (-1) and
                // proceeds as Continue.
                if(opt == JOptionPane.YES_OPTION)
                    return;
            }
            
            //set preferences
            SystemPreferences.setLastSelectedLab(lab.getLabId());
            // The lab choice is saved before the project exists, so it is kept even if creation
            // below fails.
            SystemPreferences.saveSettings();
            
            //Create the lab preference for the projection sales tool
            if(ImageMain.isProjectionTool)
            {
                // The catalog file is the lab id plus ".lab"; for example id 42 gives 42.lab in
                // the catalog directory.
                File file = new File(SystemPreferences.getLabCatalogDir(), lab.getLabId() + ".lab");
                ProjectionSalesPreferences.setNewProjectLab(file);
                ProjectionSalesPreferences.save();
            }
            
            //apply the lab to the owner
            owner.setLab(lab);
            
            //create project
            try
            {
                // The wait cursor is reset on both the success path and the exception path.
                dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                ImageProject project =  ImageProject.createProject(projectPath);
                
                //save the project
                project.saveProjectAsync();
                
                //initialize availableSize for project
                project.getAvailableSizes(true);
               
                //Add default groups
                String[] groupNames = SystemPreferences.getDefaultGroupNames();
                // Groups are created from the last name to the first; a null array adds no groups.
                if(groupNames != null)
                    for(int i=groupNames.length-1; i >= 0; i--)
                        project.createGroup(groupNames[i]);
                
                
                //Open the project
                String m = owner.lockProject(project);
                // Only an empty string is treated as a lock failure; null or any other text goes
                // on without a message.
                if(m != null && m.equals(""))
                {
                    m = "<html>We were unable to acquire a lock on the project. This is most <p>" +
                    "likely because the operating system does not support the type <p>" +
                    "of file lock we are trying to acquire. <p><p>" +
                    "Before continuing, please make sure all open instances of this <p>" +
                    "project are closed (including on other computers if this computer <p>" +
                    "is being used as a server), as this can potentially corrupt the <p>" +
                    "project.";

                    SwingUtils.showMessageLater((Component) dialog, (Object) m, "Unable to Lock Project", 2);
                }
                
                owner.rebuildMenuBar();
                owner.invalidate();
                owner.validate();
                owner.repaint();
                
                //close this dialog
                dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                // The dialog is disposed before the add-images step opens and before the close
                // handler is signalled.
                dialog.dispose();
                
                //open addimages dialog
                (new ProjectWindowOpener(owner, project)).getImportQueue().start();
                
                closeHandler.signal();
            }
            catch(Exception e)
            {
                // On failure the dialog stays open and closeHandler is not signalled, so the user
                // can retry or cancel. The saved lab preference is not rolled back.
                dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                String m = "<html>There was a problem creating the new project. <p>" +
                    "Please close and then open " +ImageMain.appName +" and then try <p>" +
                    "to add the project again. If this problem persists please <p>" +
                    "notify Brightlane Imaging of the issue.";
                SwingUtils.showMessageLater((Component) dialog, (Object) m, "Problem creating project", 2);
            }
            
        }
        else //no item selected
        {
            String m = "<html>Please select a lab from the dropdown box. If no <p>" +
                       "labs are avaiable, please press the Find More Lab <p>" +
                       "button to find additional labs.";
            SwingUtils.showMessageLater((Component) owner, (Object) m, "Please choose a lab", 2);
        }
    }
    
    /**
     * Checks if a connection to the internet can be established.
     * @return true if a connection to the Internet is fount, otherwise false.
     */
    protected boolean checkInternet()
    {
        // Loops until a connection is found or the user picks Cancel; the cursor is reset on both
        // exits.
        dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        
        do 
        {
            //check for connection
            if (MonthNames.hasInternetConnection())
            {
                dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                return true;
            }
            
            String m = "<html>Please make sure you are connected to the Internet and press the <p>" +
                       "\"Continue\" button. If you are connected to the Internet and you keep <p>" +
                       "receiving this message, you may need to restart the program for it to detect <p>" +
                       "your connection.";

            String[] btns = {"Cancel", "Continue"};
            int opt =  JOptionPane.showOptionDialog(dialog, m, "Please connect to the Internet", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, btns, btns[1]);
            // Index 0 is "Cancel", so YES_OPTION (0) means Cancel. Closing the prompt returns -1
            // and runs the check again.
            if(opt == JOptionPane.YES_OPTION)
            {
                dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                return false;
            }
        }while(true);
    }
    
    /**
     * Closes the dialog and notifies the close handler.
     */
    protected void closeDialog()
    {
        // Owner controls are locked before disposal. This runs for both Cancel and the window
        // close button.
        owner.lockUi();
        owner.disableDesignerControls();
        dialog.dispose();
        
        //Inform listeners
        closeHandler.signal();
    }
    
    /**
     * A callback aiding in determining close status for the dialog.
     * @return the CompletionHook
     */
    public CompletionHook getCloseHandler()
    {
        return closeHandler;
    }
    
    /**
     * This acts as the handler for the option buttons.
     * @param event 
     */
    public void actionPerformed(ActionEvent event)
    {
        String cmd = event.getActionCommand();
        
        //return if null
        if(cmd == null)
            return;
        
        // FindLabsDialog opens only once a connection is confirmed; Cancel on the prompt does
        // nothing further.
        if(cmd.equals("findlabs")) //find more labs
        {
            //check if there is an Internet connection
            if(checkInternet())
                new FindLabsDialog(owner, this);    
        }
        else if(cmd.equals("cancel")) //cancel
        {
            closeDialog();
        }
        else if(cmd.equals("addimages")) //add images
        {
            createProject();
        }
    }
    
    /**
     * This will close the dialog.
     * @param event 
     */
    public void windowClosing(WindowEvent event)
    {
        // Closing the window is handled the same way as Cancel.
        closeDialog();
    }

    /**
     * Unused
     * @param event 
     */
    public void windowIconified(WindowEvent event) {}

    /**
     * Unused
     * @param event 
     */
    public void windowDeiconified(WindowEvent event) {}

    /**
     * Unused
     * @param event 
     */
    public void windowOpened(WindowEvent event) {}

    /**
     * Unused
     * @param event 
     */
    public void windowDeactivated(WindowEvent event) {}

    /**
     * Unused
     * @param event 
     */
    public void windowActivated(WindowEvent event) {}

    /**
     * Unused
     * @param event 
     */
    public void windowClosed(WindowEvent event) {}
}
