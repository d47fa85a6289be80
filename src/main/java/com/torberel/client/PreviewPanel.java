/*
 * Builds a white, scrollable grid of fixed-size panes, one for each image in the project's current
 * order that has at least one quantity. Each pane paints the image thumbnail in a top band and
 * lists the file name, each quantity line with its crop services, and the image-level services
 * below it. The constructor and refresh both read the current order and then call buildPreviews,
 * which fills the grid, advances the progress bar and wraps the grid in a new scroll pane.
 */
package com.torberel.client;

import com.torberel.ui.ScrollablePanel;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.order.OrderOption;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import info.clearthought.layout.TableLayout;

/*
 * Shows a grid of preview panes, one for each image of the current order that
 * has quantities, listing its sizes and services.
 */

public class PreviewPanel extends JPanel
{
	/**
	 * Read from project.getCurrentOrder() in the constructor and in refresh; each pane's
	 * setContent reads the services of its image from it.
	 */
	private OrderProcessor workOrder = null;

	private static final int PANE_WIDTH = 175;

	private static final int PANE_HEIGHT = 180;

	private JProgressBar progressBar = null;

	private ImageProject project = null;

	/**
	 * Panes at indexes below this list's size are reused through setContent instead of being
	 * created again.
	 */
	private ArrayList detailPanes = new ArrayList();

	private ScrollablePanel previewGrid = null;

	/**
	 * Used for the outer padding, the flow layout gaps and the column count in buildPreviews.
	 */
	private static final int GAP = 10;

	/**
	 * @param project
	 *           the project whose current order is previewed
	 * @param progressBar
	 *           shows the progress while the previews are built
	 */
	public PreviewPanel(ImageProject project, JProgressBar progressBar)
	{
		this.project = project;
		this.progressBar = progressBar;
		progressBar.setString("Building Preview Images");
		double pad = GAP;
		double TLayout[][] = {
				{ pad, TableLayout.FILL, pad },
				{ pad, TableLayout.FILL, pad } };

		this.setLayout(new TableLayout(TLayout));
		this.setOpaque(true);
		this.setBackground(Color.white);

		previewGrid = new ScrollablePanel();
		previewGrid.setOpaque(true);
		previewGrid.setLayout(new FlowLayout(FlowLayout.CENTER, GAP, GAP));
		// One scroll step moves by one pane height.
		previewGrid.setScrollIncrement(PANE_HEIGHT);

		previewGrid.setBackground(Color.white);

		workOrder = project.getCurrentOrder();
		buildPreviews();
	}

	/**
	 * Synchronized so that two refreshes cannot clear and fill the grid at the same time; a null
	 * progress bar keeps the one already held.
	 */
	public synchronized void refresh(ImageProject project, JProgressBar progress)
	{
		this.project = project;
		if (progress != null)
			this.progressBar = progress;
		workOrder = project.getCurrentOrder();

		// Drops the scroll pane added by the previous build, since buildPreviews adds a new one at
		// cell 1,1.
		this.removeAll();
		previewGrid.removeAll();
		buildPreviews();
		
	}

