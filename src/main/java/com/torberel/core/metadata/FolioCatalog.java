/*
 * Loads a product catalog from XML, answers questions about it, and copies template packages out
 * of the catalog's zip archive into cache folders. readCatalog runs a FolioCatalogReader over the
 * stream, and that reader's element callbacks fill this object's product types, templates, service
 * groups, proof flags and portfolio mode, so the getters read state written during that parse.
 * Templates are built during the parse by opening their sheet and cover packages in the archive,
 * so the archive must be readable at that point. The resolve and extract methods work separately,
 * writing one template's packages to disk on demand.
 */
package com.torberel.core.metadata;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;

import org.xml.sax.Attributes;

import com.torberel.core.design.DesignTemplate;
import com.torberel.core.system.ProductType;

public class FolioCatalog extends ContextualMetadataReader {

	/**
	 * The folder names also serve as package file names: a moniker of abc maps to the entries
	 * folio_catalog/abc/sheet.lpt and folio_catalog/abc/cover.lpt.
	 */
	public static final String SHEET_FOLDER = "sheet";
	public static final String COVER_FOLDER = "cover";
	
	static final String CATALOG_FOLDER_PREFIX = "folio_catalog/";
	
	/**
	 * SAX callbacks that write straight into the enclosing FolioCatalog's fields. Element starts
	 * create collections and read attributes, while element text supplies template display names
	 * and service option labels.
	 */
	class FolioCatalogReader extends MetadataReader {
		static final String PRODUCT_SET_TAG = "product-set";
		static final String PRODUCT_TYPE_TAG = "product-type";
		static final String IDEN_ATTR = "iden";
		static final String NAME_ATTR = "name";
		
		static final String PORTFOLIO_TAG = "portfolio";
		static final String PORTFOLIO_TEMPLATES_TAG = "portfolio-templates";	
		static final String PORTFOLIO_TEMPLATE_TAG = "portfolio-template";
		
		static final String PORTFOLIO_OPTIONALS_TAG = "portfolio-optionals";
		static final String PORTFOLIO_SERVICES_TAG = "portfolio-services";
		static final String PORTFOLIO_SERVICE_TAG = "portfolio-service";
		static final String SERVICE_OPTION_TAG = "service-option";	

		static final String PROOF_BORDERS_TAG = "proof-borders";
		static final String PROOF_CAPTIONS_TAG = "proof-captions";
		static final String PROOF_GROUPING_TAG = "proof-grouping";
		
		/**
		 * A type of rendered stores image-quality as an integer, and produced stores
		 * order-transform. Any other type leaves the mode and its settings unchanged.
		 */
		private void readPortfolio(String mode, String quality, String order) {
			if (mode.equals("rendered")) {
				FolioCatalog.this.mode = MODE_RENDERED;
				FolioCatalog.this.imageQuality = Integer.parseInt(quality);
			} else if (mode.equals("produced")) {
				FolioCatalog.this.mode = MODE_PRODUCED;
				FolioCatalog.this.producedTransform = order;
			}
		}
		
		/**
		 * The new group is added to services and becomes the target of later service-option text,
		 * so portfolio-services must come first to create the set.
		 */
		void startServiceGroup(Integer typeMask, String name) {
			services.add(currentGroup = new FolioServiceList(typeMask, name));
		}
		
		/**
		 * Each option takes the group name of the current service group, and its id and seq were
		 * captured when the option element started.
		 */
		void addServiceOption(String name, String id, String seq) {
			currentGroup.addItem(currentGroup.getGroup(), name, id, seq);
		}
		
		void setProofBorders(Integer typeMask) {
			borderFlags = typeMask;
		}

		void setProofCaptions(Integer typeMask) {
			captionFlags = typeMask;
		}

		void setProofGrouping(Integer typeMask) {
			groupingFlags = typeMask;
		}

