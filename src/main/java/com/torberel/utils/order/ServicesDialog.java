/*
 * Shows a modal dialog in which lab services are picked for one image and crop set, then stored
 * through the order processor. The constructor reads previously saved service IDs and the scope's
 * two flags, builds one toggle button per configured option, and opens the dialog. Opening blocks
 * until Save or Cancel disposes the dialog. Saving splits the newly selected options into
 * crop-level and other ID strings and writes or removes them, per featured product when
 * print-level services are on. It also stores notes, then notifies static listeners and redraws
 * the edit panel if a scope flag changed.
 */
package com.torberel.utils.order;

import info.clearthought.layout.TableLayout;
import com.torberel.client.ImageMain;
import com.torberel.client.OrderProcessor;
import com.torberel.client.projectionsales.ProjectionSalesWindow;
import com.torberel.ui.ScrollablePanel;
import com.torberel.ui.ToggleGroup;
import com.torberel.utils.PrintSize;
import com.torberel.utils.ImageData;
import com.torberel.utils.CropSet;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.Lab;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

public class ServicesDialog implements FocusListener, ActionListener {

	/**
	 * Keeps selectionCount equal to the number of selected service buttons, so notes can be typed
	 * only while at least one service is on. The listener is attached before buildOptionPanel
	 * presets buttons, so saved and default selections are counted too.
	 */
	private class ServicesListener implements ItemListener {	
		public void itemStateChanged(ItemEvent ev) {
			if (ev.getStateChange() == ItemEvent.SELECTED)
				selectionCount++;
			else 
				selectionCount--;
			notesArea.setEnabled(selectionCount > 0);
		}
	}
	
	public interface ServicesChanged {
		public void onChanged();
	}
	
	ServicesListener itemListener = new ServicesListener();

	/**
	 * Static, so every dialog instance notifies the same listeners after a save; a listener stays
	 * registered until removeListener is called.
	 */
	private static ArrayList listeners = new ArrayList();
	
	public static void addListener(ServicesChanged listener) {
		listeners.add(listener);
	}
	
	public static void removeListener(ServicesChanged listener) {
		listeners.remove(listener);
	}
	
	private void notifyServicesChanged() {
		Iterator it = listeners.iterator();
		ServicesChanged listener = null;
		while (it.hasNext()) {
			listener = (ServicesChanged)it.next();
			listener.onChanged();
		}
	}
	
	private Lab context = null;
	private JDialog dialog = null;
	private OrderProcessor repository = null;
	private JPanel servicesPanel = null;
	private Window owner = null;
	private ImageData imageRecord = null;
	private CropSet scope = null;
	private int selectionCount = 0;
	private JPanel imageLevelPanel = null;
	private boolean imageLevel = true;
	private boolean notesEdited = false;
	private ArrayList baseOptions = null;
	private ArrayList allOptions = null;
	private JTextArea notesArea = null;
	private OrderServicesPanel printPanel = null;
    private static final String DEFAULT_NOTE = "Add notes for lab retouching services.";
    private boolean initialCropLevel = false;
    private boolean initialPrintLevel = false;

	public ServicesDialog(Lab context, Window owner, ImageData imageRecord, CropSet scope, OrderProcessor repository) {
		this.repository = repository;
		this.owner = owner;
		this.imageRecord = imageRecord;
		this.scope = scope;
		this.context = context;
    	// The flags are recorded at open so save can tell whether the edit panel display needs
    	// redrawing.
    	initialCropLevel = scope.isResolutionChecked();
    	initialPrintLevel = scope.isLocked();

    	imageLevel = context.isShowImageNotes();
    	baseOptions = context.getImageServices();
    	String str = null;
    	
		// Saved IDs come from two keys: the storage key alone, and the storage key with the crop
		// set id appended as a string. Without print-level services, save writes crop-level IDs
		// back under that second key.
		allOptions = context.splitValues(repository.getImageServices(imageRecord.getStorageKey()));
		str = repository.getImageServices(imageRecord.getStorageKey()+scope.getCropSetId());
		if (str != null && !"".equals(str))
			allOptions.addAll(context.splitValues(str));

		notesArea = new JTextArea(DEFAULT_NOTE);
		notesArea.setEnabled(false);
		// The maximum width sizes the exclusive button groups and the maximum height sizes the
		// toggle groups, so an option's group numbers must not exceed them.
		servicesPanel = buildOptionPanel(
				context.getMaxImageServiceWidth(), 		// buttongroups are 1 based.
				context.getMaxImageServiceHeight(), 
				baseOptions, 
				allOptions);
		buildDialog();
		
	}

