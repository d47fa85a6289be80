/*
 * Builds a modal Swing dialog for choosing finishing services on an order. The constructor calls
 * createDialog, which builds a scrollable panel and wraps it in a JDialog owned by the given
 * window. The panel holds a grid of per-product option toggles from createContentPanel and a fixed
 * menu of order-wide services from buildServiceMenu. The grid's options go into the inherited
 * services list and the menu's views into options, and getAvailableServices reads both lists to
 * collect what is selected. The Save button and closing the window both end in closeAndSave.
 */
package com.torberel.client.millers;

import com.torberel.client.OrderProcessor;
import com.torberel.client.PrintPackage;
import com.torberel.ui.TextIcon;
import com.torberel.ui.ToggleGroup;
import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.order.OptionToggle;
import com.torberel.utils.order.OrderOption;
import com.torberel.utils.order.OrderOption2;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import info.clearthought.layout.TableLayout;

public class FinishingServicesDialog extends com.torberel.utils.order.FinishingServicesDialog {
	private JPanel mainPanel = null;
	/**
	 * Views created by buildServiceMenu, in the order they appear in the menu;
	 * getAvailableServices reads this list and indexServices returns it.
	 */
	private ArrayList options = null;

	/**
	 * The super constructor runs first, then createDialog does all the building, so options is
	 * only ready once super has returned.
	 */
	public FinishingServicesDialog(final Lab lab, final Window owner, final OrderProcessor orderEditor) {
		super(lab, owner, orderEditor);
		this.createDialog();
	}

	/**
	 * Left empty; the dialog is assembled by createDialog, which the constructor calls instead.
	 */
	@Override
	protected void buildDialog() {
		
	}
	
	private void createDialog() {
		// Must be created before buildMainPanel, because buildServiceMenu appends to this list.
		this.options = new ArrayList();
		
		this.buildMainPanel();
		
		// The owner must be a JDialog or a JFrame; any other Window fails the JFrame cast.
		if(this.owner instanceof JDialog)
			this.dialog = new JDialog((JDialog) this.owner, "Acme's Finishing Services", true);
		else
			this.dialog = new JDialog((JFrame) this.owner, "Acme's Finishing Services", true);
		
		// Closing does nothing by itself; the listener registered next routes the close to
		// windowClosing, which saves.
		this.dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.dialog.addWindowListener(this);
		
		this.dialog.getContentPane().add(this.mainPanel);
		this.dialog.setSize(900, 588);
		this.dialog.setResizable(true);
		this.dialog.setLocation(SwingUtils.getLocationRelativeTo(this.dialog, this.owner));
	}
	
	private void buildMainPanel() {
		// Columns 0.5, 140, 0.5 centre the 140-pixel Save button in row 2; row 0 fills the
		// remaining height with the scroll area.
		final double[][] size1 = {{0.5, 140, 0.5}, {TableLayout.FILL, 10, 30, 10}};
		this.mainPanel = new JPanel(new TableLayout(size1));
		
		//the table size
		final double[][] size = {{10, 0.5, 140, 0.5, 10}, {10, 0, 10, TableLayout.FILL, 10, 20, 10, 327, 10}};

		//the table layout manager
		final JPanel contentPane = new JPanel(new TableLayout(size));
		// The constraint spans columns 1 to 3 of row 3, the FILL row, so the option grid takes all
		// spare height.
		contentPane.add(this.createContentPanel(), "1,3,3,3");
		contentPane.add(new JLabel("<html><font size=4><b>Scroll Down For More Options"), "1,5,3,5");
		// Row 7 is fixed at 327 pixels for the service menu below the hint label.
		contentPane.add(this.buildServiceMenu(), "1,7,3,7");
		this.mainPanel.add(new JScrollPane(contentPane), "0,0,2,0");

		final JButton saveBtn = new JButton("Save & Close");
		// Clicks reach actionPerformed, which saves and closes.
		saveBtn.addActionListener(this);
		this.mainPanel.add(saveBtn, "1,2");		
	}