		/**
		 * The product type is looked up in productTypes, so product-set must already have been
		 * read. The sheet package is required: without it, or if its template.xml or thumbnail
		 * fails to load, null is returned. The cover package is optional, but if it is present its
		 * thumbnail must load. Loading runs descriptor, then back image, then front image, and
		 * once a step fails the rest are skipped.
		 */
		public DesignTemplate loadTemplate(Integer typeMask, String templateName, 
				String moniker, String pageDim, String coverDim) {
			
			DesignTemplate template = new DesignTemplate(getProductType(typeMask), 
					templateName, moniker, coverDim);
			
			ZipEntry galayEntry = getArchive().getEntry(new StringBuffer(
					CATALOG_FOLDER_PREFIX).append(moniker).append("/")
					.append(SHEET_FOLDER).append(".lpt").toString());

			ZipEntry coverEntry = getArchive().getEntry(new StringBuffer(
					CATALOG_FOLDER_PREFIX).append(moniker).append("/")
					.append(COVER_FOLDER).append(".lpt").toString());
			
			boolean ok = galayEntry != null;
			
			InputStream descriptorIn = null,  jpegIn = null;

			if (ok && galayEntry != null)
				ok = template.loadTemplate(pageDim, getArchive().findEntryStream(galayEntry, "template.xml"));
			
			if (ok && coverEntry != null) 
				ok = template.loadBackImage(getArchive().findEntryStream(coverEntry, "thumb.jpg"));
			
			if (ok && galayEntry != null) 
				ok = template.loadFrontImage(getArchive().findEntryStream(galayEntry, "thumb.jpg"));

			if (!ok) {
				template = null;
			}
			
			descriptorIn = null;
			jpegIn = null;
			
			return template;

		}
		
		/**
		 * Template most recently started; it receives the display name from the element's text and
		 * is null after a failed load.
		 */
		DesignTemplate currentTemplate = null;

		public void handleElementStart(String elementName, Attributes attributes) {
			
			if (elementName.equals(PORTFOLIO_TAG)) {
				readPortfolio(attributes.getValue("type"),
						      attributes.getValue("image-quality"),
						      attributes.getValue("order-transform"));
				
			} else if (elementName.equals(PRODUCT_SET_TAG)) {
				// Each product-set, portfolio-templates or portfolio-services element replaces its
				// collection with a fresh insertion-ordered one, which drops anything read from an
				// earlier occurrence.
				productTypes = new LinkedHashMap();
				
			} else if (elementName.equals(PRODUCT_TYPE_TAG)) {
				addProductType(attributes.getValue(IDEN_ATTR),
								 attributes.getValue(NAME_ATTR));				
			} else if (elementName.equals(PORTFOLIO_TEMPLATES_TAG)) {
				templates = new LinkedHashSet();
				
			} else if (elementName.equals(PORTFOLIO_TEMPLATE_TAG)) {
				// Integer.valueOf throws NumberFormatException when type is missing or not
				// decimal, and this aborts the parse; the service and proof elements below behave
				// the same way.
				startTemplate(Integer.valueOf(attributes.getValue("type")),
						      attributes.getValue("productid"), attributes.getValue("file"),
						      attributes.getValue("size"), attributes.getValue("cover"));
				
			} else if (elementName.equals(PORTFOLIO_SERVICES_TAG)) {
				services = new LinkedHashSet();
				
			} else if (elementName.equals(PORTFOLIO_SERVICE_TAG)) {
				startServiceGroup(Integer.valueOf(attributes.getValue("type")), 
						          attributes.getValue("group"));
			
			} else if (elementName.equals(SERVICE_OPTION_TAG)) {
				currentOptionId = attributes.getValue("id");
				currentSeq = attributes.getValue("seq");
				
			} else if (elementName.equals(PORTFOLIO_OPTIONALS_TAG)) {
				
			} else if (elementName.equals(PROOF_BORDERS_TAG)) {
				setProofBorders(Integer.valueOf(attributes.getValue("type")));
				
			} else if (elementName.equals(PROOF_CAPTIONS_TAG)) {
				setProofCaptions(Integer.valueOf(attributes.getValue("type")));
				
			} else if (elementName.equals(PROOF_GROUPING_TAG)) {
				setProofGrouping(Integer.valueOf(attributes.getValue("type")));
			}
		}
		
		String currentOptionId, currentSeq;

		/**
		 * Called from endElement before the pop, so currentElement() still names the element this
		 * text belongs to. Text that is only whitespace is ignored.
		 */
		public void handleText(String elementName, String elementText) {
			
			if (elementText.trim().length() > 0) {
				if (currentElement().equals(PORTFOLIO_TEMPLATE_TAG)) {
					if (currentTemplate != null)
						currentTemplate.setDisplayName(elementText.trim());
				}
				else if (currentElement().equals(SERVICE_OPTION_TAG))
					addServiceOption(elementText.trim(), currentOptionId, currentSeq);
			}
		}
		
