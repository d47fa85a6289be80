package com.torberel.core.ui;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JTabbedPane;

/**
 * Keeps pages in a list and shows them in one JTabbedPane, either one tab per page or a single tab
 * holding the selected page.
 */
public class TabbedFormPanel extends FormPanel
{
	private static final long serialVersionUID = 0L;    
	protected JTabbedPane tabs;

	static final int STATE_SINGLE = 1;
	static final int STATE_TABBED = 2;
	
	/**
	 * Zero until showSingle() or showTabs() runs, so neither isSingle() nor isTabbed() holds
	 * before then.
	 */
	private int mode;
	/**
	 * Always pages.size() - 1, and -1 while empty.
	 */
	private int lastIndex;
	private int selectedIndex;
	Vector pages = null;
	
	/////   Constructor for a panel controlling multiple pages
	public TabbedFormPanel(UiListener actionHandler)
	{
		super(actionHandler);
		initState();
	}

	/////   Local method for state initialization
	private final void initState()
	{
		lastIndex = -1;
		selectedIndex = 0;		
		pages = new Vector();
 	}
	
	/////   Called from activate() to place the tabbed pane in
	/////   a single filled cell of the layout
	public boolean prepare()
	{
		// Runs inside activate() once layout is set. tabs exists only from here on, so the size
		// methods and validate() below need activate() first.
		tabs = new JTabbedPane();
		layout.insertColumn(0, TableLayout.FILL);
		layout.insertRow(0, TableLayout.FILL);
		add(tabs, "0,0");
		return super.prepare();
	}
	
	/////   Nothing to release for the tabs
	public boolean release()
	{
		return true;
	}
	
	/////   Public service method to add a new tab to the window
	public void addPage(FormPanel page)
	{
		// Adding a page adds no tab. It appears at the next showSingle() or showTabs().
		pages.add(page);
		lastIndex++;
	}
	
	/////   Public service method returns selected page
	public FormPanel getSelectedPage()
	{
		// Null when there are no pages.
		return (pages.size() > 0 ? ((FormPanel) pages.get(selectedIndex)) : null);
	}
	
	/////   Reset the layout to single mode if required
	public void showSingle()
	{
		// Removing at 0 lastIndex + 1 times empties the pane, since each removal shifts the rest
		// down.
		if (isTabbed() == true)
			for (int i = 0; i <= lastIndex; i++)
				removeTabAt(0);

		// Needs at least one page: pages.get throws ArrayIndexOutOfBoundsException on an empty
		// list.
		insertTabAt(selectedIndex, 0);
		tabs.setSelectedIndex(0);
		mode = STATE_SINGLE;
	}
	
	/////   Reset the layout to tabbed mode if required
	public void showTabs()
	{
		if (isTabbed() == false)
		{
			if (isSingle() == true)
				removeTabAt(0);

			for (int i = 0; i <= lastIndex; i++)
				insertTabAt(i, i);
		}

	tabs.setSelectedIndex(selectedIndex);
	mode = STATE_TABBED;
	}

	/////   Private method to put the form page in the tab order
	private void insertTabAt(int index, int position)
	{
		FormPanel page = ((FormPanel) pages.get(index));
		tabs.insertTab(page.getTitle(), page.getIcon(),
		page, "", position);
	}

	/////   Private method to remove the form page from the tab order
	private void removeTabAt(int index)
	{
		tabs.remove(index);
	}
	
	/////   Public service method to select the specified page
	public void selectPage(int index)
	{
		int position = index;
		// Indices outside 0..lastIndex are ignored.
		if ((index >= 0) && (index <= lastIndex))
		{
			if (isSingle() == true)
			{
				position = 0;
				removeTabAt(position);
				selectedIndex = index;
				insertTabAt(selectedIndex, position);
			}

			selectedIndex = index;
			tabs.setSelectedIndex(position);
		}
	}
	
	/////   Public method accessors for tab state
	public boolean isSingle()
	{
		if (mode == STATE_SINGLE)
			return true;
		return false;
	}
	
	/////	Public method accessors for tab state
	public boolean isTabbed()
	{
		if (mode == STATE_TABBED)
			return true;
		return false;
	}

	/////	Select the previous panel if possible
	public boolean selectPrevious()
	{
		if (selectedIndex > 0)
			selectPage(selectedIndex - 1);
		// True once the first page is selected, including when it already was.
		if (selectedIndex == 0)
			return true;
		return false;
	}

	/////	Select the next panel if possible
	public boolean selectNext()
	{
		if (selectedIndex < lastIndex)
			selectPage(selectedIndex + 1);
		if (selectedIndex == lastIndex)
			return true;
		return false;
	}
	
	//// Override to control tabbed state
	public void setEnabled(boolean enabled)
	{
		// The selected page is set first, then this panel's direct children, which include tabs.
		if (pages.size() > 0)
			getSelectedPage().setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	////// Import constraints to tabbed panel
	public void applyMaximumSize(Dimension maxSize)
	{
		tabs.setMaximumSize(maxSize);
		super.setMaximumSize(maxSize);
	}
	
	public void applyMinimumSize(Dimension minSize)
	{
		tabs.setMinimumSize(minSize);
		super.setMinimumSize(minSize);
	}

	public void applyPreferredSize(Dimension prefSize)
	{
		tabs.setPreferredSize(prefSize);
		super.setPreferredSize(prefSize);
	}
  
	//// Override to control tabbed state
	public void validate()
	{
		tabs.validate();
		super.validate();
	}
}
