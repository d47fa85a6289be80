/*
 * A modal confirmation dialog that edits drop-shipping details kept on a FolioLayout, reusing its
 * layout fields as name, address lines, city, state and zip. populateContent copies the current
 * values into text fields and a state combo box. handleAction writes all six back only when the OK
 * command arrives, so any other command leaves the FolioLayout untouched.
 */
package com.torberel.core.design;

import com.torberel.core.ui.ConfirmDialog;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.HelpFrame;
import com.torberel.core.ui.PaneHandler;
import com.torberel.utils.MonthNames;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

public class DropShippingDialog extends ConfirmDialog
{
    private static final long serialVersionUID = 0;
    private static final String NAME_LABEL = "Name:";
    private static final String ADDRESS1_LABEL = "Address 1:";
    private static final String ADDRESS2_LABEL = "Address 2:";
    private static final String CITY_LABEL = "City:";
    private static final String STATE_LABEL = "State:";
    private static final String ZIP_LABEL = "Zip:";
    
    /**
     * Edited in place: the dialog keeps a reference to the layout and writes to it on OK.
     */
    FolioLayout shippingInfo;
    
    JTextField nameField;
    JTextField address1Field;
    JTextField address2Field;
    JTextField cityField;
    JTextField zipField;
    JComboBox stateCombo;
    
    public DropShippingDialog(PaneHandler parent,
                              HelpFrame help,
                              FolioLayout shipping)
    {
        
        super(parent, help, "Drop Shipping Information");
        
        shippingInfo = shipping;
        setModal(true);
        
    }
    
    protected void populateContent(FormPanel form)
    {
        
        // Columns alternate preferred-size content tracks with lineHeight gaps and end in a FILL
        // column that takes the leftover width, with hgap margins on both sides.
        form.setColumnSize(0, FormPanel.hgap);
        form.setColumnSize(1, TableLayout.PREFERRED);
        form.setColumnSize(2, FormPanel.lineHeight);
        form.setColumnSize(3, TableLayout.PREFERRED);
        form.setColumnSize(4, FormPanel.lineHeight);
        form.setColumnSize(5, TableLayout.PREFERRED);
        form.setColumnSize(6, FormPanel.lineHeight);
        form.setColumnSize(7, TableLayout.FILL);
        form.setColumnSize(8, FormPanel.hgap);
        
        form.setRowSize(0, FormPanel.hgap);
        form.setRowSize(1, TableLayout.PREFERRED);
        form.setRowSize(2, FormPanel.lineHeight);
        // TableLayout reads sizes above 1 as pixels, so this row is fixed at 300 pixels.
        form.setRowSize(3, 300.0);
        form.setRowSize(4, FormPanel.hgap);
        
        nameField = form.addTextField(NAME_LABEL, (String)null, "3,1", "1,1", 1);
        // Each field mirrors one FolioLayout property: name uses LayoutIden, the two address lines
        // use LayoutTitle and LayoutDescription, city uses LayoutFileName, state uses LayoutFormat
        // and zip uses LayoutStatus.
        nameField.setText(shippingInfo.getLayoutIden());
        
        address1Field = form.addTextField(ADDRESS1_LABEL, (String)null, "3,3", "1,3", 1);
        address1Field.setText(shippingInfo.getLayoutTitle());
        
        address2Field = form.addTextField(ADDRESS2_LABEL, (String)null, "3,5", "1,5", 1);
        address2Field.setText(shippingInfo.getLayoutDescription());
        
        FormPanel addressPanel = createChild();
        addressPanel.setColumnSize(0, TableLayout.PREFERRED);
        addressPanel.setColumnSize(1, FormPanel.lineHeight);
        addressPanel.setColumnSize(2, TableLayout.PREFERRED);
        
        // Values between 0 and 1 are fractions of the remaining height, so the first and last rows
        // split the spare space 60 to 40 around the fields.
        addressPanel.setRowSize(0, 0.6);
        addressPanel.setRowSize(1, FormPanel.lineHeight);
        addressPanel.setRowSize(2, TableLayout.PREFERRED);
        addressPanel.setRowSize(3, FormPanel.lineHeight);
        addressPanel.setRowSize(4, 0.4);
        
        cityField = addressPanel.addTextField(CITY_LABEL, (String)null, "0,2", "0,0", 1);
        cityField.setText(shippingInfo.getLayoutFileName());
        
        addressPanel.addPlainLabel(STATE_LABEL, "2,0");
        
        stateCombo = new JComboBox<>(MonthNames.getStateNames());
        
        // With no stored state the combo keeps its default selection, the first state name, and OK
        // then writes that name back.
        if ((shippingInfo.getLayoutFormat() != null) && (shippingInfo.getLayoutFormat().length() > 0))
        {
            
            // The loop does not break, so if a name appeared twice the last matching index would
            // be selected.
            for (int ii = 0; ii < stateCombo.getItemCount(); ++ii)
            {
                
                if (shippingInfo.getLayoutFormat().equals(stateCombo.getItemAt(ii)))
                {
                    
                    stateCombo.setSelectedIndex(ii);
                    
                }
                
            }
            
        }
        
        addressPanel.add(stateCombo, "2,2");
        
        zipField = addressPanel.addTextField(ZIP_LABEL, (String)null, "4,2", "4,0", 1);
        zipField.setText(shippingInfo.getLayoutStatus());
        
        form.add(addressPanel, "1,7,3,7");
        
    }
    
    protected void onDispose()
    {
        
    }
    
    protected void handleAction(ActionEvent event)
    {
        
        // Only OK copies the values back and sets the inherited state to 1; any other command
        // changes nothing here.
        if (okCommand.equals(event.getActionCommand()))
        {
            
            shippingInfo.setLayoutIden(nameField.getText());
            shippingInfo.setLayoutTitle(address1Field.getText());
            shippingInfo.setLayoutDescription(address2Field.getText());
            shippingInfo.setLayoutFileName(cityField.getText());
            shippingInfo.setLayoutFormat((String)stateCombo.getSelectedItem());
            shippingInfo.setLayoutStatus(zipField.getText());
            
            state = 1;
            
        }
        
    }
    
    protected void handleChange(ChangeEvent changeEvent)
    {
        
    }
    
    protected void onConfirm()
    {
        
    }
    
}