		void startTemplate(Integer typeMask, String templateName, 
				   String moniker, String galayDim, String coverDim) {
			
			// A failed load is reported on standard error and skipped, so the catalog simply lacks
			// that template.
			if ((currentTemplate = loadTemplate(typeMask, templateName, moniker, galayDim, coverDim)) == null)
				System.err.println(new StringBuffer("Folio-Template Load Failure: ").append(moniker).toString());
			else
				templates.add(currentTemplate);
		}
		
		/**
		 * Types are keyed by their own id, so a later type with the same id replaces the earlier
		 * one but keeps its position in the map.
		 */
		private void addProductType(String ident, String name) {
			ProductType productType = new ProductType(ident, name);
			
			if (productType == null)
				System.err.println("Bad product type identifier.");
			else 
				productTypes.put(productType.getTypeId(), productType);
		}
		
		volatile FolioServiceList currentGroup;
		
	}
	
	/**
	 * One selectable option inside a service group; the constructor's fourth argument is stored as
	 * its sequence.
	 */
	public class FolioServiceItem {
		
		String group;
		String name;
		String optionId;
		String sequence;
		
		FolioServiceItem(String group, String name, String optionId, String angle) {
			this.group = group;
			this.name = name;
			this.optionId = optionId;
			this.sequence = angle;
		}

		public final String getGroup() {
			return group;
		}

		public final String getName() {
			return name;
		}

		public final String getOptionId() {
			return optionId;
		}
		
		public final String getSequence() {
			return sequence;
		}
		
		public String toString() {
			return this.name;
		}

	}
	
	public class FolioServiceList {
		Integer typeMask;
		String group;
		
		private FolioServiceList(Integer typeMask, String group) {
			this.typeMask = typeMask;
			this.group = group;
			this.items = new ArrayList();
		}

		/**
		 * True when the masks share any bit: a group with mask 6 matches 2 (6 & 2 = 2) but not 1
		 * (6 & 1 = 0).
		 */
		public final boolean matchesMask(Integer typeMask) {
			return ((typeMask.intValue() & this.typeMask.intValue()) != 0x0000);
		}

		public final String getGroup() {
			return group;
		}
		
		public final String getGroupName() {
			return group;
		}
		
		public final List getItems() {
			return items;
		}
		
		List items;
		
		void addItem(String group, String name, String id, String angle) {
			items.add(new FolioServiceItem(group, name, id, angle));
		}
	}

	/**
	 * Null until the parse reaches the matching element; the linked collections keep the catalog's
	 * order.
	 */
	Map productTypes;
	Set templates;
	Set services;
	
	public static final int MODE_RENDERED = 0x00;
	public static final int MODE_PRODUCED = 0x01;
	
	/**
	 * imageQuality applies only to rendered mode, and producedTransform only to produced mode.
	 */
	int mode = MODE_RENDERED;
	int imageQuality = 0;
	String producedTransform = null;
	
	/**
	 * Replaces any earlier reader and parses on the calling thread, returning false if the XML
	 * could not be parsed.
	 */
	public boolean readCatalog(InputStream catalogIn) {
		parentReader = new FolioCatalogReader();
		return parentReader.parseStream(catalogIn);
	}
	
	public final ProductType getProductType(Integer typeId) { 
		return (ProductType)getProductTypes().get(typeId); 
	}

	public final Map getProductTypes() { return productTypes; }
	
	public Set getTemplates() { return templates; }

	public Set getServices() { return services;	}

	public int getImageQuality() { return imageQuality; }

	/**
	 * The flags start out null, so the matching proof element must have been read before this is
	 * called. Each check passes when the selection shares any bit with those flags.
	 */
	public boolean hasProofBorder(Integer selection) {
		return (borderFlags.intValue() & selection.intValue()) != 0x000;
	}

	public boolean hasProofCaption(Integer selection) {
		return (captionFlags.intValue() & selection.intValue()) != 0x000;
	}

	public boolean hasProofGrouping(Integer selection) {
		return (groupingFlags.intValue() & selection.intValue()) != 0x000;
	}

	public FolioCatalog(CatalogArchive owner) { super(owner); }
	
	Integer borderFlags, captionFlags, groupingFlags;