	/**
	 * Builds a grid with one row per service and one 27-pixel column per non-package product, with
	 * a checkbox or toggle in each cell.
	 */
	@Override
	protected JPanel createContentPanel() {
		//the services
		final ArrayList printServices = new ArrayList<OrderOption2>(this.orderModel.buildServiceDisplays(this, this.orderEditor));
		//remove the hidden menu keys
		final ArrayList<OrderOption2> printServicesCopy = new ArrayList<OrderOption2>(printServices);
		// Iterates a copy so that removing from printServices does not break the loop; the removed
		// keys are the ones buildServiceMenu shows on its own, plus SEPERATOR.
		for(final OrderOption2 copyOpt : printServicesCopy)
		{
			final String key = copyOpt.getCode();
			if(key.equals("Studiologo=0") || key.equals("Studiologo=1") ||
					key.equals("Studiologo=2") || key.equals("Nocorrections=1") || 
					key.equals("dieCutBillfolds=False") || key.equals("SEPERATOR") ||
					key.equalsIgnoreCase("MetallicPaper=TRUE") || key.equalsIgnoreCase("TrueBlackAndWhite=TRUE") ||
					key.equals("CDArchive=none") || key.equals("CDArchive=All") || key.equals("CDArchive=Retouched"))
				printServices.remove(copyOpt);
		}
		// Stored so getAvailableServices can later check these grid options for selections.
		this.services = printServices;
		
		//the products
		final ArrayList prints = new ArrayList(this.orderModel.getProducts());
		// Columns appear in the reverse of getProducts order.
		Collections.reverse(prints);

		//the disabled products
		final ArrayList disabledItems = new ArrayList();
		// A single size is disabled when it is not ordered; packages are never put in this list.
		for(final PrintSize ps : (ArrayList<PrintSize>) this.orderModel.getProducts())
		{
			if(!(ps instanceof PrintPackage))
				if(!this.orderEditor.isSizeOrdered(ps))
					disabledItems.add(ps);
		}

		// Sizes inside an ordered package are re-enabled. For example, a 5x7 that is not ordered
		// alone but sits in an ordered package keeps its live toggles.
		for(final PrintSize ps : (ArrayList<PrintSize>) this.orderModel.getProducts())
		{
			if(!(ps instanceof PrintPackage) || !this.orderEditor.isSizeOrdered(ps))
				continue;
			//sizes contained in an ordered package are not disabled
			for(final Object packagedSize : ((PrintPackage) ps).getSizeCounts().keySet())
				disabledItems.remove(packagedSize);
		}

		//the main menu
		final double cellSize = 22;
		// Column 1 (160) holds the option labels and row 1 (40) holds the product headers; product
		// columns are inserted from index 4 on.
		final double[][] size = {{10, 160, 10, 27}, {10, 40, 10, cellSize}};
		final TableLayout layout = new TableLayout(size);

		//the content pane
		final JPanel contentPane = new JPanel(layout);

		//add the list of prints
		int gridX = 3;
		for(final PrintSize ps : (ArrayList<PrintSize>) prints)
		{
			final double cellSizeItem = 27;
			if(ps instanceof PrintPackage)
				continue;
			// gridX starts at 3 and is raised before each insert, so the first product lands in
			// column 4; packages get no column.
			gridX++;
			layout.insertColumn(gridX, cellSizeItem);
			final TextIcon handle = new TextIcon(contentPane, ps.getDescription(), 2);
			contentPane.add(new JLabel(handle), String.valueOf(gridX)+",1");
		}

		//add the list of options
		int gridY = 3;
		for(final OrderOption2 option : (ArrayList<OrderOption2>) printServices)
		{
			// Each service inserts a 22-pixel row at gridY, starting at row 3.
			layout.insertRow(gridY, cellSize);
			contentPane.add(new JLabel(option.getLabel()), "1,"+String.valueOf(gridY)+",l,c");

			// Resets gridX and skips packages in the same way as the header loop, so each cell
			// lines up under its product header.
			gridX = 3;
			for(final PrintSize ps : (ArrayList<PrintSize>) prints)
			{
				if(ps instanceof PrintPackage)
					continue;
				gridX++;

				//get the option state
				final OptionToggle value = option.getItemState(ps);
				final JComponent btnComp;
				// A product with no state for this option gets an empty label, which keeps the
				// cell occupied.
				if(value == null)	//create the label
					btnComp = new JLabel("");
				else
				{	
					final JToggleButton imgToggle = value.getToggle();
					
					//add the product toggle button
					if(disabledItems.contains(ps))
					{
						final JCheckBox checkBox = new JCheckBox("");
						checkBox.setEnabled(false);
						checkBox.setBackground(Color.lightGray);
						btnComp = checkBox;
					}
					else
					{
						//set the toggle's text
						imgToggle.setText("");
						btnComp = imgToggle;
					}
				}
				//add the button
				contentPane.add(btnComp, new StringBuffer(String.valueOf(gridX)).append(",").append(String.valueOf(gridY)).append(",c,c").toString());
			}
			gridY++;
		}
		// Validates and lays out the panel before returning it, so it already has its computed
		// size when it is added.
		contentPane.invalidate();
		contentPane.validate();
		layout.layoutContainer(contentPane);
		return contentPane;
	}
	
