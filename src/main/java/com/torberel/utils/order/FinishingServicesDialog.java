/*
 * Shows a modal dialog for choosing finishing services for a whole order and for each ordered
 * print size, and hands the chosen services to registered listeners when it closes. The
 * constructor builds everything in buildDialog. Service displays come from the Lab model, and the
 * ordered sizes become a list of print levels headed by an Entire Order entry. Services are
 * grouped by category and laid out as one panel per level; picking a level in the list swaps that
 * panel into view. Existing crop services are indexed by service name so warnOverrides can list
 * images whose services a new selection would override. Those conflicts are recorded as pending
 * and are only applied in closeAndSave, which runs on the Save & Close button or the window's
 * close box, before the dialog hides and listeners are told.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.OrderProcessor;
import com.torberel.client.PrintPackage;
import com.torberel.ui.ScrollablePanel;
import com.torberel.ui.ScrollableToolBar;
import com.torberel.utils.CropSet;
import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SwingUtils;
import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as the OrderOption2.ServiceDisplay for the displays it shows, so their callbacks
 * (onOptionSelected, onItemChanged, refresh) land here, and also listens to its own level list,
 * button and window.
 */
public class FinishingServicesDialog implements ActionListener, WindowListener, ListSelectionListener, OrderOption2.ServiceDisplay {
	
	public void addListener(OrderServicesSelected listener) {
		listeners.add(listener);
	}


	public void removeListener(OrderServicesSelected listener) {
		listeners.remove(listener);
	}


	/**
	 * Hands every listener, in the order they were added, the whole services list rather than the
	 * filtered result of getAvailableServices.
	 */
	protected void notifyListeners() {
		OrderServicesSelected listener;
		
		for (Iterator i = listeners.iterator(); i.hasNext(); ) {
			listener = (OrderServicesSelected)i.next();
			listener.applyServices(services);
		}
		
	}

	/**
	 * Holds OrderServicesSelected callbacks in a raw list, so notifyListeners casts each entry.
	 */
	protected ArrayList listeners = new ArrayList();
	


	private static final String ENTIRE_ORDER_LABEL = "Entire Order";
	
	private JPanel servicePanel = null;
	/**
	 * Maps a group name to the OrderOption2 displays in that group, filled by indexServices;
	 * categories keeps the groups in first-seen order, since the HashMap has no order.
	 */
	private HashMap servicesByCategory = new HashMap();
	private ArrayList categories = new ArrayList();
	/**
	 * Maps a level key to its service panel; the key is ENTIRE_ORDER_LABEL for the first panel and
	 * the PrintSize object for the others, matching the entries of printLevels.
	 */
	private HashMap panelsByPrintLevel = new HashMap();
	
	/**
	 * List model entries: ENTIRE_ORDER_LABEL first, then PrintSize objects, told apart with
	 * instanceof in buildPrintLevelPanels.
	 */
	private ArrayList printLevels = null;
	/**
	 * Ids of every ordered size, including sizes inside ordered packages; used to skip duplicates
	 * in printLevels and by excludesText.
	 */
	private ArrayList selectedNames = new ArrayList();
	
	protected ArrayList services = new ArrayList();
	
	protected JDialog dialog = null;
	
	protected Lab orderModel = null;
	protected OrderProcessor orderEditor = null;
	
	protected Window owner = null;
	private JScrollPane servicePane = null;


	/**
	 * Maps a level key to the HTML title that showPrintLevelPanel puts in titleLabel.
	 */
	private Map labelsByPrintLevel = new HashMap();


	/**
	 * Maps a service name to a map from inner crop-service key (leading prefix cut off) to the
	 * outer getCropServices keys carrying that name; rebuilt by buildServiceIndex.
	 */
	private Map keysByServiceName = new HashMap();


	/**
	 * Last option reported through onOptionSelected, or a required paper-type service set while
	 * the panels are built.
	 */
	private OrderOption2 selectedService = null;
	

	/**
	 * Creates a new instance of FinishingServicesDialog
	 */
	public FinishingServicesDialog(Lab model, Window owner, OrderProcessor orderModel) {
		this.orderModel = model;
		this.owner = owner;
		this.orderEditor = orderModel;
		
		// All state is built here, so the dialog is complete but hidden when construction returns;
		// setDialogVisible shows it.
		buildDialog();
	}
	
