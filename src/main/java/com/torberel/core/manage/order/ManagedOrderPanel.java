/*
 * Shows three buttons (upload, import, close) on a form panel and ties them to the marked orders
 * held by OrderManageTool2. prepare creates and places the buttons. updateButtons enables them
 * from the marked-order state, so it must run after prepare. onAction sends the import command to
 * OrderManageTool2 and hides its window on close.
 */
package com.torberel.core.manage.order;

import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.UiListener;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

class ManagedOrderPanel extends FormPanel {
	
	private static final long serialVersionUID = 0; 
	
private static String uploadButtonText	= "Upload Order";
private static String importButtonText	= "Import Order";
private static String closeButtonText 	= "Close";

/**
 * onAction compares incoming commands against these strings, so each must match the command passed
 * to addButton in prepare.
 */
private static String submitCommand	= "submit-managed-order";
private static String importCommand		= "import-managed-order";
private static String cancelCommand	= "cancel-managed-order";

/**
 * These stay null until prepare runs, so updateButtons and canGoBack must be called after it.
 */
private JButton uploadButton;
private JButton importButton;
private JButton closeButton;

private OrderManageTool2 orderManage;

public ManagedOrderPanel(OrderManageTool2 ui, UiListener listener)	{

	super(listener);

	setOrderManage(ui); }

private final void setOrderManage(OrderManageTool2 ui)	{ orderManage = ui; }

/**
 * Upload needs every marked order past status 2, while import needs only one marked order.
 */
public final void updateButtons()	{ uploadButton.setEnabled(orderManage.getMarkedOrders().canImport());
			    importButton.setEnabled(orderManage.getMarkedOrders().hasOrders()); }

/**
 * Buttons sit in columns 0, 2 and 4, with 0.5 spacers in columns 1 and 3.
 */
public boolean prepare()	{ setColumnSize(0, 30.0);
				    setRowSize(0, TableLayout.PREFERRED);
				    setRowSize(1, 0.5);
				    setRowSize(2, TableLayout.PREFERRED);
				    setRowSize(3, 0.5);
				    setRowSize(4, TableLayout.PREFERRED);

					uploadButton =
						addButton(
							uploadButtonText,
							submitCommand,
							"0,0",
							1);

					importButton =
						addButton(
							importButtonText,
							importCommand,
							"2,0",
							1);
		
					closeButton =
						addButton(
							closeButtonText,
							cancelCommand,
							"4,0",
							4);
		
					// Reports false if addButton returned null for any of the three buttons.
					if ((uploadButton != null)
					&&	 (importButton != null)
					&&	 (closeButton != null)) { return true; }
			
					else { return false; }}

 // prepare()

public boolean canGoBack()	{ updateButtons();
			    // Refreshes the buttons' enabled states, then always allows the step back.
			    return true; }

/**
 * The submit command has no handler here. Cancel hides the open window.
 */
public void onAction(ActionEvent e)	{ if (!e.getActionCommand().equals(submitCommand)) {
			     // isDialogComplete reads the window that showDialog builds, so cancel expects it
			     // to exist; a window that is already hidden is left alone.
			     if (e.getActionCommand().equals(importCommand)) { orderManage.importMarkedOrders(); }
			    
			     else if (e.getActionCommand().equals(cancelCommand))
							{ if (orderManage.isDialogComplete()) orderManage.hideDialog(); }}}
							}
