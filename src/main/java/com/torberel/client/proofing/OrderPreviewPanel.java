/*
 * Shows a set of images as one large preview above a scrollable grid of thumbnails, and keeps the
 * preview in step with the grid. The panel passes itself to the grid as the selection listener, so
 * each image picked there arrives in onImageSelected and replaces what the preview shows.
 */
package com.torberel.client.proofing;

import com.torberel.client.GroupPanel;
import com.torberel.client.ImageMain;
import com.torberel.ui.ImagePanel;
import com.torberel.ui.ImageSelectionListener;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;
import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class OrderPreviewPanel extends JPanel implements ImageSelectionListener
{
	private ImagePanel layoutPanel = null;
	private ProofTable thumbnailGrid = null;
	private List images = new ArrayList();

	/**
	 * Creates the preview panel for the given images.
	 */
	public OrderPreviewPanel(List images)
	{
		super();
		this.images = images;
		buildLayout();
	}

	private void buildLayout()
	{
		// Sizes are in pixels apart from 0.42, which gives the preview row that share of the
		// height; the grid row takes whatever is left after the 5-pixel borders and gap.
		double dim[][] = {{5,TableLayout.FILL,5},{5,0.42,5,TableLayout.FILL,5}};
		this.setLayout(new TableLayout(dim));

		// The preview opens on the first image, so the list must hold at least one image or get(0)
		// throws.
		this.layoutPanel = new ImagePanel((ImageData) this.images.get(0));
		this.add(this.layoutPanel,"1,1");

		GroupPanel panel = new GroupPanel(ImageMain.instance);
		this.thumbnailGrid = new ProofTable(this.images,panel,this);

		JScrollPane scroller = new JScrollPane(this.thumbnailGrid);
		JViewport view = null;
		if (SystemPreferences.isMacOs)
		{
			view = new JViewport();
		}
		else
		{
			// On systems other than macOS, the viewport fills its visible area with its background
			// colour before it paints the grid on top.
			view = new JViewport()
			{
				public void paint(Graphics graphics)
				{
					Rectangle r = getVisibleRect();
					graphics.setColor(getBackground());
					graphics.fillRect(r.x, r.y, r.width, r.height);
					super.paint(graphics);
				}
			};
		}
		this.thumbnailGrid.setBackground(Color.white);
		view.setView(this.thumbnailGrid);
		scroller.setViewport(view);
		this.add(scroller,"1,3");
	}

	//====================================================================================
	// Begin implementation of interfaces
	//====================================================================================

	public void onImageSelected(ImageData data)
	{
		this.layoutPanel.setItem(data);
	}

}