	/**
	 * Each entry looks up an order service by key, creates its view, records the view in options,
	 * copies the model's selection onto the button and places it on an even row of the menu.
	 */
	private JPanel buildServiceMenu() {
		final double cellHeight = 22;
		//the menu size
		final double[][] size = {{TableLayout.FILL}, {cellHeight, 5, cellHeight, 5, cellHeight, 15, cellHeight, 15, cellHeight, 
				15, cellHeight, 5, cellHeight, 15, cellHeight, 5, cellHeight, 5, cellHeight, 5, cellHeight, 10}};

		//grid layout for the menu items
		final JPanel menuPanel = new JPanel(new TableLayout(size));
		
		//add studio logo option service
		final ButtonGroup btnGrp = new ButtonGroup();
		// The first five keys are dereferenced without a null check, so the model must contain all
		// of them.
		final OrderOption serviceStudLogo = this.orderModel.getOrderServiceByKey("Studiologo=0");
		final OrderOption2 serviceStudLogoView = serviceStudLogo.createView(this, this.orderEditor);
		options.add(serviceStudLogoView);
		final JToggleButton btnStudLogo = serviceStudLogoView.getButton();
		btnStudLogo.setSelected(serviceStudLogo.isSelected());
		btnGrp.add(btnStudLogo);
		menuPanel.add(btnStudLogo, "0,0");
		
		//add studio logo option service
		final OrderOption serviceStudLogo1 = this.orderModel.getOrderServiceByKey("Studiologo=1");
		final OrderOption2 serviceStudLogo1View = serviceStudLogo1.createView(this, this.orderEditor);
		options.add(serviceStudLogo1View);
		final JToggleButton btnStudLogo1 = serviceStudLogo1View.getButton();
		btnStudLogo1.setSelected(serviceStudLogo1.isSelected());
		btnGrp.add(btnStudLogo1);
		menuPanel.add(btnStudLogo1, "0,2");
		
		//add studio logo option service
		final OrderOption serviceStudLogo2 = this.orderModel.getOrderServiceByKey("Studiologo=2");
		final OrderOption2 serviceStudLogo2View = serviceStudLogo2.createView(this, this.orderEditor);
		options.add(serviceStudLogo2View);
		final JToggleButton btnStudLogo2 = serviceStudLogo2View.getButton();
		btnStudLogo2.setSelected(serviceStudLogo2.isSelected());
		btnGrp.add(btnStudLogo2);
		menuPanel.add(btnStudLogo2, "0,4");
		
		//add nocorrections service
		final OrderOption serviceNoCorrections = this.orderModel.getOrderServiceByKey("Nocorrections=1");
		final OrderOption2 serviceNoCorrectionsView = serviceNoCorrections.createView(this, this.orderEditor);
		options.add(serviceNoCorrectionsView);
		final JToggleButton btnNoCorrections = serviceNoCorrectionsView.getButton();
		btnNoCorrections.setSelected(serviceNoCorrections.isSelected());
		// Not in any group, so it toggles on its own; the same holds for die-cut billfolds.
		menuPanel.add(btnNoCorrections, "0,6");
		
		//add dieCutBillfolds service
		final OrderOption serviceDieCutBillfolds = this.orderModel.getOrderServiceByKey("dieCutBillfolds=False");
		final OrderOption2 serviceDieCutBillfoldsView = serviceDieCutBillfolds.createView(this, this.orderEditor);
		options.add(serviceDieCutBillfoldsView);
		final JToggleButton btnDieCutBillfolds = serviceDieCutBillfoldsView.getButton();
		btnDieCutBillfolds.setSelected(serviceDieCutBillfolds.isSelected());
		menuPanel.add(btnDieCutBillfolds, "0,8");
		
		final ToggleGroup tglGrp = new ToggleGroup();
		
		//add metallic option service
		final OrderOption serviceMetallic = this.orderModel.getOrderServiceByKey("MetallicPaper=TRUE");
		// Optional; if the key is missing, row 10 stays empty and no view is recorded.
		if(serviceMetallic != null)
		{
			final OrderOption2 serviceMetallicView = serviceMetallic.createView(this, this.orderEditor);
			options.add(serviceMetallicView);
			final JToggleButton btnMetallic = serviceMetallicView.getButton();
			btnMetallic.setSelected(serviceMetallic.isSelected());
			tglGrp.addButton(btnMetallic);
			menuPanel.add(btnMetallic, "0,10");
		}
		
		//add true black and white option service
		final OrderOption serviceBlackWhite = this.orderModel.getOrderServiceByKey("TrueBlackAndWhite=TRUE");
		if(serviceBlackWhite != null)
		{	
			final OrderOption2 serviceBlackWhiteView = serviceBlackWhite.createView(this, this.orderEditor);
			options.add(serviceBlackWhiteView);
			final JToggleButton btnBlackWhite = serviceBlackWhiteView.getButton();
			btnBlackWhite.setSelected(serviceBlackWhite.isSelected());
			tglGrp.addButton(btnBlackWhite);
			menuPanel.add(btnBlackWhite, "0,12");
		}
		
		// A second exclusive group for the three CD archive choices.
		final ButtonGroup btnGrp1 = new ButtonGroup();
		
		//cd none service
		final OrderOption serviceCDNone = this.orderModel.getOrderServiceByKey("CDArchive=none");
		// Only the none choice is checked; when it exists, All and Retouched are looked up and
		// used without a null check.
		if(serviceCDNone != null)	//add CD options
		{
			final OrderOption2 serviceCDNoneView = serviceCDNone.createView(this, this.orderEditor);
			options.add(serviceCDNoneView);
			final JToggleButton btnCDNone = serviceCDNoneView.getButton();
			btnCDNone.setSelected(serviceCDNone.isSelected());
			btnGrp1.add(btnCDNone);
			menuPanel.add(btnCDNone, "0,14");
			
			//cd all service
			final OrderOption serviceCDALL = this.orderModel.getOrderServiceByKey("CDArchive=All");
			final OrderOption2 serviceCDAllView = serviceCDALL.createView(this, this.orderEditor);
			options.add(serviceCDAllView);
			final JToggleButton btnCDAll = serviceCDAllView.getButton();
			btnCDAll.setSelected(serviceCDALL.isSelected());
			btnGrp1.add(btnCDAll);
			menuPanel.add(btnCDAll, "0,16");
			
			//cd retouched service
			final OrderOption serviceCDRetouched = this.orderModel.getOrderServiceByKey("CDArchive=Retouched");
			final OrderOption2 serviceCDRetouchedView = serviceCDRetouched.createView(this, this.orderEditor);
			options.add(serviceCDRetouchedView);
			final JToggleButton btnCDRetouched = serviceCDRetouchedView.getButton();
			btnCDRetouched.setSelected(serviceCDRetouched.isSelected());
			btnGrp1.add(btnCDRetouched);
			menuPanel.add(btnCDRetouched, "0,18");
		}
		
		return menuPanel;
	}

	/**
	 * The Save & Close button saves and closes.
	 */
	public void actionPerformed(final ActionEvent e) {
		this.closeAndSave();
	}

	/**
	 * Closing the window saves as well, so there is no way to close without saving.
	 */
	public void windowClosing(final WindowEvent e) {
		this.closeAndSave();
	}

	/**
	 * Gathers grid services that have any selection, followed by menu views that are active and
	 * not required. For example, a selected metallic option is returned, but an active option that
	 * is also required is left out.
	 */
	public ArrayList getAvailableServices() {
		final ArrayList active = new ArrayList();
		for(final OrderOption2 service : (ArrayList<OrderOption2>) this.services)
		{
			if(service.hasSelection())
			{
				active.add(service);
			}
		}
		
		for(final OrderOption2 pendingOption : (ArrayList<OrderOption2>) this.options)
		{
			if(pendingOption.isActive() && !pendingOption.isRequired())
				active.add(pendingOption);
		}
		return active;
	}
	
	/**
	 * Returns the dialog's own options list, not a copy, so changes made by callers affect this
	 * dialog.
	 */
	public ArrayList indexServices() {
		return this.options;
	}
}
