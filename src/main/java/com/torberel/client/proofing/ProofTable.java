/*
 * Light table that shows proof pages, captions each cell with its page number and passes a
 * double-clicked page to the ImageSelectionListener given at construction. Static accessors give
 * the inner renderer and mouse listener the table's selection, listener and model.
 */
package com.torberel.client.proofing;

import com.torberel.client.HasGroup;
import com.torberel.client.LightTable;
import com.torberel.ui.ImageSelectionListener;
import com.torberel.utils.ImageData;

import java.awt.event.MouseEvent;
import java.util.List;

public class ProofTable extends LightTable
{
	private ImageSelectionListener pageChooser = null;
	
	public ProofTable(List images, HasGroup group, ImageSelectionListener pageChooser)
	{
		super(images, group);
		this.pageChooser = pageChooser;
	}

	protected void installMouseListener()
	{
		addMouseListener( new ProofMouseListener(this) );
	}
	
	protected void installRenderer()
	{
		setDefaultRenderer( imageClass, new ProofCellRenderer() );
	}
	
	protected class ProofCellRenderer extends LightTableCellRenderer
	{
		protected void updateCaption()
		{
			// The page number is the image's position in the model's list plus one, so the third
			// image reads "Page 3"; an image missing from the list would read "Page 0".
			caption = (image == null) ? ("") : ("Page " + (getTableModel(ProofTable.this).getImages().indexOf(image)+1));
		}
	}
	
	protected class ProofMouseListener extends LightTableMouseListener
	{	
		public ProofMouseListener(LightTable lightTable)
		{
			super(lightTable);
		}

		public void mouseClicked(MouseEvent event)
		{
			// Only double clicks with a selected image act; this override does not call the base
			// click handling.
			if (event.getClickCount() > 1)
			{
				ImageData image = getSelectedPage(ProofTable.this);
				if (image != null)
				{
					getChooser(ProofTable.this).onImageSelected(image);
				}
			}
		}
	}	

	static ImageData getSelectedPage(ProofTable table)
	{
		return table.getSelectedImage();
		
	}

	static ImageSelectionListener getChooser(ProofTable table)
	{
		return table.pageChooser;
		
	}
	
	static MyTableModel getTableModel(ProofTable table)
	{
		return table.tableModel;
		
	}
 
}
