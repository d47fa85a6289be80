/*
 * Cover-page editor built on CompositeEditor: it lays out tools, controls or navigation, a layers
 * list and a scrolling canvas in a table layout, and starts fully disabled. Scroll-bar listeners
 * copy the canvas scroll position into the inherited scrollX and scrollY fields through two static
 * setters. Closing a composite hands it to a background save before clearing it and removing the
 * canvas panel. applyLayerColor and openLayerColorChooser work as a pair through pendingEffects:
 * the first hides any open shadow or mask window and records it, the second reopens what was
 * recorded and clears the record.
 */
package com.torberel.client.proofing;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.LayerHost;
import com.torberel.client.album.flush.RulerPanel;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.client.labtemplates.LabTemplateGroup;
import com.torberel.client.album.flush.TemplateCatalog;
import com.torberel.core.design.ProofingDesigner;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class ProofEditor extends CompositeEditor
{
	private static final long serialVersionUID = 0;
	
	TableLayout pageLayout = null;
	
	/**
	 * Names of effect windows ("shadow", "mask") hidden by applyLayerColor; openLayerColorChooser
	 * reopens them and then replaces the list with an empty one.
	 */
	private ArrayList pendingEffects = new ArrayList();

	public ProofEditor(LayerHost layerHost)
	{
		super(layerHost, ImageMain.instance);
		
		layerGuides = false;
		customGuides = false;
		layersLocked = false;
	}
	
	public void paint(Graphics graphics)
	{
		// Fills the whole component with light grey before the children paint, so any area not
		// covered by a panel shows that colour.
		graphics.setColor(new Color(240, 240, 240));
		graphics.fillRect(0, 0, getSize().width, getSize().height);
		super.paint(graphics);
	}

	protected void initLayout()
	{
		double spacer = 7;
		// -1 fills the remaining space
		double[][] size = new double[][] { 
		        {0, 100, spacer, TableLayout.FILL, 0 }, 
		        {0, 22, 5, 45, 10, 115, TableLayout.FILL, 0 }
		};

		layout = new TableLayout(size);
		setLayout(layout);
		
		controlsPanel = createControlsPanel();
		
		// Tools span column 1 from row 1 to row 3, that is the 22, 5 and 45 pixel rows.
		add(createToolsPanel(), "1,1,1,3");
		//template name or controls panel
		if(SystemPreferences.getShowTemplateDesignerTools())
		{
			add(controlsPanel, "3,1");
		}
		else
		{
			// Without designer tools the navigation panel takes the top row, the tool column
			// collapses to zero width and layers are locked.
			add(navigationPanel, "3,1");
			layout.setColumn(1, 0);
			setLockState(true);
		}
		canvasView = new RulerPanel(this);
		canvasView.setRulersVisible(false);
		
		// track the scroll offsets of the canvas
		JScrollPane scrollPane = canvasView.getScrollPane();
		final JScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
		final JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
		
		// Each adjustment stores the scroll bar's current value, in pixels, through the static
		// setters at the end of the class.
		horizontalScrollBar.addAdjustmentListener( 
			new AdjustmentListener()
			{
				public void adjustmentValueChanged(AdjustmentEvent evt)
				{
					setOffsetX(ProofEditor.this, horizontalScrollBar.getValue());
				}
			}
		);
		
		verticalScrollBar.addAdjustmentListener( 
			new AdjustmentListener()
			{
				public void adjustmentValueChanged(AdjustmentEvent evt)
				{
					setOffsetY(ProofEditor.this, verticalScrollBar.getValue());
				}
			}
		);
		
		editorPanel = new JPanel( new GridBagLayout() );
		editorPanel.setBackground(new Color(240,240,240));
		// Sized to the designer window; with no constraints the grid-bag layout centres the single
		// scroll pane inside it.
		editorPanel.setSize(ProofingDesigner.windowWidth, ProofingDesigner.windowHeight);
		editorPanel.add(scrollPane);
		// The layers list fills column 1 from the 115-pixel row to the bottom, and the editor
		// spans column 3 from row 3 to the bottom.
		add(createLayersPanel(), "1,5,1,6");
		add(editorPanel, "3,3,3,6");
		
		// Everything starts disabled; closeComposite disables the editor again if it is enabled.
		SwingUtils.setEnabledRecursive( this, false );
	}

	protected void updateTitle(String title)
	{	
		// The title argument is ignored; the frame always gets the fixed cover-page title.
		frame.getFrame().setTitle("Edit Cover Page");	
	}
	
	public void closeComposite()
	{
		// The layer list is emptied even when no composite is open.
		layerList.onLayersChanged( new ArrayList() );
		if(composite == null)
			return;

		canvasView.removePage();
		canvasView.removeAll();
		canvasView.invalidate();
		canvasView.validate();
		updateTitle("");
		invalidate();
		validate();
		repaint();
		if (isEnabled())
			SwingUtils.setEnabledRecursive( this, false );
		
		// The save receives the composite before the field is set to null below, so this call must
		// stay ahead of that assignment.
		saveInBackground(composite);
		
		composite = null;
		remove(editorPanel);

		canvasView.setPage((TemplatePanel2)null);
		
		invalidate();
		validate();
		repaint();
	}
	
	public void applyDefaultGuides()
	{
		// Nothing to measure without an open composite.
		if(composite == null)
			return;
		
		double offset = 0;
		boolean convertToPercentage = false;
		double offsetX = 0;
		double offsetY = 0;
		
		// Outside the production studio the flag and offset come from the preferences map, whose
		// entries must be a Boolean and a Double or the casts fail; inside it the stored value is
		// a percentage and is divided by 100.
		if (!ImageMain.isProductionStudio)
		{
			convertToPercentage = ((Boolean)preferences.get("InchesSelected")).booleanValue();
			offset = ((Double)preferences.get("Value")).doubleValue();
		}
		else
		{
			convertToPercentage = SystemPreferences.getInchesSelected();
			offset = SystemPreferences.getValue()/100.0;
		}

		// The offset is a fraction of the composite size: 0.05 on a 1000 by 800 composite gives 50
		// and 40.
		offsetX = offset * composite.getWidth();
		offsetY = offset * composite.getHeight();
		
		// When the flag is set the offsets are rescaled by 100 over the template size: 50 with a
		// template width of 10 becomes 500.
		if(convertToPercentage)
		{
			offsetX *= 100;
			offsetY *= 100;
			offsetX /= composite.getTemplateWidth();
			offsetY /= composite.getTemplateHeight();
		}
		
		addGuides(offsetX, offsetY, 0);
		invalidate();
		validate();
		repaint();		
	}

	protected TemplatePanel2 readTemplate(File file) throws Exception
	{
		return null;
	}
	
	public TemplatePanel2 openNewComposite(String filename, String templateType)
	{
		return null;
	}
	
	protected void loadGroups()
	{
		// The catalog is rebuilt for the current lab before scanning, and the removed-group names
		// are taken from it.
		groupFolders = new TemplateCatalog(imageMain.getLab().getLabId());
		File parent = new File(SystemPreferences.getLabTemplatesDir(),"Groups");
		//get files in group folder
		File files[] = parent.listFiles();
		//there is no templates in group folder.return
		if(files == null)
			return;
		//get protected folder list
		ArrayList protectedFolders = groupFolders.getRemovedGroups();
		// Sorting by path makes group order independent of the order the file system lists folders
		// in.
		Arrays.sort(files);
		
		for(int i = 0;i<files.length;i++)
		{
			// Folders that the catalog lists as removed are skipped by name.
			if(protectedFolders.contains(files[i].getName()))
				continue;
			
			try
			{
				// Only groups holding at least one template are kept; a folder that fails to load
				// is logged and skipped so later folders still load.
				TemplateGroup newGroup = new LabTemplateGroup(files[i],groupFolders);
				if(newGroup.getTemplates().size()>0)
					groups.add(newGroup);
			}
			catch(Exception e)
			{
				System.err.println(" error in the file "+files[i]);
				e.printStackTrace();
			}
		}
	}
	
	protected void installKeyBindings()
	{	
	}
	
	public void refreshGuides()
	{
		// Each option is on only when the grid toggle is selected and its preference, which must
		// be a Boolean, is true. setLayerGuides and setCustomGuides are empty in this class, so
		// only the ruler and snap settings take effect here.
		setRuler(gridToggle.isSelected() && ((Boolean)preferences.get("Ruler")).booleanValue() );
		setLayerGuides(gridToggle.isSelected() && ((Boolean)preferences.get("LayerGuides")).booleanValue() );
		setCustomGuides(gridToggle.isSelected() && ((Boolean)preferences.get("CustomGuides")).booleanValue() );
		setSnapToGrid(gridToggle.isSelected() && ((Boolean)preferences.get("SnapToGrid")).booleanValue() );
		validate();
	}
	
	public void setCustomGuides(boolean visible)
	{
	}
	
	public void setLayerGuides(boolean visible)
	{
	}
	
	public void openLayerColorChooser()
	{
		// Reopens only the windows applyLayerColor recorded; since contains is used, a name
		// recorded twice still reopens its window once.
		if( pendingEffects.contains("shadow") )
			toggleShadowWindow(true);
		if( pendingEffects.contains("mask") )
			toggleMaskWindow(true);
		
		pendingEffects = new ArrayList();
	}
	
	public void applyLayerColor()
	{
		// Each open effect window is closed and recorded so openLayerColorChooser can restore it.
		if( shadowWindow != null )
		{
			toggleShadowWindow(false);		
			pendingEffects.add("shadow");
		}
		if( maskWindow != null )
		{
			toggleMaskWindow(false);
			pendingEffects.add("mask");
		}		
	}
	
	public void loadTemplateFile(File file, boolean replaceCurrent)
	{
	}
	
	public void setComposite( TemplatePanel2 newComposite )
	{
		try
		{
			// Any exception from the base class is printed and swallowed, so callers get no signal
			// that setting the composite failed.
			super.setComposite(newComposite);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Static setters let the anonymous scroll listeners write the inherited scroll fields.
	 */
	static void setOffsetX(ProofEditor proofEditor, int value)
	{
		proofEditor.scrollX = value;
		
	}

	static void setOffsetY(ProofEditor proofEditor, int value)
	{
		proofEditor.scrollY = value;
		
	}
}
