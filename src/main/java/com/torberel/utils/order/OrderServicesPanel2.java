/*
 * Builds a panel of service toggle buttons grouped under bold headings for an order. The
 * constructor asks the context for one display option per service and indexes them by group name.
 * It then lays them out inside a scroll pane and resets each option's state. Options that share a
 * non-zero selection mode become mutually exclusive, and required options start selected. Later,
 * print-size changes are forwarded to every option, and registered listeners can be handed the
 * full option list.
 */
package com.torberel.utils.order;

import info.clearthought.layout.TableLayout;
import com.torberel.client.OrderProcessor;
import com.torberel.ui.ScrollablePanel;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.Lab;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public class OrderServicesPanel2 extends JPanel implements OrderOption2.ServiceDisplay {

	/**
	 * Listeners that notifySelectedServices passes the whole services list to. Registering the
	 * same listener twice makes it receive each call twice.
	 */
	protected ArrayList selectedServices = new ArrayList();
	
	public void addSelectedService(FinishingServicesDialog.OrderServicesSelected s) {
		selectedServices.add(s);
	}
	
	public void removeSelectedService(FinishingServicesDialog.OrderServicesSelected s) {
		selectedServices.remove(s);
	}
	
	protected void notifySelectedServices() {
		Iterator it = selectedServices.iterator();
		FinishingServicesDialog.OrderServicesSelected s = null;
		while (it.hasNext()) {
			s = (FinishingServicesDialog.OrderServicesSelected)it.next();
			s.applyServices(services);
		}
	}
	
	/**
	 * Maps a group name to the options in that group. serviceNames keeps the names in first-seen
	 * order, because HashMap iteration has no order, so headings follow the order the context
	 * listed the services.
	 */
	private HashMap servicesByName = new HashMap();
	private ArrayList serviceNames = new ArrayList();
	private ArrayList pendingServices = new ArrayList();
	private ArrayList serviceBuffer = new ArrayList();

	protected ArrayList services = new ArrayList();
	protected Lab context = null;
	protected OrderProcessor repository = null;
	private JScrollPane scrollPane = null;
	private HashMap servicePrints = new HashMap();  // <OrderOption2, ArrayList<PrintSize>> <service, print sizes>
	private JDialog dialog = null;
	private Window owner = null;
	
	public OrderServicesPanel2(Lab context, Window owner, OrderProcessor repository) {
		this.context = context;
		this.repository = repository;
		this.owner = owner;
		loadServices();
		
	}
	
	/**
	 * The order matters: indexServices needs the freshly built services, and buildServicePanel
	 * (called from buildLayout) reads the index that indexServices fills.
	 */
	protected void loadServices() {
		services = context.buildServiceDisplays(this, repository);
		indexServices();
	

		buildLayout();
		
		refresh();
		repaint();
		if (dialog != null)
			dialog.setVisible(true);		
	}
	
	private void buildLayout() {
		// -1 fills the remaining space
		double[][] sizes = {
				{0, TableLayout.FILL, 0}, // columns
				{0, 0, 0, TableLayout.FILL, 0}
		}; 
       setLayout(new TableLayout(sizes));
		
		String str = "<html>PLEASE NOTE: All the services you select below will be applied to the specific print selected unless otherwise specified.";
			
		// Cell 1,3 is the only FILL column and row, so the scroll pane takes all the space; the
		// zero-size rows and columns around it add no margin.
		JScrollPane scrollPane = new JScrollPane(buildServicePanel());
		scrollPane.getViewport().setBackground(getBackground());
		add(scrollPane, "1,3");

		//	create the dialog
		if (dialog != null) {
			if (owner instanceof Dialog)
				dialog = new JDialog((Dialog)owner, "Order Services", true);
			else 
				dialog = new JDialog((Frame)owner, "Order Services", true);
			dialog.getContentPane().add(this);
			dialog.setSize(450, 500);
			dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));
		}
	}
	
	/**
	 * Rows are appended after a zero row and a 10-pixel spacer, so rownum starts at 2. For a group
	 * with two options: row 2 is the heading (22), row 3 a half spacer (5), rows 4 and 5 the
	 * buttons, row 6 a spacer (10), and the next group starts at 7.
	 */
	private JPanel buildServicePanel() {
		HashMap toggles = new HashMap();	// <String, ButtonGroup> <name of button group, button group>
        double buttonHeight = 22;
        double headingHeight = 28;
		double spacerHeight = 10;
        double[][] sizes = {
        		{10, 15, TableLayout.PREFERRED, TableLayout.FILL, 15}, // columns (-2 preferred size, -1 fill)
				{0, spacerHeight}
		}; 
        TableLayout layout = new TableLayout(sizes);
        JPanel servicePanel = new ScrollablePanel(layout);
		ArrayList n = null;
		JLabel heading = null;
		int rownum = 2;	
		Iterator it = serviceNames.iterator();
		boolean rowAdded = false;			// if true then there is at least button in the row to be displayed.
		while (it.hasNext()) {
			n = (ArrayList)servicesByName.get(it.next());
			heading = null;
			if (n.size() > 0) {
				String name = ((OrderOption2)n.get(0)).getServiceInfo().getGroup();
				heading = new JLabel("<html><font size=4><b>"+name);
		       	layout.insertRow(rownum, buttonHeight);
				servicePanel.add(heading, "1,"+rownum+",2,"+rownum);
				rownum++;
		       	layout.insertRow(rownum, spacerHeight/2);
				rownum++;
			}
			rowAdded = false;
			Iterator it2 = n.iterator();
			OrderOption2 o = null;
			while (it2.hasNext()) {
				rowAdded = true;	// at least 1 option to display (so don't delete heading)
				o = (OrderOption2)it2.next();
		       	layout.insertRow(rownum, buttonHeight);
				servicePanel.add(o.getButton(), "2,"+rownum);
				servicePanel.add(o.getButton(), "2,"+rownum);
				// Options with the same non-zero selection mode share one ButtonGroup, so
				// selecting one clears the others; mode 0 leaves the button independent.
				if (o.getSelectionMode() != 0)
					addToButtonGroupByIndex(o.getButton(), o.getSelectionMode(), toggles);
				if (o.isRequired()) {
					o.getButton().setSelected(true);
					o.syncItems();
				}
				rownum++;
			}
			if (rowAdded) { 
				layout.insertRow(rownum, spacerHeight);
				rownum++;
			} else {
				// Steps back to the half-spacer row and sets it to zero height, removes the
				// heading, then moves rownum back to the heading row so the next group's rows are
				// inserted there.
				rownum--;
				servicePanel.remove(heading);
				layout.setRow(rownum, 0);
				rownum--;
			}
		}
		return servicePanel;
	}
	
	/**
	 * For each active option, appends its code to the entry of every print size it covers, joined
	 * with "--". Codes A and B that both cover one size give "A--B", in HashMap iteration order.
	 */
	public void buildPrintSummary() {
		HashMap summary = new HashMap();	// <PrintSize, StringBuffer>  <print size, service codes>
		Iterator it = servicePrints.entrySet().iterator();
		Map.Entry entry = null;
		StringBuffer sb = null;
		while (it.hasNext()) {
			entry = (Map.Entry)it.next();
			if (((OrderOption2)entry.getKey()).isActive())
				for (PrintSize printSize: (ArrayList<PrintSize>) entry.getValue()) {
					sb = (StringBuffer)summary.get(printSize);
					if (sb == null) {
						sb = new StringBuffer();
						summary.put(printSize, sb);
					} else 	
						sb.append("--");
					sb.append(((OrderOption2)entry.getKey()).getCode());
				}
		}
		
		Iterator sit = summary.entrySet().iterator();
		
		while (sit.hasNext())
		{
			entry = (Map.Entry) sit.next();
		}
	}

	/**
	 * Groups are keyed by the mode's decimal string, so modes 1 and 2 give groups "1" and "2".
	 * addToButtonGroup creates a group the first time a key appears and reuses it afterwards.
	 */
	private void addToButtonGroupByIndex(JToggleButton b, int group, Map toggles) {
		addToButtonGroup(b, String.valueOf(group), toggles);
	}

	private void addToButtonGroup(JToggleButton b, String group, Map toggles) {
		ButtonGroup lastGroup = (ButtonGroup) toggles.get(group);
		if (lastGroup != null) {
			lastGroup.add(b);
		} else {
			ButtonGroup newGroup = new ButtonGroup();
			newGroup.add(b);
			toggles.put(group, newGroup);
		}
	}
     
	/**
	 * An option counts if it has a selection, or else if it is active and not marked size-level
	 * only. Results keep the order of services; the local list shadows the listener field.
	 */
	public ArrayList getSelectedServices() {
		ArrayList selectedServices = new ArrayList();
		OrderOption2 s = null;
		Iterator it = services.iterator();
		while (it.hasNext()) {
			s = (OrderOption2)it.next();
			if (s.hasSelection())
				selectedServices.add(s);
			else if (!s.getServiceInfo().isSizeLevelOnly() && s.isActive())
				selectedServices.add(s);
		}
		return selectedServices;
	}
	
	/**
	 * Options with no group or marked size-level only get no button, but they stay in services and
	 * are still reset, refreshed and checked by getSelectedServices.
	 */
	private void indexServices() {
		Iterator it = services.iterator();
		OrderOption2 option = null;
		ArrayList n = null;
		String name = null;
		while (it.hasNext()) {
			option = (OrderOption2)it.next();
			name = option.getServiceInfo().getGroup();
			if (name != null && !option.getServiceInfo().isSizeLevelOnly()) {  // skip items without a group and hidden items
				n = (ArrayList)servicesByName.get(name);
				if (n == null) {
					n = new ArrayList();
					servicesByName.put(name, n);
					serviceNames.add(name);
				}
				n.add(option);
			}
		}
	}


    
	public void refresh() {
		Iterator it = services.iterator();
		while (it.hasNext()) {
			OrderOption2 svc = (OrderOption2)it.next();
			svc.resetState();
		}
	}
	
	
	
	public void onItemChanged(PrintSize item) {
		Iterator it = services.iterator();
		while (it.hasNext())
			((OrderOption2)it.next()).refreshItem(item);
	}




	public void onOptionSelected(OrderOption2 svc) {}




	public OrderProductOverlay openDialog(String svcCode, OrderOption2 option) {
		return null;
	}




	public OrderOption2 getSelectedOption() {
		return null;
	}
}