	/** Builds a preview pane for every image with quantities. */
	private void buildPreviews()
	{
		ArrayList selectedImages = workOrder.getSelectedCropSets();
		java.util.Collections.sort(selectedImages);

		// The maximum comes from the selected crop sets, before the list may be swapped for the
		// unassigned group's images below.
		progressBar.setMaximum(selectedImages.size());
		int bar = 0;
		int count = 0;
		int ipSize = detailPanes.size();

		// use the unassigned group's image order when that sort option is selected
		if (SystemPreferences.getSortOptionCurrentlySelected().equals("sort_images_via_ordered_images"))
        {
		    ArrayList unassignedGroupImages = project.getUnassignedGroup().getImages();
		    selectedImages =  unassignedGroupImages;
        }

		for (Iterator it = selectedImages.iterator(); it.hasNext();)
		{
			ImageData image = (ImageData) it.next(); 

			ArrayList qtys = workOrder.getImageSelection(image).getQtys();
			// Images without quantities get no pane but still advance the progress bar.
			if (qtys.size() > 0)
			{
				if (count < ipSize) // pane items exist
				{
		            ImageDetailPane pane = (ImageDetailPane) detailPanes.get(count);
					pane.setContent(image, qtys);
					previewGrid.add(pane);
				}
				else
				{
					// need to create more
					previewGrid.add(new ImageDetailPane(image, qtys));
				}
				count++;
			}
			bar++;
			progressBar.setValue(bar);
		}
		// Example: a panel 800 wide gives width 735 and 735 / 185 = 3 columns; 7 panes give rows 7
		// / 3 = 2 and height 2 * 202 + 180 + 10 = 594.
		int width = ImageMain.instance.getInvoicingPanel().getSize().width - 65;
		int columns = width / (PreviewPanel.PANE_WIDTH + PreviewPanel.GAP);
		// Guards the division below when the panel is narrower than one pane plus gap.
		if (columns == 0)
			columns = 1;
		int rows = count / columns;

		// Integer division drops a partly filled last row, so one pane height plus a gap is always
		// added.
		int height = (rows * 202 + PANE_HEIGHT + PreviewPanel.GAP);
		previewGrid.setPreferredSize(new Dimension(width, height));
		
		previewGrid.validate();
		JScrollPane jsp = new JScrollPane(previewGrid);
        
		add(jsp, "1,1");
        
	    
		this.validate();
		
	}

	/**
	 * Empties the panel and the grid without building again; refresh fills them again.
	 */
	public void clearPreviews()
	{
		this.removeAll();
		previewGrid.removeAll();
	}

	/**
	 * A 175 by 180 black pane whose first layout row of 100 holds the painted thumbnail and whose
	 * remaining row holds the details list.
	 */
	private class ImageDetailPane extends JPanel implements MouseListener
	{
		private Dimension paneSize;

		private Dimension imageSize = null;

		private double rowHeight;

		private int imageX = -1;

		private int imageY = -1;

		ImageData image = null;

		JList detailList = null;

		/**
		 * Creates a new instance of ImageDetails .
		 * 
		 * @param image
		 * @param qtys
		 */
		public ImageDetailPane(ImageData image, ArrayList qtys)
		{
			this.paneSize = new Dimension(PANE_WIDTH, PANE_HEIGHT);
			this.setPreferredSize(paneSize);
			this.setBackground(Color.black);

			detailList = new JList();
			rowHeight = 100;

			// LAYOUT
			double pad = 1;
			double TLayout[][] = {
					{ pad, TableLayout.FILL, pad },
					{ pad, rowHeight, TableLayout.FILL, pad } };
			this.setLayout(new TableLayout(TLayout));

			this.setContent(image, qtys);

			this.addMouseListener(this);
		}

		public void mouseClicked(MouseEvent e)
		{
			// A double click opens the image through the main window; single clicks do nothing.
			if (e.getClickCount() > 1)
				ImageMain.instance.showImage(image, true);
		}

		public void mousePressed(MouseEvent e)
		{}

		public void mouseReleased(MouseEvent e)
		{}

		public void mouseEntered(MouseEvent e)
		{}

		public void mouseExited(MouseEvent e)
		{}

