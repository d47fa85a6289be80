package com.torberel.core.manage.order;

import com.torberel.core.ui.ConfirmDialog;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.HelpFrame;
import com.torberel.core.ui.UiListener;
import com.torberel.utils.ResourceLoader;

import info.clearthought.layout.TableLayout;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

/**
 * Order management window. Only the two-argument constructor calls initialize, so the other
 * constructors leave manager, panelsByKey and paneListener null. The window title reads the store
 * name from the manager's order list, so that manager must be non-null.
 */
public class OrderManageTool
		extends HelpFrame
{
	// Private Constants
	private static final long serialVersionUID = 0L;
	private static final String titlePrefix = "Order Management: ";
	private static final String titleHelpKey = null;
	private static final String showHelpLabel = "Show Help";
	private static final String helpIconPath = "tool-help.png";
	private static final String showHelpCommand = "show-help";

	private static final String updateIconPath = "tool-update.png";
	private static final String updateLabel = "Update Order Manage List";
	private static final String updateCommand = "update-tool";

	private static final String configIconPath = "tool-config.png";
	private static final String configLabel = "Config Order Manage Tool";
	private static final String configCommand = "config-task";

	/**
	 * Public, static and mutable, so a change applies to every instance; only windowWidth and
	 * windowHeight are used here, when the window is built.
	 */
	public static int windowWidth = 400, windowHeight = 500;
	public static int minWidth = 400, minHeight = 300;
	public static int preferredWidth = 700, preferredHeight = 500;
	public static int largeWidth = 700, largeHeight = 500;

	OrderManageTool2 manager;
	private MarketOrderPanel updateList;
	private ManagedOrderPanel configPane;
	WidgetPaneListener paneListener;
	OrderPreferencesPanel preferencesPanel;

	/**
	 * This method creates the configuration pane..
	 * 
	 * @return True if the pane initialized properly, or false otherwise.
	 */
	private boolean createConfigPane()
	{
		// signal
		boolean configReady = false;

		// create
		configPane = new ManagedOrderPanel(manager, paneListener);

		// activate
		if (configPane != null)
		{
			configReady = configPane.activate();

			// null on failure..
			if (!configReady)
			{
				// Cleared so a pane that failed to activate is not kept; the caller sees false.
				configPane = null;
			}
		}

		// return
		return configReady;
	}

	/**
	 * This method creates the update panel..
	 * 
	 * @return True if the pane initialized properly, or false otherwise.
	 */
	private boolean createUpdatePane()
	{
		// signal
		boolean updateReady = false;

		// create
		updateList = new MarketOrderPanel(manager, this, contentListener);

		// activate
		if (updateList != null)
		{
			updateReady = updateList.activate();

			// null on failure..
			if (!updateReady)
			{
				updateList = null;
			}
		}

		// return
		return updateReady;
	}

	/**
	 * This method creates the preferences panel..
	 * 
	 * @return True if the pane initialized properly, or false otherwise.
	 */
	private boolean createPreferencesPane()
	{
		// signal
		boolean preferencesReady = false;

		// create
		preferencesPanel = new OrderPreferencesPanel(manager, contextListener);

		// activate
		if (preferencesPanel != null)
		{
			preferencesReady = preferencesPanel.activate();

			// null on failure..
			if (!preferencesReady)
			{
				preferencesPanel = null;
			}
		}

		// return
		return preferencesReady;
	}

	// Child dialogs..
	Map panelsByKey;

	/**
	 * Creates a new OrderManageTool object.
	 */
	public OrderManageTool()
	{
		// general
		super();
	}

	/**
	 * Creates a new OrderManageTool object.
	 *
	 * @param title
	 */
	public OrderManageTool(String title)
	{
		// general
		super(title);
	}

	/**
	 * Creates a new OrderManageTool object.
	 *
	 * @param orderManager
	 * @param screen
	 */
	public OrderManageTool(OrderManageTool2 orderManager, Frame screen)
	{
		// general
		super(screen, (titlePrefix + orderManager.getOrderList().getStoreName()), titleHelpKey);

		// initialize...
		initialize(orderManager);
	}

	/**
	 * This method initializes the order manage tool.
	 *
	 * @param orderManager
	 */
	private final void initialize(OrderManageTool2 orderManager)
	{
		// cache manager..
		manager = orderManager;

		// create dialog map..
		panelsByKey = new HashMap();

		// build pane listener...
		paneListener = new WidgetPaneListener();
	}

	/**
	 * This method shows a dialog for the specified order.
	 *
	 * @param order The selected order
	 */
	protected void showPanel(MarketOrder order)
	{
		OrderDetailPanel dialog = null;

		// Dialogs are cached by order, so each order shows its own details.
		if (panelsByKey.containsKey(order))
		{
			dialog = (OrderDetailPanel) panelsByKey.get(order);
		}
		else
		{
			dialog = new OrderDetailPanel(this, order);
			panelsByKey.put(order, dialog);
		}

		dialog.showSafely();
	}

	/**
	 * This method refreshes all visible panes..
	 */
	public final void refreshPanes()
	{
		// Both panes must exist; handleAction calls this after every command.
		configPane.updateButtons();
		updateList.reloadOrders();
	}

	/**
	 * This method paints the remaining widgets to screen.
	 */
	protected boolean canOpen()
	{
		// signal
		boolean isOpen = false;

		// build appropriate layout..
		FormPanel content = createPrimaryLayout();

		// content..
		content.setColumnSize(0, FormPanel.hgap);
		content.setColumnSize(1, TableLayout.FILL);
		content.setColumnSize(2, FormPanel.lineHeight);
		content.setColumnSize(3, TableLayout.PREFERRED);
		content.setColumnSize(4, FormPanel.hgap);
		content.setRowSize(0, FormPanel.hgap);
		content.setRowSize(1, TableLayout.FILL);
		content.setRowSize(2, FormPanel.hgap);

		// init and add widgets
		if (content != null)
		{
			// Short-circuit order matters: the update pane is created first, then config, then
			// preferences. A failure stops the later ones, and panes already activated are
			// deactivated.
			if (createUpdatePane() && createConfigPane() && createPreferencesPane())
			{
				// bind sub panels..
				content.add(updateList, "1, 1");
				// The preferences pane is not added here; the config command shows it as the help
				// layout.
				content.add(configPane, "1, 3");
				setPrimaryLayout(content);

				addPrimaryItem(
						ResourceLoader.loadImageIcon(updateIconPath),
						updateLabel, updateCommand);

				addHelpItem(
						ResourceLoader.loadImageIcon(configIconPath),
						configLabel, configCommand);

				addHelpItem(
						ResourceLoader.loadImageIcon(helpIconPath),
						showHelpLabel, showHelpCommand);

				// show window
				isOpen = showWindow2();
			}
			else
			{
				// release panes that activated before the failure
				if (configPane != null)
				{
					configPane.deactivate();
				}
				if (updateList != null)
				{
					updateList.deactivate();
				}
			}
		}

		// return
		return isOpen;
	}

	/**
	 * This method indicates whether or not this screen is preparing to close.
	 */
	protected boolean canClose()
	{
		// trapdoor..
		boolean readyToClose = false;

		// detach optimistically
		if (configPane.deactivate() &&
				updateList.deactivate())
		{
			// close up others
			manager.resetDialog();

			// destroy untracked windows..
			Iterator iterator = panelsByKey.values().iterator();

			// Reached only when both panes deactivate; the config pane is asked first, and if it
			// refuses, the update pane is not asked and no dialog is touched. Values are
			// OrderDetailPanel instances, which the cast requires to be ConfirmDialogs.
			while (iterator.hasNext())
			{
				((ConfirmDialog) iterator.next()).tearDown();
			}

			// clean up..
			configPane = null;
			updateList = null;

			// cleared...
			readyToClose = true;
		}

		// return
		return readyToClose;
	}

	/**
	 * This method indicates whether this window can temporarily withdraw..
	 * 
	 * @return True if both panes could back out, or false otherwise.
	 */
	protected boolean canDismiss()
	{
		// signal
		boolean dismissed = false;

		// ensure that we can fully back out of the near panels
		if (
				updateList.canGoBack() &&
						configPane.canGoBack())
		{
			// these save, so just dismiss instead of wipe
			Iterator iterator = panelsByKey.values().iterator();

			// Dismiss keeps each cached dialog so canDisplay can show it again; tearDown is left
			// for closing.
			while (iterator.hasNext())
			{
				((ConfirmDialog) iterator.next()).dismiss();
			}

			// dismiss...
			dismissed = true;
		}

		// return
		return dismissed;
	}

	/**
	 * This method ensures that unshielded panels remain accessible..
	 * 
	 * @return True if both panes could back out, or false otherwise.
	 */
	protected boolean canDisplay()
	{
		// trapdoor..
		boolean visible = false;

		// ensure that we can fully back out of the near panels
		if (
				updateList.canGoBack() &&
						configPane.canGoBack())
		{
			// these save, so just display instead of wipe
			Iterator iterator = panelsByKey.values().iterator();

			while (iterator.hasNext())
			{
				((ConfirmDialog) iterator.next()).showSafely();
			}

			// return
			visible = true;
		}

		// return
		return visible;
	}

	/**
	 * This method manages hits to order components in the interface.
	 *
	 * @param event The fired action event.
	 */
	protected void handleAction(ActionEvent event)
	{
		// attend
		if (updateCommand.equals(event.getActionCommand()))
		{
			// A failed refresh leaves the list pane as it was; an empty list still updates the
			// pane after the notice.
			if (manager.refreshOrderList())
			{
				if (manager.getOrderList().getSize() == 0)
				{
					manager.promptDialog("There are no pending orders", "Order Management");
				}

				// update pane..
				updateList.canGoBack();
			}
		}
		else if (configCommand.equals(event.getActionCommand()))
		{
			// start preferences mode...
			if (isMainMode() || isFullHelpMode())
			{
				// Toggles: in main or full-help mode the preferences pane is shown, otherwise the
				// help area is hidden.
				setHelpLayout(preferencesPanel);
				showHelp();
			}
			else
			{
				hideHelp();
			}
		}
		else
		{
			// Every other command goes to the update list.
			updateList.onAction(event);
		}

		// refresh...
		refreshPanes();
	}

	/**
	 * Reserved for change monitoring.
	 */
	protected void handleChange(ChangeEvent event)
	{
		// ignore
	}

	/**
	 * Reserved for attribute monitoring.
	 */
	protected void handleAttributeChange(DocumentEvent event)
	{
		// ignore
	}

	/**
	 * Reserved for insertion monitoring.
	 */
	protected void handleInsert(DocumentEvent event)
	{
		// ignore
	}

	/**
	 * Reserved for removal monitoring.
	 */
	protected void handleRemove(DocumentEvent event)
	{
		// ignore
	}

	/**
	 * Reserved for strategic logic...
	 */
	protected void handleFocusGained(FocusEvent event)
	{
		// ignore
	}

	/**
	 * Reserved for strategic logic...
	 */
	protected void handleFocusLost(FocusEvent event)
	{
		// ignore
	}

	/**
	 * This method causes the window to display visually on screen..
	 */
	private boolean showWindow2()
	{
		return buildHelpView(windowWidth, windowHeight);
	}

	/**
	 * Forwards action and change events to the config pane, dropping any that arrive while an
	 * earlier one is being handled rather than queueing them. Document and focus events are
	 * ignored.
	 */
	class WidgetPaneListener
			implements UiListener
	{
		// this reference
		final OrderManageTool outer;

		/**
		 * This listener protects against simultaneous dispatch..
		 */
		WidgetPaneListener()
		{
			// inherit
			outer = OrderManageTool.this;
		}

		/**
		 * This method passes action events on to the config pane.
		 * 
		 * @param event
		 */
		public void actionPerformed(ActionEvent event)
		{
			// handoff...
			if (!OrderManageTool.isBusy(outer))
			{
				// lock...
				OrderManageTool.setBusy(outer, true);
				// The config pane must be non-null here.
				getConfigPane(outer).onAction(event);
				OrderManageTool.setBusy(outer, false);
			}
		}

		/**
		 * This method passes change events on to the config pane..
		 * 
		 * @param event
		 */
		public void stateChanged(ChangeEvent event)
		{
			if (!OrderManageTool.isBusy(outer))
			{
				// lock....
				OrderManageTool.setBusy(outer, true);
				getConfigPane(outer).onChange(event);
				OrderManageTool.setBusy(outer, false);
			}
		}

		/*
		 * NOOP..
		 */

		public void changedUpdate(DocumentEvent e)
		{
		}

		public void insertUpdate(DocumentEvent e)
		{
		}

		public void removeUpdate(DocumentEvent e)
		{
		}

		public void focusGained(FocusEvent e)
		{
		}

		public void focusLost(FocusEvent e)
		{
		}
	}

	/**
	 * @param pane
	 * @param busy
	 */
	static void setBusy(OrderManageTool pane, boolean busy)
	{
		// Writes the inherited dispatching field; isBusy reads isBlocked() instead.
		pane.dispatching = busy;
	}

	/**
	 * Signals whether an event is currently executing..
	 */
	static boolean isBusy(OrderManageTool pane)
	{
		return pane.isBlocked();
	}

	/**
	 * @return
	 */
	static ManagedOrderPanel getConfigPane(OrderManageTool pane)
	{
		// May be null after canClose or a failed activation.
		return pane.configPane;
	}
}
