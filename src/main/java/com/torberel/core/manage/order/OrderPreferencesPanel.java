/*
 * Builds an order-management preferences form, copies stored preferences into its widgets and
 * writes them back on save. The constructor binds the manager and fetches the preferences object
 * once; prepare creates the threshold field, the two check boxes and the save button. canGoBack
 * dereferences those widgets, so prepare must run before canGoBack or onAction. onAction reacts
 * only to the save-config command: it reads the widgets into the same preferences object, persists
 * it, then asks the manager to reload its order list.
 */
package com.torberel.core.manage.order;

import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.UiListener;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;

public class OrderPreferencesPanel
		extends FormPanel
{
	// Labels
	private static final String priceThresholdLabel = "Price Threshhold:";
	private static final String autoImportLabel = "Auto-Import:";
	private static final String autoUpdateLabel = "Auto-Update:";

	// Field IDs
	private static final String subtotalThresholdKey = "subtotal-threshhold";
	private static final String autoImportKey = "auto-import";
	private static final String autoUpdateKey = "auto-update";

	// Button IDs
	private static final String savePreferencesLabel = "Save Preferences";
	private static final String saveConfigKey = "save-config";

	// Group Title
	private static final String preferencesTitle = "Order Management Preferences";

	private static final long serialVersionUID = 0L;

	// Module Services
	OrderPreferences preferences;
	/**
	 * Used only to reload the order list after a save; both canGoBack and onAction work on the
	 * preferences object captured from it at construction.
	 */
	OrderManageTool2 orderManager;

	// Private Instance Variables

	JFormattedTextField thresholdField;
	JCheckBox autoImportBox;
	JCheckBox autoUpdateBox;

	/**
	 * Creates a new OrderPreferencesPanel object.
	 *
	 * @param orderManager
	 * @param parentWindow
	 */
	public OrderPreferencesPanel(
			OrderManageTool2 orderManager,
			UiListener parentWindow)
	{
		// auto invoke
		super(parentWindow);

		// bind manager
		bindManager(orderManager);
	}

	/**
	 * Binds the order manager..
	 * 
	 * @param orderManager
	 */
	private void bindManager(OrderManageTool2 orderManager)
	{
		// assign
		this.orderManager = orderManager;

		// extrac up front
		preferences = this.orderManager.getPreferences();
	}

	/**
	 * This method lays out the preferences panel.
	 */
	public boolean prepare()
	{
		// signal
		boolean prepared = true;

		// lay out primary grid
		setColumnSize(0, hgap);
		setColumnSize(1, TableLayout.PREFERRED);
		setColumnSize(2, lineHeight);
		setColumnSize(3, TableLayout.PREFERRED);
		setColumnSize(4, TableLayout.FILL);
		setColumnSize(5, TableLayout.PREFERRED);
		setColumnSize(6, hgap);
		setColumnSize(7, TableLayout.PREFERRED);
		setColumnSize(8, hgap);

		setRowSize(0, hgap);
		setRowSize(1, TableLayout.FILL);
		setRowSize(2, hgap);

		// create threshold panel
		FormPanel thresholdPanel = createChild();

		thresholdPanel.setColumnSize(0, hgap);
		thresholdPanel.setColumnSize(1, TableLayout.PREFERRED);
		thresholdPanel.setColumnSize(2, hgap);
		thresholdPanel.setRowSize(0, hgap * 4);
		thresholdPanel.setRowSize(1, TableLayout.PREFERRED);
		thresholdPanel.setRowSize(2, lineHeight);
		thresholdPanel.setRowSize(3, TableLayout.FILL);
		thresholdPanel.setRowSize(4, hgap * 4);

		// A 2-pixel dark top edge with no other sides set.
		thresholdPanel.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Color.DARK_GRAY));

		thresholdField = thresholdPanel.addFormattedField(
				priceThresholdLabel,
				subtotalThresholdKey, "3,1,r,c", "1,1,l,f",
				321);
		// Sizes the field to about ten characters, so its preferred width does not follow the
		// current value.
		thresholdField.setColumns(10);

		// create auto preferences panel
		FormPanel autoPanel = createChild();

		autoPanel.setColumnSize(0, hgap);
		autoPanel.setColumnSize(1, TableLayout.PREFERRED);
		autoPanel.setColumnSize(2, hgap);

		autoPanel.setRowSize(0, hgap);
		// In TableLayout, sizes between 0 and 1 are fractions of the leftover space, so rows 1 and
		// 4 each get 0.3 and rows 2 and 5 each get 0.2.
		autoPanel.setRowSize(1, 0.3);
		autoPanel.setRowSize(2, 0.2);
		autoPanel.setRowSize(3, TableLayout.FILL);
		autoPanel.setRowSize(4, 0.3);
		autoPanel.setRowSize(5, 0.2);
		autoPanel.setRowSize(6, hgap);

		autoPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));

		autoImportBox = autoPanel.addCheckBoxAt(
				autoImportLabel, autoImportKey,
				"2,1,c,c", "1,1,r,f",
				1);

		autoUpdateBox = autoPanel.addCheckBoxAt(
				autoUpdateLabel, autoUpdateKey,
				"5,1,c,c", "4,1,r,f",
				1);

		// create button panel
		FormPanel buttonPanel = createChild();

		buttonPanel.setColumnSize(0, TableLayout.PREFERRED);

		buttonPanel.setRowSize(0, 0.5);
		buttonPanel.setRowSize(1, TableLayout.PREFERRED);
		buttonPanel.setRowSize(2, 0.5);

		buttonPanel.addButton(
				savePreferencesLabel, saveConfigKey,
				"1,0", 0);

		// generate header title, and lay out
		addFlaggedLabel(preferencesTitle, "1,1", 0).setHorizontalAlignment(0);

		// bond sub panels
		add(thresholdPanel, "1,3");
		add(autoPanel, "1,5");
		add(buttonPanel, "1,7");

		// return
		return prepared;
	}

	/**
	 * This method loads the stored preferences into the panel's widgets.
	 */
	public boolean canGoBack()
	{
		// signal
		boolean canGoBack = true;

		// load current settings
		thresholdField.setValue(preferences.getScaleFactor());
		// The auto-import box shows the skip-warnings setting and the auto-update box the
		// auto-import setting; onAction writes them back in the same pairing, so a load followed
		// by a save keeps each value unchanged.
		autoImportBox.setSelected(preferences.isSkipWarnings());
		autoUpdateBox.setSelected(preferences.isAutoImportEnabledFlag());

		// return
		return canGoBack;
	}

	/**
	 * This method manages interaction with this panel.
	 * 
	 * @param event
	 *                  The fired action event.
	 */
	public void onAction(ActionEvent event)
	{
		String actionKey = event.getActionCommand();

		// Every other command is ignored, so the form changes nothing until the save button fires.
		if (saveConfigKey.equals(actionKey))
		{
			Object value = thresholdField.getValue();
			// Starts at 0, which is what gets saved when the field value is null or neither a
			// Double nor a Long.
			Double setting = new Double(0);

			if (value instanceof Double)
			{
				setting = (Double) value;
			}
			else if (value instanceof Long)
			{
				// A whole number can come back as a Long, for example 25L, which becomes 25.0
				// here.
				setting = new Double(((Long) value).doubleValue());
			}

			preferences.setScaleFactor(setting);

			preferences.setSkipWarnings(autoImportBox.isSelected());
			preferences.setAutoImportEnabled(autoUpdateBox.isSelected());

			// Runs after all three setters, so one save stores the threshold and both flags
			// together before the order list is reloaded.
			preferences.saveSettings();

			// reload...
			orderManager.loadOrderList();
		}
	}
}