		/**
		 * Replaces the pane's content, so one pane can show another image when reused.
		 */
		public void setContent(ImageData image, ArrayList qtys)
		{
			this.image = image;
			this.removeAll();

			// PREVIEW IMAGE
			Dimension imgSize = new Dimension(image.getThumbnail().getWidth(), image.getThumbnail().getHeight());
			// Fits the thumbnail into the pane width and 96 pixels, four less than the thumbnail
			// row.
			this.imageSize = image.getFittedSize(new Dimension((int) Math.min(
					paneSize.width, imgSize.getWidth()), (int) Math.min(
					rowHeight - 4, imgSize.getHeight())));
			// Centres the thumbnail; a fitted 120 by 90 image gives x = 87.5 - 60 = 27 and y = 50
			// - 45 = 5.
			this.imageX = (int) (paneSize.getWidth() / 2 - imageSize.getWidth() / 2);
			this.imageY = (int) (rowHeight / 2 - imageSize.getHeight() / 2);

			// DETAILS LIST
			// 1 file name
			// qty size "H-4 x 6"
			// check if there are service options, if so, add each level again.

			final String imageXml = workOrder.getImageServices(image.getStorageKey());
			Map imageServices = workOrder.parseServiceMap(imageXml, project.getLab());
			ArrayList al = new ArrayList(imageServices.values());

			// Holds descriptions of image-level services; null options are skipped so the array
			// below is sized to the entries actually shown.
			ArrayList images = new ArrayList();
			// use null check make sure all are there
			for (Iterator it = al.iterator(); it.hasNext();)
			{
				OrderOption oo = (OrderOption) it.next();
				if (oo != null)
					images.add(oo.getDescription());
			}
			int ai = 0;
			// One slot for the file name, one per quantity, then one per image-level service.
			String[] sqtys = new String[1 + qtys.size() + images.size()];
			sqtys[ai] = image.getName3();
			ai++;
			for (Iterator it = qtys.iterator(); it.hasNext(); ai++)
			{
				ImageOrder.Qty qty = (ImageOrder.Qty) it.next();

				Long cropSetID = new Long(qty.crop.getCropSetId());

				sqtys[ai] = "<html>(" + qty.count + ") " + orientationPrefix(qty.crop) + qty.size.getDescription();

				// Crop services are looked up under the storage key joined with the crop set id.
				String cxml = workOrder.getImageServices(image.getStorageKey()
						+ cropSetID);
				String fxml = workOrder.getCropService(image.getStorageKey(),
						String.valueOf(cropSetID), qty.size.getId());

				Map cropServices = new HashMap();
				if (cxml != null && !"".equals(cxml))
					cropServices.putAll(workOrder.parseServiceMap(cxml, project.getLab()));
				// Fallback entries are added second, so they replace parsed entries with the same
				// key.
				if (fxml != null && !"".equals(fxml))
					cropServices.putAll(workOrder.parseServiceMapFallback(fxml, project.getLab()));

				// do services.
				if (cropServices.size() > 0)
				{
					int index = 0;
					for (Iterator ita = cropServices.values().iterator(); ita.hasNext(); index++)
					{
						OrderOption oo = (OrderOption) ita.next();
						// Only options that are not selected are added to the quantity's line.
						if (oo != null && !oo.isSelected())
							sqtys[ai] += ", " + oo.getDescription();
					}
				}
			}
			for (Iterator it = images.iterator(); it.hasNext();)
			{
				sqtys[ai] = (String) it.next();
				ai++;
			}
			detailList.setListData(sqtys);
			detailList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            
			JScrollPane jsp = new JScrollPane(detailList);
            
			this.add(jsp, "1,2");
			this.validate();
		}

		/*
		 * returns the value to prepend to size description.
		 */
		private String orientationPrefix(CropSet cs)
		{
			// Types 1, 2 and 3 get a prefix; a null crop set or any other type gets an empty
			// string.
			if (cs != null)
				switch (cs.getType())
				{
					case 1:
						return "H-";
					case 2:
						return "V-";
					case 3:
						return "S-";
					default:
				}
			return "";
		}

		// PAINT METHOD
		public void paint(Graphics g)
		{
			// The children are painted first so the thumbnail is drawn over the black background
			// in the top row.
			super.paint(g); // call superclass paint
			if (image != null)
			{
				Graphics2D g2d = (Graphics2D) g;

				// DRAW IMAGE
				g2d.drawImage(image.getThumbnail(), imageX, imageY, imageSize.width,imageSize.height, this);
			}
		}
        
	}// /end of image behavior

    
  /**
   * Package-level access to a panel's current order.
   */
  static OrderProcessor getWorkOrder(PreviewPanel previewContainer)
    {
    	return previewContainer.workOrder;
    }

    /**
     * Package-level access to the project a panel was last built from.
     */
    static ImageProject getProject(PreviewPanel previewContainer)
    {
    	return previewContainer.project;
    }
}