	/**
	 * Re-extracts the sheet package into cacheDir and returns cacheDir/template.xml. If cacheDir
	 * exists and cannot be deleted, nothing is done and null is returned. If the archive will not
	 * open or extraction fails, MetadataException is thrown. When the entry is absent or mkdir
	 * fails, cacheOk still holds the result of opening the archive, so the path can be returned
	 * even though the file was not written.
	 */
	public File resolveSheetTemplate(File cacheDir, String templateName) throws MetadataException {
		boolean cacheOk = true;
		File descriptorFile = null;
		
		if (!cacheDir.exists() || CatalogArchive.deleteDirectory(cacheDir)) {
			
			cacheOk = getContext().openSystemArchive();
	
			ZipEntry sheetEntry = getArchive().getEntry(new StringBuffer(CATALOG_FOLDER_PREFIX).append(templateName)
					.append("/").append(SHEET_FOLDER).append(".lpt").toString());
			
			if (cacheOk && sheetEntry != null && cacheDir.mkdir()) {				
				cacheOk = getContext().extractEntry(sheetEntry, cacheDir);
			}
			
			if (cacheOk) {
				descriptorFile = new File(cacheDir, "template.xml");
			} else {
				throw new MetadataException(new StringBuffer("Folio Catalog [")
					.append(templateName).append("] inaccesible").toString());
			}
		}
		
		return descriptorFile;
	}

	/**
	 * Same steps as resolveSheetTemplate, applied to the cover package.
	 */
	public File resolveCoverTemplate(File cacheDir, String templateName) throws MetadataException {
		boolean cacheOk = true;
		File descriptorFile = null;
		
		if (!cacheDir.exists() || CatalogArchive.deleteDirectory(cacheDir)) {
			
			cacheOk = getContext().openSystemArchive();
	
			ZipEntry coverEntry = getArchive().getEntry(new StringBuffer(CATALOG_FOLDER_PREFIX).append(templateName)
					.append("/").append(COVER_FOLDER).append(".lpt").toString());
			
			if (cacheOk && coverEntry != null && cacheDir.mkdir()) {				
				cacheOk = getContext().extractEntry(coverEntry, cacheDir);
			}
			
			if (cacheOk) {
				descriptorFile = new File(cacheDir, "template.xml");
			} else {
				throw new MetadataException(new StringBuffer("Catalog [")
					.append(templateName).append("] inaccesible").toString());
			}
		}
		
		return descriptorFile;	}

	/**
	 * Extracts both packages into Templates/sheet and Templates/cover under cacheDir, replacing
	 * earlier copies, and returns the Templates folder, or null if opening or extraction fails.
	 * File.mkdir creates one level only, so Templates must already exist or that package is
	 * skipped. Unlike the resolve methods, this one closes the archive before it returns.
	 */
	public File extractTemplates(File cacheDir, String templateName) {
		boolean cacheOk = true;
		File descriptorFile = null;
		
		cacheOk = getContext().openSystemArchive();

		String catalogFolder = new String(new StringBuffer(CATALOG_FOLDER_PREFIX).append(templateName)
				.append("/").toString());
		
		File templateFolder = new File(cacheDir, "Templates");
		ZipEntry sheetEntry = getArchive().getEntry(
				new StringBuffer(catalogFolder).append(SHEET_FOLDER).append(".lpt").toString());
		
		if (cacheOk && sheetEntry != null) {				
			File sheetFolder = new File(templateFolder, SHEET_FOLDER);
			
			if (sheetFolder.exists()) 
				CatalogArchive.deleteDirectory(sheetFolder);
			
			if (sheetFolder.mkdir())
				cacheOk = getContext().extractEntry(sheetEntry, sheetFolder);
		}

		ZipEntry coverEntry = getArchive().getEntry(
				new StringBuffer(catalogFolder).append(COVER_FOLDER).append(".lpt").toString());
		
		if (cacheOk && coverEntry != null) {				
			File coverFolder = new File(templateFolder, COVER_FOLDER);
			
			if (coverFolder.exists()) 
				CatalogArchive.deleteDirectory(coverFolder);
			
			if (coverFolder.mkdir())
				cacheOk = getContext().extractEntry(coverEntry, coverFolder);
		}

		if (cacheOk) {
			descriptorFile = templateFolder;
		}
		
		getContext().closeArchive();
		
		return descriptorFile;
	}


}
