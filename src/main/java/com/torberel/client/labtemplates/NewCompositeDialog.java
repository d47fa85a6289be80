/*
 * Modal dialog that asks for a name and size for a new composite built from a lab product.
 * showDialog lays out the name, width and height fields and the buttons, and gets its defaults
 * from the inherited prepareDefaults. submit runs the base submit first and then may show a
 * reminder about saving, which the user can switch off for good. createComposite supplies a
 * TemplateDocument as the composite the base dialog works with.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.CompositeDialog;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import info.clearthought.layout.TableLayout;

public class NewCompositeDialog extends CompositeDialog {
    
    public NewCompositeDialog(CompositeEditor listener, JFrame frame, ImageProject ip, String w, String h) {
        super(listener,frame,ip,w,h);
    }

    @Override
    protected void showDialog(String w, String h) 
    {
        // The dialog is modal, so setVisible(true) at the end of this method blocks until the
        // dialog is closed.
        dialog = new JDialog(owner, "New Composite", true);

        double editFieldHeight = 30;
        double pictureHeight = 45;
        
        // Mac Os formatting
        if(SystemPreferences.isMacOs==true){
            editFieldHeight = 45;
            pictureHeight = 55;
        }
        
        // Components are placed by "col,row" or "col1,row1,col2,row2" indices into these arrays.
        // Rows 5 and 6 have size 0, so the width and height fields in row 5 take no height but
        // still hold their values.
        double[][] sizes = new double[][]{ 
            {
            10, 75, 5, 40, 15, pictureHeight, 5, 40, 5, 40, TableLayout.FILL, 10
        }, 
        {
            10, 40, 15, 22, 15, 0, 0, editFieldHeight, 20, 28, 10
        }};
        
        Container pane = dialog.getContentPane();
        pane.setLayout(new TableLayout(sizes));
        
        pane.add(new JLabel("<html><font size=5>Create New Composite Product"),"1,1,10,1");
        pane.add(new JLabel("Name :", JLabel.RIGHT), "1,3");
        
        // This fills defaultName, defaultWidth and defaultHeight, so it must run before the text
        // fields are built from them.
        prepareDefaults();
        nameField = new JTextField(defaultName);
        nameField.selectAll();
        pane.add(nameField, "3,3,9,3");
        // Enter button pressed
        ((JPanel)pane).getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "VK_ENTER");
        ((JPanel)pane).getActionMap().put("VK_ENTER", new AbstractAction() {
               // Enter is bound with WHEN_IN_FOCUSED_WINDOW, so pressing it in any field calls
               // submit() directly.
               public void actionPerformed(ActionEvent e) {
                   submit();
               }
        });
        
        // A null width or height from the caller falls back to the default, and a non-null value
        // is shown as given.
        if (w == null) w = defaultWidth;
        pane.add(new JLabel("*Width:", JLabel.RIGHT), "1,5");
        widthField = new JTextField(w);
        widthField.selectAll();
        pane.add(widthField, "3,5");
        if (h == null) h = defaultHeight;
        pane.add(new JLabel("*Height:", JLabel.RIGHT), "5,5");
        heightField = new JTextField(h);        
        heightField.selectAll();
        pane.add(heightField, "7,5");
        
        pane.add(new JLabel("<html>Enter in a name for the new composite image you will be "
                + "creating from the select lab product."), "1,7,10,7");

        // The two 0.5 columns split the leftover width equally, which centres the Cancel and
        // Create buttons.
        double[][] sizes2 = new double[][]{ 
            {0.5, 100, 10, 140, 0.5}, 
            {TableLayout.FILL
        }};
        JPanel buttonPanel = new JPanel(new TableLayout(sizes2));
        
        JButton b = new JButton("Cancel");
        b.setActionCommand("cancel");
        b.addActionListener(this);
        buttonPanel.add(b, "1,0");
        
        b = new JButton("Create Composite");
        b.setActionCommand("create");
        b.addActionListener(this);
        buttonPanel.add(b, "3,0");
        pane.add(buttonPanel, "1,9,10,9");
        
        // The dialog gets a fixed size and is not resizable, so the row heights above must fit
        // inside it.
        int dialogHeight = 225;
        
        // Taller dialog on Mac OS
        if(SystemPreferences.isMacOs==true){
            dialogHeight = 240;
        }
        
        dialog.setSize(370, dialogHeight);
        dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));
        dialog.setResizable(false);
        dialog.setVisible(true);
    }
    
    @Override
    protected void submit() {
        // The base submit runs first, so the reminder below appears only after the base handling
        // has finished.
        super.submit();
        
        /* If this message was disabled, then continue */
        if (!SystemPreferences.getShowNewLabProductSaveMessage()) return;
        
        String msg = "<html>Once you have finished building your composite <br>" +
                     "press the Save button in the upper left hand of<br>the screen.";
        String options[] = new String[] {"OK"};
                    
        // Because there is a single "OK" option, the chosen option is never read, and only the
        // checkbox state in result[1] matters.
        Object result[] = SwingUtils.showOptionDialogWithCheckbox(owner, msg, "Save when finished",
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, 
                "OK", "Don't show this message again");
        
        /* Based on the option, change the preference */
        if (((Boolean)result[1]).booleanValue()) {
            // The preference is turned off and saved straight away, so this reminder is skipped on
            // later submits for as long as the saved setting holds.
            SystemPreferences.setShowNewLabProductSaveMessage(false);
            SystemPreferences.saveSettings();
        }
    }
    
    @Override
    protected TemplatePanel2 createComposite() {
        // A TemplateDocument is bound to the current project and the editor listener passed to the
        // constructor.
        return new TemplateDocument(project, listener);
    }
}
