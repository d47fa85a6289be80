/*
 * Collects drop-ship recipient details in a Swing dialog and writes each edit straight into the
 * OrderDetails object passed to the constructor, so there is no separate commit step. Text fields
 * and the state and service combos are bound through document and item listeners, and saved
 * recipients from the current order appear as checkboxes that refill those fields. Closing the
 * dialog by either button or the window frame hides it and then calls registerDialog on every
 * registered DropShipModified listener. Disposal is separate, through disposeDialog, after which
 * the instance can no longer be shown.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.utils.MonthNames;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class DropShipDialog implements DocumentListener,
									   ActionListener,
									   WindowListener,
									   ItemListener
{
	/**
	 * Callback run after the dialog hides, so the caller can read the updated OrderDetails.
	 */
	public interface DropShipModified
	{
		public void registerDialog();
	}
	
	private ArrayList listeners = new ArrayList();
	
	public void addListener(DropShipModified listener)
	{
		this.listeners.add(listener);
	}
	
	public void removeListener(DropShipModified listener)
	{
		this.listeners.remove(listener);
	}
	
	/**
	 * Called only from closeDialog, so listeners fire after the dialog is already hidden, in the
	 * order they were added.
	 */
	private void notifyListeners()
	{
		DropShipDialog.DropShipModified l = null;
		for(Iterator iter = this.listeners.iterator(); iter.hasNext();)
		{
			l = (DropShipDialog.DropShipModified)iter.next();
			l.registerDialog();
		}
	}
	
	
	/**
	 * Shared target of every listener below: the name, address, city, state, zip and service
	 * widgets store their values through this object's setOrderNumber, setCustomerName,
	 * setCustomerEmail, setCustomerPhone, setShippingAddress, setBillingAddress and setDescription
	 * respectively.
	 */
	private OrderDetails dropShip = null;
	
	private Window owner = null;
	private JDialog dialog = null;
	
	public DropShipDialog(Window owner,
			boolean modal,
			OrderDetails dropShip)
	{
		super();
		this.owner = owner;
		this.dropShip = dropShip;
		buildDialog(modal);
	}
	
	private void buildDialog(boolean modal)
	{
		// Any owner that is neither a JDialog nor a JFrame fails the cast in the else branch with
		// a ClassCastException.
		if(this.owner instanceof JDialog)
		{
			this.dialog = new JDialog((JDialog)this.owner, 
				"Drop Ship Information", modal);
		}
		else
		{
			this.dialog = new JDialog((JFrame)this.owner, 
					"Drop Ship Information", modal);
		}
		
		this.dialog.addWindowListener(this);
		this.dialog.getContentPane().add(buildPanel());
		this.dialog.setResizable(false);
		boolean isLabSix = "6".equals(ImageMain.instance.getLab().getLabId());
		// Lab "6" gets 70 more pixels because buildPanel gives rows 14 to 17 a non-zero height
		// only for that lab.
		this.dialog.setSize(450, isLabSix ? 485 : 415);
		this.dialog.setLocationRelativeTo(this.owner);
	}
	
	private ArrayList savedBoxes = null;
	private JTextField nameField = null;
	private JTextField address1Field = null;
	private JTextField address2Field = null;
	private JTextField cityField = null;
	private JComboBox stateBox = null;
	private JTextField zipField = null;
	
	/**
	 * constructs the main display of the dialog
	 */
	private JPanel buildPanel()
	{
		boolean isLabSix = "6".equals(ImageMain.instance.getLab().getLabId());
		
		// Rows are indexed from 0: the saved list is row 3, the fields use rows 5, 7, 9, 11 and
		// 13, the ship service combo row 15, Attach Invoice row 17 and the Save and Cancel buttons
		// row 19. Outside lab "6", rows 14 to 17 have height 0, so the service combo and Attach
		// Invoice button are added but take no space.
		double[][] size = {{10, 80, 65, 70, 120, TableLayout.FILL, 10},
						   {5, 35, 10, 100, 10, 25, 10, 25, 10, 25, 10, 25,10, 25, isLabSix ? 10 : 0, isLabSix ? 25 : 0, isLabSix ? 10 : 0, isLabSix ? 28 : 0, 10, 30, 10}};
		
		JPanel pnl=new JPanel(new TableLayout(size));
		
		String labelString = "<html><font size=5><b>Drop Shipping Information";
		if(SystemPreferences.isMacOs)
			labelString = "<html><font size=4><b>Drop Shipping Information";
		pnl.add(new JLabel(labelString),"1,1,5,1");
		
		//saved drop ship list
		double[][] savedSize = {{40, TableLayout.FILL, 40},
		                        {22, 2, 76}};
		JPanel savePanel = new JPanel(new TableLayout(savedSize));
		savePanel.add(new JLabel("<html><b>Saved Drop Shipping Information"), "1,0");
		
		//saved drop ship checkboxes
		int rowHeight = 22;
		double[][] panelSize = {{TableLayout.FILL}, {}};
		TableLayout panelLayout = new TableLayout(panelSize);
		JPanel listPanel = new JPanel(panelLayout);
		listPanel.setBackground(Color.WHITE);
		this.savedBoxes = new ArrayList();
		ArrayList savedShippings = ImageMain.instance.getProject().getCurrentOrder().getDropShipRecipients();
		int i = 0;
		for(Iterator iter = savedShippings.iterator(); iter.hasNext(); i++)
		{
			HashMap map = (HashMap)iter.next();
			String first = (String)map.get("drop-ship-first-name");
			String last = (String)map.get("drop-ship-last-name");
			String city = (String)map.get("drop-ship-city");
			String state = (String)map.get("drop-ship-state");
			
			// Inserting at index i while i counts up appends one 22-pixel row per saved recipient,
			// so the checkbox at position i lands in row i.
			panelLayout.insertRow(i, rowHeight);
			JCheckBox box = new JCheckBox(new StringBuffer().append(first).append(" ").
				append(last).append(" (").append(city).append(", ").append(state).
				append(")").toString());
			box.addActionListener(this);
			box.setName("drop_ship_checkbox");
			// The position in the recipients list, stored as text so actionPerformed can parse it
			// back and pass it to fillFields.
			box.setActionCommand(String.valueOf(i));
			// Selecting the first box here fires no ActionEvent, so its data is loaded by the
			// explicit fillFields(0, true) call after all fields exist; the fields would still be
			// null if that call ran inside this loop.
			this.savedBoxes.add(box);
			//preselect the first saved record
			if(i == 0)
				box.setSelected(true);
			listPanel.add(box, new StringBuffer().append("0,").append(i).toString());
		}
		listPanel.setBorder(new EtchedBorder());
		savePanel.add(new JScrollPane(listPanel), "1,2");
		pnl.add(savePanel, "1,3,5,3");
		
		//shipping name
		pnl.add(new JLabel("<html><font size=4>Name :"),"1,5");
		// Each field starts from the value already stored in dropShip; if a saved recipient
		// exists, fillFields then overwrites these, and its setText calls reach dropShip through
		// the document listeners.
		this.nameField = new JTextField(this.dropShip.getOrderNumber());
		this.nameField.getDocument().putProperty("name","setdsname");
		this.nameField.getDocument().addDocumentListener(this);
		pnl.add(this.nameField,"2,5,5,5");
		
		//shipping address 1
		pnl.add(new JLabel("<html><font size=4>Address 1 :"),"1,7");
		this.address1Field=new JTextField(this.dropShip.getCustomerName());
		this.address1Field.getDocument().putProperty("name","setdsaddress1");
		this.address1Field.getDocument().addDocumentListener(this);
		pnl.add(this.address1Field,"2,7,5,7");
		
		//shipping address2
		pnl.add(new JLabel("<html><font size=4>Address 2 :"),"1,9");
		this.address2Field=new JTextField(this.dropShip.getCustomerEmail());
		this.address2Field.getDocument().putProperty("name","setdsaddress2");
		this.address2Field.getDocument().addDocumentListener(this);
		pnl.add(this.address2Field,"2,9,5,9");
		
		//shipping city
		pnl.add(new JLabel("<html><font size=4>City :"),"1,11");
		this.cityField=new JTextField(this.dropShip.getCustomerPhone());
		this.cityField.getDocument().putProperty("name","setdscity");
		this.cityField.getDocument().addDocumentListener(this);
		pnl.add(this.cityField,"2,11,5,11");
		
		//state
		pnl.add(new JLabel("<html><font size=4>State :"),"1,13");
		this.stateBox = new JComboBox(MonthNames.getStates());
		// The blank first entry is what fillFields selects when clearing and what validateFields
		// rejects as "no State".
		this.stateBox.insertItemAt("", 0);
		this.stateBox.setName("dsstate");
		// The listener is attached before setSelectedItem, so the initial selection can fire
		// itemStateChanged and write the state back into dropShip; the service combo below is set
		// before its listener is attached, so its initial selection writes nothing.
		this.stateBox.addItemListener(this);
		this.stateBox.setSelectedItem(this.dropShip.getShippingAddress());
		pnl.add(this.stateBox,"2,13");
		
		//zip
		pnl.add(new JLabel("<html><font size=4>Zip :"),"3,13,r,f");
		this.zipField = new JTextField(this.dropShip.getBillingAddress());
		this.zipField.getDocument().putProperty("name", "setdszip");
		this.zipField.getDocument().addDocumentListener(this);
		pnl.add(this.zipField, "4,13");
		
		//preload if we have some saved drop ship instructions
		if(i > 0)
			fillFields(0, true);
		
		
		//shipping method
		pnl.add(new JLabel("<html>Ship Service :"),"1,15");
		String[] xRay = { "Express", "Ground" };
		JComboBox comboBox = new JComboBox(xRay);
		comboBox.insertItemAt("", 0);
		comboBox.setName("service");
		comboBox.setSelectedItem(this.dropShip.getDescription());
		comboBox.addItemListener(this);
		pnl.add(comboBox,"2,15,3,15");
		
		//panel to hold Attach Invoice button
		double[][] buttonPanelSize = {{.5, 120, .5},{TableLayout.FILL}};
		JPanel btnPnl = new JPanel(new TableLayout(buttonPanelSize));
		
		//attach invoice button
		JButton button = new JButton("Attach Invoice");
		button.addActionListener(this);
		button.setName("attachinvoice");
		btnPnl.add(button,"1,0");
		pnl.add(btnPnl,"1,17,5,17");
		
		
		//panel to hold Save/Cancel button
		double[][] cancelSaveSize = {{.5, 200, 20, 145, .5},{TableLayout.FILL}};
		JPanel saveCancelPanel = new JPanel(new TableLayout(cancelSaveSize));
		
		//cancel button
		button=new JButton("Do Not Drop Ship");
		button.setName("cancel");
		button.addActionListener(this);
		saveCancelPanel.add(button,"1,0");
		
		//save button
		button=new JButton("Save & Close");
		button.setName("saveandclose");
		button.addActionListener(this);
		saveCancelPanel.add(button,"3,0");
		pnl.add(saveCancelPanel,"1,19,5,19");
		
		return pnl;
	}
	
	/**
	 * Sets the visibility of the dialog without performing any
	 * additional visibility calculations
	 */
	public void setDialogVisible(boolean visible)
	{
		this.dialog.setVisible(visible);
	}
	
	/**
	 * Hides without disposing, so the caller can show the same dialog again with its current
	 * values.
	 */
	private void closeDialog()
	{
		setDialogVisible(false);
		notifyListeners();
	}
	
	public void disposeDialog()
	{
		// Nulls the reference, so any later setDialogVisible call throws a NullPointerException.
		this.dialog.dispose();
		this.dialog = null;
	}
	
	/**
	 * Handles notifying the listener
	 */
	public void insertUpdate(DocumentEvent de)
	{
		onTextChanged(de);
	}
	
	/**
	 * Handles notifying the listener
	 */
	public void removeUpdate(DocumentEvent de)
	{
		onTextChanged(de);
	}
	
	/**
	 * Handles notifying the listener
	 */
	public void changedUpdate(DocumentEvent de)
	{
		onTextChanged(de);
	}
	
	/**
	 * On text changed
	 */
	private void onTextChanged(DocumentEvent de)
	{
		// The "name" property set on each document in buildPanel selects which dropShip setter
		// receives the text; a document without it throws.
		String fieldName=(String)de.getDocument().getProperty("name");
		if(fieldName==null)
			throw new NullPointerException(
				"THE NAME OF A TEXT FIELD WAS NOT DEFINE FOR A DOCUMENT LISTENER");
		String value = null;
		try
		{
			// Reads the whole document, offsets 0 to its length, so each keystroke stores the
			// complete current text rather than the change.
			value = de.getDocument().getText(0, de.getDocument().getLength());
		}
		catch(BadLocationException ble)
		{
			SwingUtils.showMessageLater(this.owner, 
				new StringBuffer("<html>There was a problem ").append(
				"saving your Drop Ship Info. <p>").append("Please ").append(
				"notify Northwind Imaging of the folloing error : <p><p>").append(ble).
					toString(), "Error", JOptionPane.ERROR_MESSAGE); 
			return;
		}
			
		// Documents whose name matches none of these strings are read but their text is discarded.
		if(fieldName.equals("setdsname"))
			this.dropShip.setOrderNumber(value);
		else if(fieldName.equals("setdsaddress1"))
			this.dropShip.setCustomerName(value);
		else if(fieldName.equals("setdsaddress2"))
			this.dropShip.setCustomerEmail(value);
		else if(fieldName.equals("setdscity"))
			this.dropShip.setCustomerPhone(value);
		else if(fieldName.equals("setdszip"))
			this.dropShip.setBillingAddress(value);
	}
	
	/**
	 * Validates the entered fields
	 */
	private boolean validateFields()
	{
		boolean valid = true;
		String errMsg ="";
		// Checks run in a fixed order and stop at the first empty value, so only one message is
		// shown; address 2 and the ship service are never checked.
		if(this.dropShip.getOrderNumber().equals("")) 
		{
			valid = false;
			errMsg="Please enter a shipping Name.";
		}
		else if(this.dropShip.getCustomerName().equals("")) 
		{
			valid = false;
			errMsg="Please enter an Address in field 1.";
		}
		else if(this.dropShip.getCustomerPhone().equals("")) 
		{
			valid = false;
			errMsg="Please enter a City.";
		}
		else if(this.dropShip.getShippingAddress().equals("")) 
		{
			valid = false;
			errMsg="Please select a State.";
		}
		else if(this.dropShip.getBillingAddress().equals("")) 
		{
			valid = false;
			errMsg="Please enter a Zip Code.";
		}
		
		if(valid) return true;
		// The warning is shown later through SwingUtils, while false is returned at once so the
		// Save handler leaves the dialog open.
		SwingUtils.showMessageLater(this.owner,
									errMsg,
									"Incomplete",
									JOptionPane.WARNING_MESSAGE);
		return false;
	}
	
	/**
	 * Attaches a different invoice
	 */
	private void attachInvoice()
	{
		JFileChooser fileChooser=new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setApproveButtonText("Attach");
		fileChooser.setDialogTitle("Attach Invoice");
		if(fileChooser.showOpenDialog(this.dialog)!=JFileChooser.APPROVE_OPTION)
			return;
		File file=fileChooser.getSelectedFile();

		// A path typed into the chooser can name a file that does not exist; only an existing file
		// is stored on dropShip.
		if(!file.exists())
		{
			SwingUtils.showMessageLater((Component) this.dialog,
				"We could not file the file, please try again.",
				"Could not file file", JOptionPane.WARNING_MESSAGE);
			return;
		}
		this.dropShip.setOutputFile(file);
	}
	
	/**
	 * Fills in the shipping fields with the data for the specified
	 * checkbox if it is selected or with blank values if it is unselected
	 */
	private void fillFields(int index, boolean status)
	{
		ArrayList savedShippings = ImageMain.instance.getProject().getCurrentOrder().getDropShipRecipients();
		// An index past the end of the recipients list throws from get; a null entry with status
		// true leaves the fields unchanged.
		if(savedShippings.get(index)!=null && status)
		{
			HashMap map = (HashMap)savedShippings.get(index);
			String first = (String)map.get("drop-ship-first-name");
			String last = (String)map.get("drop-ship-last-name");
			String address1 = (String)map.get("drop-ship-address-1");
			String address2 = (String)map.get("drop-ship-address-2");
			String city = (String)map.get("drop-ship-city");
			String state = (String)map.get("drop-ship-state");
			String zip = (String)map.get("drop-ship-zip");
			// Joins first and last with one space, for example "Ann" and "Lee" give "Ann Lee"; a
			// missing part is appended as the text "null".
			this.nameField.setText(new StringBuffer().append(first).append(" ").
				append(last).toString());
			this.address1Field.setText(address1);
			this.address2Field.setText(address2);
			this.cityField.setText(city);
			this.stateBox.setSelectedItem(state);
			this.zipField.setText(zip);
		}
		else if(!status)
		{
			// Runs when the user unchecks a recipient; blank text and the blank state entry make
			// validateFields fail until new values are entered.
			this.nameField.setText("");
			this.address1Field.setText("");
			this.address2Field.setText("");
			this.cityField.setText("");
			this.stateBox.setSelectedItem("");
			this.zipField.setText("");
		}
	}
	
	
	public void itemStateChanged(ItemEvent ie)
	{
		Component source = (Component)ie.getSource();
		String name = source.getName();
		// Components without a name, such as text fields, are ignored here.
		if(name==null) return;
		
		if(name.equals("dsstate")) 
		{
			String s=(String)((JComboBox)ie.getSource()).getSelectedItem();
			this.dropShip.setShippingAddress(s);
		}
		else if(name.equals("service")) 
		{
			String serv=(String)((JComboBox)ie.getSource()).getSelectedItem();
			this.dropShip.setDescription(serv);
		}
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		Component c = (Component)ae.getSource();
		String name = c.getName();
		if(name.equals("saveandclose")) 
		{
			if(!validateFields()) return;
			// Set only after validation passes; the expedited flag records whether drop shipping
			// is used, and closing through the window frame leaves it unchanged.
			this.dropShip.setExpedited(true);
			closeDialog();
		}
		else if(name.equals("cancel")) 
		{
			this.dropShip.setExpedited(false);
			closeDialog();
		}
		else if(name.equals("attachinvoice"))
		{
			attachInvoice();
		}
		else if(name.equals("drop_ship_checkbox"))
		{
			JCheckBox selectedBox = (JCheckBox)ae.getSource();
			String index = selectedBox.getActionCommand();
			if(index == null)
				return;
			// Unchecking every other box makes the saved list behave like a radio group that can
			// also end with nothing checked.
			for(Iterator iter = this.savedBoxes.iterator(); iter.hasNext();)
			{
				JCheckBox box = (JCheckBox)iter.next();
				if(box != selectedBox)
					box.setSelected(false);
			}
			// Parses the index stored in buildPanel, so checkbox 2 reloads recipient 2 and
			// unchecking it clears all fields.
			fillFields(Integer.valueOf(index).intValue(), selectedBox.isSelected());
		}
	}
	
	public void windowClosing(WindowEvent we)
	{
		// Treats the frame's close control like Save or Cancel for listeners, but skips validation
		// and leaves the expedited flag as it was.
		closeDialog();
	}
	
	public void windowOpened(WindowEvent we)
	{
	}
	
	public void windowIconified(WindowEvent we)
	{
	}
	
	public void windowDeiconified(WindowEvent we)
	{
	}
	
	public void windowDeactivated(WindowEvent we)
	{
	}

	public void windowClosed(WindowEvent we)
	{
	}
	
	public void windowActivated(WindowEvent we)
	{
	}
}
