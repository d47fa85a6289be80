/*
 * Runs the proofing wizard for a project's folio layouts. hasPendingWork, through open, builds the
 * dialog. Via createPanel it also loads the folio map from the project's layout folders and the
 * design map derived from it. The getDesignBy and getTemplateBy methods pick the current folio and
 * design that later steps act on. isReadOnly, canUndo, canRedo and canSave each save the current
 * folio and start a GeneratorThread, which renders previews, builds a portfolio, creates an order
 * or uploads it; hasChanges stops a running one. processPending, reached through isOpen or
 * requestClose, checks every loaded folio and design, releases the studio system and drops the
 * dialog, so open must run again before refresh or close.
 */
package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.core.DesignException;
import com.torberel.core.metadata.CatalogArchive;
import com.torberel.core.metadata.FolioCatalog;
import com.torberel.core.metadata.SystemCatalog;
import com.torberel.core.order.OrderUploader;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.WizardDialog;
import com.torberel.studio.system.OrderImageFiles;
import com.torberel.utils.ResourceLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ProofingDesigner extends DesignManager 
{
	private static final long serialVersionUID = 1L;

	public static int minWidth = 300;
	public static int minHeight = 600;
	public static int defaultWidth = 400;
	public static int defaultHeight = 500;
	
	public static int windowWidth = 650;
	public static int windowHeight = 600;
	
	public static int bannerWidth = 650;
	public static int bannerHeight = 500;
	
	private ImageProject project = null;
	private OrderImageFiles studioSystem = null;
	private SystemCatalog metadata = null;
	private WizardDialog frame = null;
	private FolioWizardPanel panel = null;
	private FolioLayout currentFolio = null;
	private FolioDesign currentLayout = null;
	private FolioGenerator generator = null;
	private Map layoutMap;
	private Map folioMap;
	
	String name = "Proofing Designer";
	String iconName = "icon-designer-folio.gif";
	String label = null;
	
	protected ImageProject getProject()
	{ return project; }
	
	protected SystemCatalog getMetadata()
	{ return metadata; }
	
	protected OrderImageFiles getStudioSystem()
	{ return studioSystem; }
	
	protected FolioCatalog getSettings()
	{ return metadata.getFolioCatalog(); }
	
	protected final FolioLayout getCurrentFolio()
	{ return currentFolio; }
	
	protected final FolioDesign getCurrentLayout()
	{ return currentLayout; }
	
	public ProofingDesigner(SystemCatalog metadata, ImageProject project)
		throws DesignException 
	{
		initialize(metadata, project);
	}
	
	private void initialize(SystemCatalog metaData, ImageProject imageProject)
		throws DesignException 
	{
		studioSystem = new OrderImageFiles(imageProject);
		if (studioSystem != null && getStudioSystem().isReady()) 
		{
			this.metadata = metaData;
			this.project = imageProject;
			
			generator = new FolioGenerator(studioSystem);
		}
		// The studio system is never null after new, so this throws exactly when it was not ready
		// and no generator was made.
		if (studioSystem == null || generator == null) 
		{
			throw new DesignException("Proofing Designer construction exception");
		}
	}
	
	public boolean hasPendingWork() 
	{
		boolean ok = true;
		
		frame = new WizardDialog(name, this.iconName);
		
		// The dialog must exist first because createPanel reads frame.stepListener. This call also
		// fills the folio and layout maps that later methods use.
		createPanel();
		applySize();
		frame.initComponents();
		frame.addHelpButton(ResourceLoader.loadImageIcon("help-tool.png"),
				"Show Help", "show-help");
		frame.setDefaultSize(windowWidth, windowHeight);
		frame.setBannerSize(bannerWidth, bannerHeight);
		frame.setPreferredSize(windowWidth, windowHeight);
		frame.setSize(windowWidth, windowHeight);
		frame.layoutButtons();
		frame.layoutControls();
		frame.finishLayout();
		return ok;
	}
	
	protected boolean processPending() 
	{
		boolean ok = true;
		
		// The result is true only if every loaded folio is exportable and every design printable.
		// The loops never stop early, so each one is queried.
		for (Iterator it = folioMap.values().iterator(); it.hasNext();) 
		{
			FolioLayout folio = (FolioLayout) it.next();
			ok &= folio.isExportable();		
		}
		
		for (Iterator it = layoutMap.values().iterator(); it.hasNext();) 
		{
			FolioDesign layout = (FolioDesign) it.next();
			ok &= layout.isPrintable();
		}
		
		// The current folio and design are checked as well, since getDesignByName and
		// getTemplateByName create them outside the maps. They are then cleared.
		if (currentFolio != null) 
		{
			ok &= currentFolio.isExportable();
			currentFolio = null;
		}
		
		if (currentLayout != null)
		{
			ok &= currentLayout.isPrintable();
			currentLayout = null;
		}
		
		getStudioSystem().release();
		
		frame = null;
		
		ImageMain.instance.clearDesigner();
		
		return ok;
	}
	
	/**
	 * Ends the session as a side effect: it runs processPending and returns its combined result.
	 */
	public boolean isOpen() 
	{ return processPending(); }
	
	public void refresh() 
	{
		frame.setVisible(true);
		frame.toFront();
	}
	
	public void close() 
	{ frame.setVisible(false); }
	
	/**
	 * Builds the wizard (hasPendingWork) and shows it.
	 */
	public boolean open() 
	{
		boolean ok = hasPendingWork();
		if (ok)
			refresh();
		return ok;
	}
	
	/**
	 * Hides the wizard and ends the session (processPending). The flag is the caller's; the
	 * session ends either way.
	 */
	public boolean requestClose(boolean force) 
	{
		if (frame != null)
			close();
		return isOpen();
	}
	
	private FormPanel createPanel() 
	{
		loadFolios();
		
		loadLayouts();
		
		panel = new FolioWizardPanel(frame.stepListener, this, frame, frame,
				getSettings(), getStudioSystem());
		frame.setStep(panel);
		
		return panel;
	}
	
	private void applySize() 
	{ frame.setMinimumSize(minWidth, minHeight); }
	
	private void loadFolios() 
	{
		// Insertion order keeps the folders' listing order for getTemplates. A repeated folio name
		// replaces the earlier value but keeps its first position.
		folioMap = new LinkedHashMap();
		File[] folios = getProject().listLayouts();
		FolioLayout folio;
		
		for (int i = 0; i < folios.length; i++) 
		{
			try 
			{
				// Only visible directories become folios. A folder that fails to load is logged to
				// standard error and skipped, so the rest still load.
				if (folios[i].isDirectory()
						&& folios[i].isHidden() == false) 
				{
					folio = new FolioLayout(getProject(), this,
							folios[i], getProject().getTemplatesDir());
					folioMap.put(folio.getName(), folio);
				}
			} 
			catch (FileNotFoundException ffe) 
			{ System.err.println("FileNotFound [folio-layout]: " + folios[i]); }
			catch (IOException ioe) 
			{ 
				System.err.println("IOException [folio-layout]: " + folios[i]); 
				ioe.printStackTrace(System.err);
			}
		}
	}
	
	private void loadLayouts() 
	{
		// Each design is keyed "internal." plus its folio's document id, and the first folio with
		// a given id wins. Two folios with id "A" give one entry, "internal.A", holding the first
		// folio's design.
		layoutMap = new LinkedHashMap();
		
		if (layoutMap != null) 
		{
			String key = null;
			FolioLayout folio = null;

			for (Iterator it = folioMap.values().iterator(); it.hasNext();) 
			{
				folio = (FolioLayout) it.next();
				key = folio.getDocumentId();

				// The bare id is checked before the prefixed key, but entries are only ever stored
				// under the prefixed key.
				if (layoutMap.containsKey(key) == false) 
				{
					key = "internal." + folio.getDocumentId();

					if (layoutMap.containsKey(key) == false) 
					{
						layoutMap.put(key, folio.getDesign());
					}
				}
			}
		}
	}
	
	public Set getDesigns() 
	{ return layoutMap.keySet(); }
	
	public Set getTemplates() 
	{ return folioMap.keySet(); }
	
	public Design getDesignByName(String layoutName) 
	{
		// Builds a new folio by name rather than looking it up in folioMap, then makes it and its
		// design current.
		currentFolio = new FolioLayout(getProject(), this, layoutName);
		currentLayout = currentFolio.getDesign();
		return currentFolio;
	}
	
	public Design getDesignByKey(String layoutKey) 
	{
		// The key must be a name in folioMap; a missing key yields null, and the getDesign call
		// then throws.
		currentFolio = (FolioLayout) folioMap.get(layoutKey);
		currentLayout = currentFolio.getDesign();
		return currentFolio;
	}
	
	public AbstractDesign getTemplateByName(String layoutName) 
	{
		currentLayout = new FolioDesign(metadata, layoutName);
		return currentLayout;
	}
	
	public AbstractDesign getTemplateByKey(String layoutKey) 
	{
		currentLayout = (FolioDesign) layoutMap.get(layoutKey);
		return currentLayout;
	}
	
	public boolean addTemplate(AbstractDesign layout) 
	{
		boolean ok = false;
		File newFolder = new File(metadata.getDesignsDir(), layout
				.getName());
		// mkdir fails when the folder already exists, so a template with an existing name is not
		// saved and false is returned. A failed save removes the new folder.
		if (newFolder.mkdir()) 
		{
			ok = layout.saveDesign(newFolder);
			if (ok == false) 
			{
				CatalogArchive.deleteDirectory(newFolder);
			}
		}
		return ok;
	}
	
	public boolean addDesign(Design folio) 
	{
		boolean ok = false;
		File newFolder = new File(getProject().getLayoutsDir(), folio.getName());
		// Unlike addTemplate, an existing folder is reused for openFile.
		boolean existed = newFolder.exists();
		if (existed || newFolder.mkdir()) 
		{
			ok = folio.openFile(newFolder);
			// The folder is deleted on failure only when this call created it.
			if (ok == false && existed == false) 
			{
				CatalogArchive.deleteDirectory(newFolder);
			}
		}
		return ok;
	}
	
	/**
	 * Written by the upload thread and read by hasChanges on another thread, hence volatile.
	 */
	volatile OrderUploader orderUpload;
	
	public boolean isReadOnly() 
	{
		addDesign(currentFolio);
		
		// Type 4 is the upload case, and the current folio is saved first. new never yields null,
		// so the method returns true once the thread is started.
		if ((worker = new GeneratorThread(4)) != null) 
		{ worker.start(); }
		
		if (worker != null) 
		{ return true; }
		
		return false;
	}
	
	public boolean canUndo() 
	{
		addDesign(currentFolio);
		
		// Type 2 builds the portfolio for the current folio and design.
		if ((worker = new GeneratorThread(2)) != null) 
		{ worker.start(); }
		
		if (worker != null) 
		{ return true; }
		
		return false;
	}
	
	public boolean canRedo() 
	{
		addDesign(currentFolio);
		
		// Type 1 renders the previews.
		if ((worker = new GeneratorThread(1)) != null) 
		{ worker.start(); }
		
		if (worker != null) 
		{ return true; }
		
		return false;
	}
	
	public boolean canSave() 
	{
		addDesign(currentFolio);
		
		// Type 3 creates the order.
		if ((worker = new GeneratorThread(3)) != null) 
		{ worker.start(); }
		
		if (worker != null) 
		{ return true; }
		
		return false;
	}
	
	public boolean hasChanges() 
	{
		boolean ok = true;
		// Acts only while a worker exists and the dialog reports running. The thread is not
		// interrupted: the dialog is marked stopped, and only an upload gets a cancel call.
		if (worker != null && frame.isRunning()) 
		{
			frame.markStopped();
			// The volatile field is read once, so the null check and the cancel call see the same
			// uploader.
			OrderUploader uploader = orderUpload;
			if (((GeneratorThread) worker).getType() == 4 && uploader != null) 
			{ uploader.cancel(); }
			
			worker = null;
		}
		return ok;
	}
	
	private final class GeneratorThread extends Thread 
	{
		int type = 0;
		
		GeneratorThread(int type) 
		{ this.type = type; }
		
		public final int getType() { return this.type; }
		
		public void run() 
		{
			// Marked running before any work, so hasChanges can see and stop it.
			frame.markRunning();
			
			switch (type) 
			{
			case 1:
				setName("GenerateDesign");
				// Two progress steps when the design has a cover, otherwise one.
				frame.startProgress((currentLayout.hasCover() ? 2 : 1));
				frame.showLabel("Generating Layout...");
				if (generator.renderPreviews(currentFolio, currentLayout,
						frame))
				{
					addDesign(currentFolio);
					panel.onOrderUpdated();
				}
				break;
			case 2:
				setName("GenerateLayout");
				if (generator.createPortfolio(currentFolio, currentLayout,
						frame)) 
				{
					panel.onOrdersStarted();
				} 
				else 
				{
					panel.onGenerationError(" Failed to generate prints!");
				}
				break;
			case 3:
				setName("GenerateOrders");
				if (generator.createOrder(currentFolio, currentLayout,
						frame)) 
				{
					panel.onGenerationFinished();
					// The folio is saved again only if it is now exportable.
					if (currentFolio.isExportable())
						addDesign(currentFolio);
				} 
				else 
				{
					panel.onGenerationError(" Failed to generate order!");
				}
				break;
			case 4:
				setName("GenerateUpload");

				// upload
				orderUpload = new OrderUploader(ImageMain.instance.getLab(),
						generator.getOrder().getPartFile(), frame);
				// The uploader is kept in the volatile field before upload is called, so
				// hasChanges can cancel it while the upload runs.
				if (orderUpload != null && orderUpload.upload()) 
				{
					panel.onOrderCreated();
					if (currentFolio.allDesignFilesExist())
						addDesign(currentFolio);
				} 
				else 
				{
					panel.onGenerationError(" Failed to upload order!");
				}
				break;
			default:
				break;
			}
		}
	}
}