	protected void buildDialog() {
		// The order of these steps matters: loadPrintLevels fills printLevels and selectedNames,
		// which buildPrintLevelPanels and excludesText read; indexServices fills categories before
		// the panels are laid out; createContentPanel needs the finished panelsByPrintLevel.
		services = orderModel.buildServiceDisplays(this, orderEditor);
		
		loadPrintLevels();
		buildServiceIndex();
		indexServices();
		buildPrintLevelPanels();
		// Any owner that is not a JDialog is cast to JFrame, so the owner must be one of the two.
		if (owner instanceof JDialog)
			dialog = new JDialog((JDialog)owner, "Finishing Services", true);
		else
			dialog = new JDialog((JFrame)owner, "Finishing Services", true);

		// Closing from the window frame is routed to windowClosing, which saves just as the button
		// does.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(this);
		JPanel panel = createContentPanel();
		dialog.getContentPane().add(panel);
		
		dialog.setSize(650, 490);
		dialog.setResizable(false);
		dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));
	}
	
	protected JPanel createContentPanel() {
		// Columns are a 10 margin, 175 for the size list, a 15 gap, the rest for services, and a
		// 10 margin. Rows are 10, 30 for titles, 2, 1, 275 for the list, the rest, 10, 28 for the
		// button row, and 10.
		double pad = 10;
		double buttonWidth = 175;
		
		double[][] size = {{pad, buttonWidth, pad*1.5, TableLayout.FILL, pad}, 
				{pad, 30, pad*.2, 1, 275, TableLayout.FILL, pad, 28, pad}};
		
		JPanel panel = new JPanel (new TableLayout(size));
		
		panel.add(titleLabel, "3,1,c,b");
		panel.add(new JLabel("<html><b>Select a print size"), "1,1,c,b");
		
		// Index 0 is Entire Order; it is selected before the listener is attached, so no
		// valueChanged fires and the first pane is set up by hand below.
		JList list = new JList(printLevels.toArray());
		list.setSelectedIndex(0);
		
		list.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		
		
		panel.add(new JScrollPane(list), "1,4");
		
		// Starts with the Entire Order panel, stored under ENTIRE_ORDER_LABEL, which is also
		// printLevels.get(0).
		servicePane = new JScrollPane((Component)panelsByPrintLevel.get(printLevels.get(0)));
		servicePane.getViewport().setBackground(panel.getBackground());
		panel.add(servicePane, "3,4,3,5");
		
		JButton button = new JButton("Save & Close");
		button.addActionListener(this);
		// The .5 columns share the leftover width evenly, centring the 110-pixel button.
		double[][] boxSize = {{.5,110, .5}, {TableLayout.FILL}};

		JPanel buttonPanel = new JPanel(new TableLayout(boxSize));
		buttonPanel.add(button,"1,0");
		
		panel.add(buttonPanel, "1,7,3,7");
		
		// Kept so showPrintLevelPanel can swap the scroll pane inside this panel.
		servicePanel = panel;
		
		return panel;
	}

	
	/**
	 * Replaces the service scroll pane with a new one around the chosen level's panel, at the same
	 * constraint, then revalidates and repaints so the swap shows at once. Every list entry is a
	 * key of both panelsByPrintLevel and labelsByPrintLevel.
	 */
	private void showPrintLevelPanel(Object level) {
		servicePanel.remove(servicePane);
		servicePane = new JScrollPane((Component)panelsByPrintLevel.get(level));
		servicePane.getViewport().setBackground(servicePanel.getBackground());
		titleLabel.setText((String)labelsByPrintLevel.get(level));
		
		servicePanel.add(servicePane, "3,4,3,5");
		servicePanel.invalidate();
		servicePanel.validate();
		servicePanel.repaint();
	}


	/**
	 * Groups the service displays by their service group; displays with a null group appear on no
	 * panel.
	 */
	private void indexServices() {
		OrderOption2 curServiceDisplay;
		String group;
		ArrayList serviceGroup;
		
		for (Iterator i = services.iterator(); i.hasNext(); ) {
			curServiceDisplay = (OrderOption2)i.next();

			group = curServiceDisplay.getServiceInfo().getGroup();
			
			if (group != null) {
				serviceGroup = (ArrayList)servicesByCategory.get(group);
				if (serviceGroup == null) {
					serviceGroup = new ArrayList();
					servicesByCategory.put(group, serviceGroup);
					categories.add(group);
				}
				
				serviceGroup.add(curServiceDisplay);
			}
		}
		
	}


	/**
	 * Collects one print level per distinct ordered size id. A package is replaced by the sizes in
	 * its size counts, and a size already seen through another product or package is skipped. For
	 * example, ordered products [4x6, package{5x7}, 8x10] give [4x6, 5x7, 8x10]; this is reversed
	 * to [8x10, 5x7, 4x6] and then headed by Entire Order.
	 */
	private void loadPrintLevels() {
		printLevels = new ArrayList();
		ArrayList allSizes = orderModel.getProducts();
		PrintSize ps;
		for (Iterator i = allSizes.iterator(); i.hasNext(); ) {
			ps = (PrintSize)i.next();
			if (orderEditor.isSizeOrdered(ps)) {
				if (ps instanceof PrintPackage) {
					Set pSet = ((PrintPackage)ps).getSizeCounts().keySet();
					PrintSize tmp;
					for (Iterator p = pSet.iterator(); p.hasNext(); ) {
						tmp = (PrintSize)p.next();
						if (!selectedNames.contains(tmp.getId())) {
							printLevels.add(tmp);
							selectedNames.add(tmp.getId());
						}
					}
				} else {
					if (!selectedNames.contains(ps.getId())) {
						printLevels.add(ps);
						selectedNames.add(ps.getId());
					}
				}
			}
		}
		
		Collections.reverse(printLevels);
		printLevels.add(0, ENTIRE_ORDER_LABEL);
	}

	/**
	 * Maps an outer crop-service key to (inner key to list of service names); recorded by
	 * findConflicts and walked by applyPendingOverrides.
	 */
	private HashMap pendingSelections = new HashMap();
	/**
	 * Maps the concatenation of outer key, inner key and service name to the Activatable passed
	 * with the selection that raised the conflict.
	 */
	private HashMap pendingOverrides = new HashMap();

	/**
	 * Indexes the order's crop services by service name and crop set id.
	 */
	private void buildServiceIndex() {
		String cropSetId;
		Map crpSvrs;
		
		// Inner keys are cut by this many leading characters below: the length of the decimal form
		// of the current time in milliseconds.
		int tsLen = String.valueOf(System.currentTimeMillis()).length();
		Map.Entry crpSvr;
		Map.Entry svr;
		// Works on a copy of the order's crop services; null or empty inner maps are skipped.
		crpSvrs = new HashMap(orderEditor.getCropServices());
		
		// Recreating these maps drops any conflicts recorded earlier.
		keysByServiceName = new HashMap();
		pendingOverrides = new HashMap();
		
		Object key;
		pendingSelections = new HashMap();
		ArrayList srvKeys;
		
		for (Iterator i = crpSvrs.entrySet().iterator(); i.hasNext(); ) {
			crpSvr = (Map.Entry)i.next();
			
			if (crpSvr.getValue() == null || ((Map)crpSvr.getValue()).size() <= 0)
				continue;
			
			key = crpSvr.getKey();
			
			// For example, outer key img7 with inner key P+S1, where P is tsLen characters long,
			// and a value that splitValues turns into [a, b], yields keysByServiceName {a: {S1:
			// [img7]}, b: {S1: [img7]}}.
			for (Iterator j = ((Map)crpSvr.getValue()).entrySet().iterator(); j.hasNext(); ) {
				svr = (Map.Entry)j.next();
				cropSetId = (String)svr.getKey();

				cropSetId = cropSetId.substring(tsLen);
			
				srvKeys = orderModel.splitValues((String)svr.getValue());
				Map imgSrvs;
				
				if (srvKeys != null && srvKeys.size() > 0) {
					for (Iterator k = srvKeys.iterator(); k.hasNext(); ) {
						String osn = ((String)k.next());

						imgSrvs = (Map)keysByServiceName.get(osn);
						if (imgSrvs == null) {
							imgSrvs = new HashMap();
							keysByServiceName.put(osn, imgSrvs);
						}
						
						// srvKeys is reused for the per-key list; iterator k keeps walking the
						// split values, so the reassignment does not disturb the loop.
						srvKeys = (ArrayList)imgSrvs.get(cropSetId);
						
						if (srvKeys == null) {
							srvKeys = new ArrayList();
							imgSrvs.put(cropSetId, srvKeys);
						}
						
						// An outer key is listed once per service name and inner key, even if it
						// appears repeatedly.
						if (!srvKeys.contains(key))
							srvKeys.add(key);						
					}
				}
			}
		}
	}


	
	/**
	 * Finds which outer crop-service keys already carry any of the given service names. It
	 * returns, per outer key, the descriptions of those services, or null when nothing matched or
	 * the names list is empty. With a null cropSetId every inner key of each name is checked;
	 * otherwise only that key is checked. Each hit is also recorded in pendingSelections and
	 * pendingOverrides, tied to the activatable, for applyPendingOverrides at save time.
	 */
	private HashMap findConflicts(ArrayList serviceNames, String cropSetId, Activatable activatable) {
		if (serviceNames == null || serviceNames.size() == 0)
			return null;
		
		HashMap cropNames = new HashMap();
		
		ArrayList tmpList, tmpIds;
		Map.Entry entry;
		String id;
		
		OrderOption primSvr;
		HashMap cropIds;
		Map tmp;
		String osn;
		
		for (Iterator i = serviceNames.iterator(); i.hasNext(); ) {
			osn = (String)i.next();

			if (keysByServiceName.containsKey(osn)) {
				tmp = (Map)keysByServiceName.get(osn);
				// check for all crop set ids
				if (cropSetId == null) {
					for (Iterator j = tmp.entrySet().iterator(); j.hasNext(); ) {
						entry = (Map.Entry)j.next();
					
						if (entry.getValue() != null){
							
							for (Iterator k = ((ArrayList)entry.getValue()).iterator(); k.hasNext(); ) {
								id = (String)k.next();
								// A key can end up with an empty description list when
								// getOrderServiceByKey returns null; it still makes the final size
								// test non-zero.
								tmpIds = (ArrayList)cropNames.get(id);
								if (tmpIds == null) {
									tmpIds = new ArrayList();
									cropNames.put(id, tmpIds);
								}
								
								primSvr = orderModel.getOrderServiceByKey(osn);
								
								// In this branch a description is listed only the first time it is
								// seen for the outer key, and a conflict is recorded only when the
								// service key resolves to an OrderOption.
								if (primSvr != null) {
									if (!tmpIds.contains(primSvr.getDescription()))
										tmpIds.add(primSvr.getDescription());
								
									cropIds = (HashMap)pendingSelections.get(id);
									
									if (cropIds == null) {
										cropIds = new HashMap();
										pendingSelections.put(id, cropIds);
									}
									
									tmpList = (ArrayList)cropIds.get(entry.getKey());
									
									if (tmpList == null) {
										tmpList = new ArrayList();
										cropIds.put(entry.getKey(), tmpList);
									}
									
									if (!tmpList.contains(osn))
										tmpList.add(osn);
									
									// The override key must be built exactly as the lookup in
									// applyPendingOverrides builds it: outer key, inner key,
									// service name.
									pendingOverrides.put(id + entry.getKey() + osn, activatable);
								}
							}
						}
					}
				} else {
					// Unlike the branch above, this branch records the pending selection even when
					// the service key resolves to no OrderOption; only the description is skipped.
					if (tmp.containsKey(cropSetId)) {
						tmpList = (ArrayList)tmp.get(cropSetId);
						if (tmpList != null) {
							for (Iterator k = tmpList.iterator(); k.hasNext(); ) {
								id = (String)k.next();
								tmpIds = (ArrayList)cropNames.get(id);
								if (tmpIds == null) {
									tmpIds = new ArrayList();
									cropNames.put(id, tmpIds);
								}
								

								primSvr = orderModel.getOrderServiceByKey(osn);
								if (primSvr != null && !tmpIds.contains(primSvr.getDescription())) {
									tmpIds.add(primSvr.getDescription());
								}
								
								cropIds = (HashMap)pendingSelections.get(id);
								
								if (cropIds == null) {
									cropIds = new HashMap();
									pendingSelections.put(id, cropIds);
								}
								
								// tmpList is reused for the pending list; iterator k still walks
								// the outer keys taken from keysByServiceName.
								tmpList = (ArrayList)cropIds.get(cropSetId);
								
								if (tmpList == null) {
									tmpList = new ArrayList();
									cropIds.put(cropSetId, tmpList);
								}
								
								if (!tmpList.contains(osn))
									tmpList.add(osn);
								
								pendingOverrides.put(id + cropSetId + osn, activatable);
							}
						}
					}
				}
			}
		}
		
		return cropNames.size() > 0 ? cropNames : null;
	}
	

	/**
	 * Runs at save time. For each recorded triple it removes the Activatable from pendingOverrides
	 * and, if that selection is still active, strips the service name from the order; a selection
	 * the user has since turned off leaves the order untouched. Because entries are removed, a
	 * later save skips the same triple unless findConflicts records it again.
	 */
	private void applyPendingOverrides() {
		Map.Entry entry;
		Map.Entry svrs;
		String cropSetId, serviceId;
		ArrayList serviceNameKeys;
		Activatable activatable;
		
		for (Iterator i = pendingSelections.entrySet().iterator(); i.hasNext(); ) {
			entry = (Map.Entry)i.next();
			cropSetId = (String)entry.getKey();
			for (Iterator j = ((HashMap)entry.getValue()).entrySet().iterator(); j.hasNext(); ) {
				svrs = (Map.Entry)j.next();
				serviceId = (String)svrs.getKey();
				serviceNameKeys = (ArrayList)svrs.getValue();
				if (serviceNameKeys != null) {
					for (Iterator k = serviceNameKeys.iterator(); k.hasNext(); ) {
						String osn = (String)k.next();
						
						activatable = (Activatable)pendingOverrides.remove(cropSetId + serviceId + osn);
						if (activatable != null && activatable.isActive()) {
							removeServiceFromOrder(cropSetId, serviceId, osn);
						} 
					}
				}
			}
		}
	}
	
	
	/**
	 * Removes one service name from each of the image's crop sets whose inner key is crop set id
	 * plus serviceId; the outer key is looked up as an image id through the project. For example,
	 * if that value splits into [a, b] and osn is a, the joined [b] is written back; if it splits
	 * into [a], the entry is removed.
	 */
	private void removeServiceFromOrder(String cropSetId, String serviceId, String osn) {
		Map orderServices =  new HashMap(orderEditor.getCropServices());
		orderServices = (Map)orderServices.get(cropSetId);
		// Nothing to do when the order has no services under this outer key.
		if (orderServices == null)
			return;
		
		String cId;
		
		Iterator sets = ImageMain.instance.getProject().getImageById(cropSetId).getCropSets().iterator();	
		while (sets.hasNext()) {
			cId = String.valueOf(((CropSet)sets.next()).getCropSetId());
			if (orderServices.containsKey(cId + serviceId)) {
				ArrayList cropList = orderModel.splitValues((String)orderServices.get(cId  + serviceId));
				
				cropList.remove(osn);
				
				String joined = orderModel.joinWithSeparator(cropList);
				if (joined != null && !"".equals(joined)) {
					orderEditor.putCropService(cropSetId, cId, serviceId, joined, false);
				} else {
					orderEditor.removeCropService(cropSetId, cId, serviceId,  false);
				}
			}
		}
	}


	/**
	 * The warning is shown later on the event thread, so this returns before the user presses OK. The
	 * selection is left as it is and is judged at save time by applyPendingOverrides.
	 */
	public void warnOverrides(final ArrayList services, String cropSetId, final Activatable activatable) {
		HashMap cropNames = findConflicts(services, cropSetId, activatable);
		
		// No warning is built when no conflict was found.
		if (cropNames == null) {
			return;
		}
		
		double pad = TableLayout.PREFERRED;
		double lblSize = 10;
		double contentSize = 70;
		
		// One column of preferred width; the rows hold the heading text, a 10 gap, a 70-pixel list
		// of conflicts, a 10 gap and the closing text.
		double[][] size = {{pad},
				{pad,lblSize, contentSize, lblSize, pad}};
		
		JPanel panel = new JPanel(new TableLayout(size));
		
		StringBuffer warning = new StringBuffer("<html>WARNING: The service you just selected is exclusive to other <p>services you ordered on the print level. The services for the <p>following list of images will be overridden if you leave this <p>this check box selected.");
		
		panel.add(new JLabel(warning.toString()), "0,0");
		
		warning = new StringBuffer("<html><font size=-1>");
		int i = 1;
		
		ArrayList crops;
		Map.Entry crop;
		
		// Builds a numbered list: each conflicting key on its own line, followed by one indented
		// line per service description, such as 1) img7 then -desc.
		for (Iterator j = cropNames.entrySet().iterator(); j.hasNext(); ) {
			crop = (Map.Entry)j.next();
			crops = (ArrayList)crop.getValue();
		
			if (crops != null) {
				warning.append(i++ + ") " + crop.getKey());
				
				for (Iterator z = crops.iterator(); z.hasNext(); ) {
					warning.append("<p>   -" + z.next());
				}					
				warning.append("<p><p>");
			}
		}
		
		panel.add(new JScrollPane(new JLabel(warning.toString())), "0,2");
		
		warning = new StringBuffer("<html>If you would like to undo your selection simply unselect the <p>checkbox. To continue to override the print level services <p>keep the checkbox selected.");
		panel.add(new JLabel(warning.toString()), "0,4");
		
		SwingUtilities.invokeLater(new Runnable(){
			private final JPanel content = panel;
			
			public void run() {
				// The only option is OK, so the return value of the option dialog carries no
				// choice and is not read.
				String[] options = new String[1];
				options[0] = "OK";
				JOptionPane.showOptionDialog(dialog, content, "Override Print Level Services?", 
						JOptionPane.OK_OPTION, JOptionPane.WARNING_MESSAGE,
	                    null, options, options[0]);
			}
		});
	}

	/**
	 * Initialised at declaration so createContentPanel can place it; showPrintLevelPanel changes
	 * its text.
	 */
	private JLabel titleLabel = new JLabel("<html><b>Services for the Entire Order");
	
	/**
	 * Builds one scrollable panel per print level. For each category it adds a header and one row
	 * per service that applies to that level, and it stores each panel and its title under the
	 * level key.
	 */
	private void buildPrintLevelPanels() {
		OrderOption curFunction;
		JLabel catLabel;
		ArrayList serviceGroup;
		// One map of ButtonGroups is shared by every level; the keys keep entire-order buttons and
		// each level's toggles in separate groups.
		HashMap groups = new HashMap();
		boolean entireOrder;
		
		for (Iterator z = printLevels.iterator(); z.hasNext(); ) {
			// level stays null for the Entire Order entry, and getItemState is called with that
			// null.
			PrintSize level = null;
			Object curLevel = z.next();
			
			entireOrder = true;
			if (curLevel instanceof PrintSize) {
				level = (PrintSize)curLevel;
				entireOrder = false;
			}
			
			double catHeight = 22;
			double rowHeight = 28;
			
			// Rows 0 and 1 are fixed; content rows are inserted from index 2 onward.
			double[][] size = {{10, 15, TableLayout.PREFERRED, TableLayout.FILL, 15}, {0, 10}};
			TableLayout tmp = new TableLayout(size);
			JPanel panel = new ScrollablePanel(tmp);
			if (entireOrder)
				labelsByPrintLevel.put(curLevel, "<html><b>Services for the Entire Order");
			else
				labelsByPrintLevel.put(curLevel, "<html><b>Services for: " + level.toString() + " prints");

			boolean hasServiceEnabled;
			OptionToggle curCategory;
			OrderOption curService;
			
			int rCount = 2;
			
			for (Iterator i = categories.iterator(); i.hasNext(); ) {
				serviceGroup = (ArrayList)servicesByCategory.get(i.next());
				hasServiceEnabled = false;
				catLabel = null;
				
				// Each category gets a 22-pixel header row and a 5-pixel spacer before its
				// services.
				if (serviceGroup.size() > 0) {
					curFunction = ((OrderOption2)serviceGroup.get(0)).getServiceInfo();
					
					catLabel = new JLabel("<html><font size=4><b>" + curFunction.getGroup());
					
					tmp.insertRow(rCount, catHeight);
					
					panel.add(catLabel, "1," + rCount + ",2," + rCount);
					rCount++;
					// Add some spacing
					tmp.insertRow(rCount, 5);
					rCount++;
				}
				
				for (Iterator itr = serviceGroup.iterator(); itr.hasNext(); ) {
					curCategory = null;
					
					OrderOption2 curOptionDisplay = (OrderOption2)itr.next();
					curCategory = curOptionDisplay.getItemState(level);

					curService = curOptionDisplay.getServiceInfo();
					// A row is shown in three cases: the option has a state for this level and its
					// service is order-level enabled and not print-level-only; or it has a state,
					// its base text ends with Metallic and it is not print-level-only; or this is
					// the Entire Order panel and the service is neither size-level-only nor
					// print-level-only.
					if ((curCategory != null && curService.isOrderLevelEnabled())
							&& (!curService.isPrintLevelOnly())
							|| (curCategory != null && baseButtonText(curOptionDisplay).endsWith("Metallic") && !curService.isPrintLevelOnly())
							|| (entireOrder && !curService.isSizeLevelOnly() && !curService.isPrintLevelOnly())) {
						hasServiceEnabled = true;
						
						tmp.insertRow(rCount, rowHeight);
						if (entireOrder) {
							panel.add(curOptionDisplay.getButton(), "2," + rCount);
							
							// Entire Order is built first, so this suffix is already on the button
							// when later levels test its text; baseButtonText strips it for "Metallic".
							String excludes = excludesText(curOptionDisplay);
							if (excludes != null) {
								String text = curOptionDisplay.getButton().getText();
								curOptionDisplay.getButton().setText(text + excludes);
							}
							
							if (curOptionDisplay.getSelectionMode() != 0)
								addToGroup(curOptionDisplay.getButton(), curOptionDisplay.getSelectionMode(), groups);
						} else {
							// Print levels show the per-level toggle from getItemState rather than
							// the shared button.
							panel.add(curCategory.getToggle(), "2," + rCount);
							// The grouping key is mode plus level id, so toggles of the same mode
							// on different levels do not deselect each other.
							if (curOptionDisplay.getSelectionMode() != 0)
								addToGroupForPrintLevel(curCategory.getToggle(), curOptionDisplay.getSelectionMode(), groups, level);
						}
						
						// Required services start selected; a required paper-type service also
						// becomes the selected option.
						if (curOptionDisplay.isRequired()) {
							if (entireOrder)
								curOptionDisplay.getButton().setSelected(true);
							else
								curCategory.getToggle().setSelected(true);
							
							if (curOptionDisplay.getServiceInfo().isPaperType())
								selectedService = curOptionDisplay;
						}
					
						rCount++;
					}
				}

				if (hasServiceEnabled) {
					tmp.insertRow(rCount, 10);
					rCount++;
				} else {
					// No row was shown, so the label is removed and the header and spacer rows are
					// set to height 0, with rCount stepped back to the header row. For example,
					// rCount 4 before the header becomes 6 after the spacer, then goes back to 5
					// and 4, so the next category inserts at 4, in front of the two empty rows.
					rCount--;
					panel.remove(catLabel);
					tmp.setRow(rCount, 0);
					rCount--;
					tmp.setRow(rCount, 0);
				}
			}
			
			if (entireOrder) {
				panelsByPrintLevel.put(ENTIRE_ORDER_LABEL, panel);
			} else {
				panelsByPrintLevel.put(level , panel);
			}
		}
	}

	
	/**
	 * Entire Order groups are keyed by the selection mode alone.
	 */
	private void addToGroup(JToggleButton button, int groupId, Map groups) {
		addToGroupByKey(button, String.valueOf(groupId), groups);
	}
	
	
	private void addToGroupForPrintLevel(JToggleButton button, 
			int groupId, Map groups, PrintSize level) {
		addToGroupByKey(button, String.valueOf(groupId) + level.getId(), groups);
	}
	
	
	/**
	 * Creates a ButtonGroup the first time a key is seen and adds the button to it, so buttons
	 * sharing a key act as radio buttons.
	 */
	private void addToGroupByKey(JToggleButton button, String id, Map groups) {
		ButtonGroup tmp = (ButtonGroup)groups.get(id);
		
		if (tmp != null) {
			tmp.add(button);
		} else {
			tmp = new ButtonGroup();
			tmp.add(button);
			groups.put(id, tmp);
		}
	}
	
	
	
	/**
	 * Lists the service's sizes that are among the ordered size ids. For example, sizes [5x7,
	 * 8x10, 11x14] with 5x7 and 11x14 ordered give "  (Excludes: 5x7, 11x14)". Returns null when
	 * none match, and the caller then leaves the button text alone.
	 */
	private String excludesText(OrderOption2 curButton) {
		boolean hasExcludes = false;
		StringBuffer message = new StringBuffer("  (Excludes: ");
		
		for (Iterator i = curButton.getServiceInfo().getSizes().iterator(); i.hasNext(); ) {
			String curSize = (String)i.next();
			if (selectedNames.contains(curSize)) {
				if (hasExcludes) message.append(", ");
				hasExcludes = true;
				message.append(curSize);
			}
		}
		
		message.append(")");
		
		if (hasExcludes)
			return message.toString();
		else
			return null;
	}


	/**
	 * Returns the button text without the suffix added by buildPrintLevelPanels, so the Metallic
	 * test sees the plain name.
	 */
	private String baseButtonText(OrderOption2 display) {
		String text = display.getButton().getText();
		String excludes = excludesText(display);
		if (excludes != null && text.endsWith(excludes))
			return text.substring(0, text.length() - excludes.length());
		return text;
	}


	/**
	 * A vertical toolbar that cannot be dragged out of place.
	 */
	private JToolBar createVerticalToolBar() {
		JToolBar toolbar = new ScrollableToolBar(20);
		toolbar.setOrientation(SwingConstants.VERTICAL);
		toolbar.setFloatable(false);
		
		return toolbar;
	}


	/**
	 * Lays out every service button in one vertical white toolbar, with a 10x10 gap for each entry
	 * whose toString is SEPERATOR in any case. A selection mode m puts the button in groups[m -
	 * 1], so modes must run from 1 to getMaxOrderServiceWidth; required buttons start selected.
	 */
	private JToolBar createServiceToolBar() {
		JToolBar toolbar = null;
		
        JToggleButton btn = null;

		ButtonGroup[] groups = new ButtonGroup[orderModel.getMaxOrderServiceWidth()];
		
		for (int i = 0; i < groups.length; i++) {
			groups[i] = new ButtonGroup();
		}
		 
		int cnt = 0;
		
		toolbar = new ScrollableToolBar(20);
		toolbar.setOrientation(SwingConstants.VERTICAL);
		toolbar.setBackground(Color.white);
		
		toolbar.setFloatable(false);
		
		for (Iterator i = services.iterator(); i.hasNext(); ) {
			OrderOption2 curService = (OrderOption2)i.next();
			
			if ("SEPERATOR".equalsIgnoreCase(curService.toString())) {
				toolbar.add(Box.createRigidArea(new Dimension(10,10)));
			} else {
				btn = curService.getButton();
				btn.setBackground(Color.white);

				if (curService.getSelectionMode() != 0)
					groups[curService.getSelectionMode() - 1].add(btn);

				if (curService.isRequired())
					btn.setSelected(true);

				toolbar.add(btn);
			}
			
			cnt++;
		}
		
		// Every entry adds a component, so this label appears only when services is empty.
		if (toolbar.getComponentCount() == 0) {
			toolbar.add(new JLabel("No Services Available."));
		}
		
		return toolbar;
	}


	
	public void actionPerformed(ActionEvent e) {
		closeAndSave();
	}

	protected void closeAndSave() {
		// Overrides are applied before listeners run, so listeners see the order after conflicting
		// services are removed.
		applyPendingOverrides();
		dialog.setVisible(false);
		notifyListeners();
	}
	
	public void setDialogVisible(boolean visible) {
		// Does nothing if no dialog exists.
		if (dialog != null)
			dialog.setVisible(visible);
	}


	/* (non-Javadoc)
	 * @see com.torberel.utils.order.OrderOption2.ServiceDisplay#onItemChanged(com.torberel.utils.PrintSize)
	 */
	public void onItemChanged(PrintSize cur) {
		// Passes the changed size on to each service display.
		for (Iterator i = services.iterator(); i.hasNext(); ) {
			OrderOption2 service = (OrderOption2)i.next();
			service.refreshItem(cur);
		}
	}


	/* (non-Javadoc)
	 * @see com.torberel.utils.order.OrderOption2.ServiceDisplay#refresh()
	 */
	public void refresh() {
		// Resets the state of every service display.
		for (Iterator i = services.iterator(); i.hasNext(); ) {
			OrderOption2 service = (OrderOption2)i.next();
			service.resetState();
		}
	}

	
	/* (non-Javadoc)
	 * @see com.torberel.utils.order.OrderOption2.ServiceDisplay#onOptionSelected(com.torberel.utils.order.OrderOption2)
	 */
	public void onOptionSelected(OrderOption2 selected) {
		selectedService = selected;
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.utils.order.OrderOption2.ServiceDisplay#getSelectedOption()
	 */
	public OrderOption2 getSelectedOption() {
		return selectedService;
	}
	

	/* (non-Javadoc)
	 * @see com.torberel.utils.order.OrderOption2.ServiceDisplay#openDialog(java.lang.String, com.torberel.utils.order.OrderOption2)
	 */
	public OrderProductOverlay openDialog(String title, OrderOption2 relatedService) {
		// Always returns null; no overlay is opened from this display.
		return null;
	}


	public ArrayList getAvailableServices() {
		// Returns the services that have a selection, plus those not enabled at order level that
		// report themselves active.
		ArrayList avail = new ArrayList();
		OrderOption2 curService;
		
		for (Iterator i = services.iterator(); i.hasNext(); ) {
			curService = (OrderOption2)i.next();
			if (curService.hasSelection()) {
				avail.add(curService);	
			} else if (!curService.getServiceInfo().isOrderLevelEnabled() && curService.isActive()) {
				avail.add(curService);	
			}
		}
		
		return avail;
	}


	/* (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent evt) {
		// Shows the panel for the newly selected list entry.
		showPrintLevelPanel(((JList)evt.getSource()).getSelectedValue());
	}


	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
	 */
	public void windowOpened(WindowEvent e) {}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
	 */
	public void windowIconified(WindowEvent e) {}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
	 */
	public void windowDeiconified(WindowEvent e) {}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
	 */
	public void windowDeactivated(WindowEvent e) {}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
	 */
	public void windowClosing(WindowEvent e) {
		// The close box saves like the button does, since the default close operation does
		// nothing.
		closeAndSave();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
	 */
	public void windowClosed(WindowEvent e) {}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
	 */
	public void windowActivated(WindowEvent e) {}
	
	
	/**
	 * Callback handed the services list when the dialog is saved and closed.
	 */
	public static interface OrderServicesSelected {
		
		public void applyServices(ArrayList selected);
	}
	
	
}