	/**
	 * Called from the constructor; because the modal dialog is shown last, construction returns
	 * only after Save or Cancel disposes it.
	 */
	private void buildDialog() {
		if (owner instanceof JDialog)
			dialog = new JDialog((JDialog)owner, "Services", true);
		else 
			dialog = new JDialog((JFrame)owner, "Services", true);
		
		int height = imageLevel ? 475 : 425;
		int buttonHeight = 28; 
		int buttonSpacer = 5;
		dialog.setSize(470, 520);
		dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));
		
		Container content = dialog.getContentPane();

		// -1 fills the remaining space, 0.5 takes half of it
		double[][] sizes_Image = {
				{buttonSpacer, 0.5, 140, 10, 90, 0.5, buttonSpacer }, 
				{buttonSpacer, TableLayout.FILL, buttonSpacer, buttonHeight, buttonSpacer}};
        // The two 0.5 columns share equally whatever width remains after the fixed 250 pixels
        // (5+140+10+90+5), centring Save in column 2 and Cancel in column 4.
        content.setLayout(new TableLayout(sizes_Image));

		// With print-level services, a print tab is always added and the image-level tab only for
		// non-template images; otherwise the image-level panel fills the area alone.
		if (context.isAllowPrintLevelServices()) {
			boolean isRetouch = owner instanceof ProjectionSalesWindow;
			this.printPanel = new OrderServicesPanel(context, imageRecord, scope, repository, isRetouch);
			JTabbedPane tabbedPanel = new JTabbedPane();

			if (!imageRecord.isTemplate()) {
				imageLevelPanel = buildImageServicesPanel();
				tabbedPanel.add("Image Level Services", imageLevelPanel);
			}
			tabbedPanel.add("Print Services", this.printPanel);

			content.add(tabbedPanel, "1,1,5,1");
		} else {
			imageLevelPanel = buildImageServicesPanel();
			content.add(imageLevelPanel, "1,1,5,1");
		}
		
		JButton saveBtn = new JButton("Save & Close");
		saveBtn.setActionCommand("saveandclose");
		saveBtn.addActionListener(this);
		content.add(saveBtn, "2,3");
		saveBtn.setToolTipText("Save and close the lab services");

		JButton cancelBtn = new JButton("Cancel");
		cancelBtn.setActionCommand("cancel");
		cancelBtn.addActionListener(this);
		cancelBtn.setToolTipText("Cancel and close without saving");
		content.add(cancelBtn, "4,3");
		
		dialog.setVisible(true);	
	}
	
    /**
     * When imageLevel is false, the notes row and its spacer collapse to zero and the notes area
     * is not added to the panel.
     */
    public JPanel buildImageServicesPanel() {
        double notesSize = imageLevel ? 70 : 0;
        double notesSpacer = imageLevel ? 5 : 0;
        double listSize = imageLevel ? 275 : 300;
		double buttonSpacer = 5;
        double[][] sizes = {
        		{buttonSpacer, TableLayout.FILL, buttonSpacer}, // columns
        		{buttonSpacer, 60, TableLayout.FILL, buttonSpacer, notesSize, buttonSpacer}};
        JPanel panel = new JPanel(new TableLayout(sizes));

		String note = "<html>PLEASE NOTE: All the services you select below will be applied to all orders for this image.";
		if (!context.isAllowPrintLevelServices())
		{
			note = "<html>PLEASE NOTE: Services starting with a <bold>*</bold> are applied to the current Crop Mask (crop level). All other services will be applied to all orders for this image (image level).";
		}
		

		servicesPanel.setBorder(null);
		panel.add(new JLabel(note), "1,1");
		panel.add(new JScrollPane(servicesPanel), "1,2");
		
		if (imageLevel) {
			String str = repository.getImageNotes(imageRecord.getStorageKey());
			if (str != null && !"".equals(str)) {
				notesEdited = true;
				notesArea.setText(str);
			}
			notesArea.setLineWrap(true);
			panel.add(new JScrollPane(notesArea), "1,4");
			notesArea.addFocusListener(this);
		}
    	return panel;
    }
    
	/**
	 * Each entry adds exactly one component, in order: a spacer for a SEPERATOR entry, a toggle
	 * button otherwise. Component i therefore matches options index i, which save relies on.
	 */
	private JPanel buildOptionPanel(int groupCount, int toggleCount, ArrayList options, ArrayList selectedIds) {
		ButtonGroup buttonGroups[] = new ButtonGroup[groupCount];
		for (int i = 0; i < buttonGroups.length; i++)
			buttonGroups[i] = new ButtonGroup();
		ToggleGroup toggleGroups[] = new ToggleGroup[toggleCount];
		for (int i = 0; i < toggleGroups.length; i++)
			toggleGroups[i] = new ToggleGroup();
		OrderOption o = null;
		int totalButtons = 0; 

		int rownum = 1;
		
        double buttonHeight = 22;
        double[][] sizes = {
        		{10, TableLayout.FILL, 10}, // columns
				{10}}; 
        TableLayout layout = new TableLayout(sizes);
        JPanel servicePanel = new ScrollablePanel(layout);

        Iterator it = options.iterator();
        while (it.hasNext()) {
        	o = (OrderOption)it.next();
        	if ("SEPERATOR".equalsIgnoreCase(o.toString())) {
        		layout.insertRow(rownum, 10);
        		servicePanel.add(Box.createRigidArea(new Dimension(10,10)), "1,"+rownum);
        		rownum++;
        	} else {
            	JToggleButton btn = o.createView(null, repository).getButton();
            	btn.addItemListener(itemListener);
            	btn.setBackground(Color.white);

        		// Group number 0 means none; otherwise group 3 goes into buttonGroups[2].
        		// Exclusive groups use ButtonGroup, and the second numbering uses ToggleGroup.
        		if (o.getButtonGroup() != 0)
        			buttonGroups[o.getButtonGroup()-1].add(btn);  // buttongroups are 1 based.
        		if (o.getUnselectableButtonGroup() != 0)
        			toggleGroups[o.getUnselectableButtonGroup()-1].addButton(btn);  // buttongroups are 1 based.
        		if (o.isSelected())
        			btn.setSelected(true);
        		// When saved IDs are given they decide each button's state, overriding the
        		// option's default selection, even switching it off.
        		if (selectedIds != null)
        			btn.setSelected(selectedIds.contains(o.getId()));

        		layout.insertRow(rownum, buttonHeight);
        		servicePanel.add(btn, "1,"+rownum);
        		rownum++;
        	}
    		totalButtons++;
		}
		// The placeholder label appears only when options is empty, since every entry adds a
		// component.
		if (servicePanel.getComponentCount() == 0) {
			JLabel label = new JLabel("No Services Available.");
    		layout.insertRow(rownum, buttonHeight);
    		servicePanel.add(label, "1,"+rownum);
    		rownum++;
		}
		return servicePanel;
	}
	
	/**
	 * Only buttons that are on and not selected by default are stored. IDs of options offered on
	 * crop level are joined with "--" into print and the rest into crop; crop-level options 7 and
	 * 9 give "7--9". With crop-level black and white, both scope flags are cleared first, then set
	 * again from the bw and sepia IDs.
	 */
	private void save() {
		StringBuffer crop = new StringBuffer();
		StringBuffer print = new StringBuffer();
		int sel = 0;
		boolean cropLevel = context.isBwCropLevel();
		if (cropLevel) {
			scope.setResolutionChecked(false);
			scope.setLocked(false);
		}
		String bw = context.getBwId();	
		String sepia = context.getSepiaId();

		OrderOption option = null;
		JToggleButton b = null;
		Component c = null;
		// After the loop sel equals the number of base options, so sel is 0 only when there are
		// none; then notes are not saved and the image-level entry is removed.
		for (sel = 0; sel < baseOptions.size(); sel++) {
			c = servicesPanel.getComponent(sel);
			if (c instanceof JToggleButton) {
				b = (JToggleButton)c;
				if (b.isSelected() && !((OrderOption)baseOptions.get(sel)).isSelected()) {
					option = (OrderOption)baseOptions.get(sel);
					if (option.isOfferedOnCropLevel()) {
						if (print.length() != 0)
							print.append("--");
						if (cropLevel) {
							if (bw.equals(option.getId()))
								scope.setResolutionChecked(true);
							else if (sepia.equals(option.getId()))
								scope.setLocked(true);
						}
						print.append(option.getId());
					} else {
						if (crop.length() != 0)
							crop.append("--");
						crop.append(option.getId());
					}
				}
			}
		}
		
		String note = notesArea == null ? "" : notesArea.getText();
		if (!"".equals(note) && !DEFAULT_NOTE.equals(note) && sel != 0) 
			repository.setImageNotes(imageRecord.getStorageKey(), note);

		if (sel == 0)
			crop = null;
		
		if (crop != null && !"".equals(crop.toString()))
			repository.setImageServices(imageRecord.getStorageKey(), crop.toString());
		else
			repository.removeImageServices(imageRecord.getStorageKey());
		
		boolean isCrop = true;
		if (print == null || "".equals(print.toString()))
			isCrop = false;
		
		// The crop-level string is written, or removed, once per featured product, keyed by image,
		// crop set and product; the print tab then applies its own selections.
		if (context.isAllowPrintLevelServices()) {
            ArrayList<PrintSize> p = context.getFeaturedProducts();
            for (PrintSize pSize: p) {
               PrintSize printSize = pSize;
				if (isCrop) {
					repository.putCropService(imageRecord.getStorageKey(), String.valueOf(scope.getCropSetId()), printSize.getId(), print.toString());
				} else {
					repository.removeCropServicesContaining(imageRecord.getStorageKey(), String.valueOf(scope.getCropSetId()));
				}
			}
			printPanel.applySelections();
		} else {
			if (isCrop) {
				repository.setImageServices(imageRecord.getStorageKey()+scope.getCropSetId(), print.toString());
			} else {
				repository.removeImageServices(imageRecord.getStorageKey()+scope.getCropSetId());
			}
		}
		
		notifyServicesChanged();
		ImageMain.instance.getEditPanel().updateServiceState();
		// True when either scope flag differs from its value at open; for example, a crop set that
		// was locked and no longer is gets redrawn.
		if (initialPrintLevel && !scope.isLocked() || 
				initialCropLevel && !scope.isResolutionChecked() || 
				!initialPrintLevel && scope.isLocked() || 
				!initialCropLevel && scope.isResolutionChecked()) {
			ImageMain.instance.getEditPanel().getDisplayPane().refreshDisplay();
    		ImageMain.instance.getEditPanel().repaint();
    	}
		dialog.dispose();
	}
	
	private void cancel() {
		dialog.dispose();
	}

	/**
	 * Clears the placeholder on the first focus only; notes loaded from the repository already set
	 * notesEdited, so they are kept.
	 */
	public void focusGained(FocusEvent ev) {
		if (!notesEdited) {
			notesEdited = true;
			notesArea.setText("");
		}
	}

	public void focusLost(FocusEvent ev) {}

	/**
	 * Null and any command other than the two set on the buttons are ignored.
	 */
	public void actionPerformed(ActionEvent ev) {
		String action = ev.getActionCommand();
		if (action == null) return;
		if (action.equals("saveandclose"))
			save();
		else if (action.equals("cancel"))
			cancel();
	}
	
}
