/*
 * Reads and writes price lists as XML files in the price-lists directory, and keeps the lists
 * already loaded in a static cache grouped by lab. getPriceLists parses each file in that
 * directory through the Document constructor. Its load step rejects files made for another lab by
 * throwing IncorrectLabException, fills in each size from the lab catalog, appends the current
 * project's package layouts and then saves the file again. create builds a new list with every
 * price at zero, which the constructor saves, and registers it in the cache. addSizes and
 * mergeSizes also save at once, and addSize and removeSize save when asked.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.PrintPackage;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A PriceList offers a set of PrintSizes at various prices.
* PriceLists are stored as XML files, one per list.
*/
public class PriceList {
	
	public static final String LIST_NAME_KEY = "list-name";
	public static final String PRICE_LIST_KEY = "price-list";
	public static final String LIST_ID_KEY = "list-ID";
	public static final String LIST_KEY = "list";
	public static final String LIST_SIZE_KEY = "list-size";
	public static final String VERSION_KEY = "price-list-version";
	public static final String LAB_ID_KEY = "lab-id";
	/**
	 * Lists already read, keyed by Lab; each value maps list id to PriceList. Entries are added by
	 * create and getPriceLists, and dropped by delete and reload.
	 */
	private static HashMap cache = new HashMap();
	/**
	 * Version stamped on new lists. getFile names a file by id when the parsed version is at least
	 * this value and by name otherwise: "1.2" gives id.pl, "1.0" gives name.pl.
	 */
	public static final double DEFAULT_VERSION = 1.2; 
	public static final String DEFAULT_NAME = "Default Price List";
	
	/**
	 * For a new list this is the creation time in milliseconds as decimal text. For a loaded list
	 * it is the list-ID text from the file.
	 */
	private String id = null;
	private String version = null;
	private Lab lab = null;
	/**
	 * Holds plain PrintSize objects and PrintPackage objects. The constructor that takes a list
	 * stores the caller's ArrayList itself in this field.
	 */
	private ArrayList sizes = new ArrayList(); // of PrintSize
	private String name = null;
	
	/**
	 * lab must be non-null, because load compares its id with the file's lab-id before reading
	 * anything else.
	 */
	public PriceList( Document doc, Lab lab ) throws Exception {
		this.lab = lab;
		load( doc );
	}
	
	/** Creates with default parameters at current time and version
	 */
	public PriceList( String name, Lab lab, ArrayList sizes ) throws Exception {
		this.name = name;
		this.lab = lab;
		this.version = String.valueOf( DEFAULT_VERSION );
		// The clock value becomes the id, and from version 1.2 on it is also the file name,
		// through getFile.
		this.id = String.valueOf( System.currentTimeMillis() );
		this.sizes = sizes;
		// Constructing a list writes its file at once.
		save();
	}
	
	private void load( Document doc ) throws Exception {
		String labId = XmlUtils.getRootChildText( doc, LAB_ID_KEY );
		// A root lab-id that differs from this lab's id rejects the whole file. getPriceLists
		// catches the exception and leaves the file out of the map.
		if ( !lab.getLabId().equals( labId ) ) {
			throw new IncorrectLabException();
		}
		
		name = XmlUtils.getRootChildText( doc, LIST_NAME_KEY );
		version = XmlUtils.getRootChildText( doc, VERSION_KEY );
		id = XmlUtils.getRootChildText( doc, LIST_ID_KEY );

		NodeList nl = doc.getElementsByTagName( LIST_SIZE_KEY );
		for ( int i = 0; i < nl.getLength(); i++ ) {
			Element el = (Element)nl.item( i );
			PrintSize a_size = new PrintSize( el );
			// The catalog is searched by getId, which is the stored id or, when there is none, the
			// formatted dimensions such as "4x6".
			PrintSize a_lab_size = lab.getProductByCode( a_size.getId() );
			// A size the lab catalog doesn't know is rebuilt as a package from its image-size
			// children. A known size instead takes its description, order multiple, resolution and
			// flags from the catalog entry.
			if (a_lab_size == null || a_size instanceof PrintPackage) { 
				HashMap sizeCounts = null;
				NodeList imgSizes = el.getElementsByTagName( "image-size" );
				if( imgSizes != null ) {
					String labID =  XmlUtils.getChildText( el, LAB_ID_KEY );
					// Package contents are read only when the entry has image-size children and
					// its own lab-id matches this lab. Otherwise sizeCounts stays null.
					if( imgSizes.getLength()  > 0  && labID.equals( lab.getLabId() ) ) {
						sizeCounts = new HashMap();
						for( int h=0; h<imgSizes.getLength(); h++ ) {
							try {
								Element imgEl = (Element)imgSizes.item(h);
								// The quantity comes from the text of the first quantity child. If
								// it is missing or not a number, the catch skips only this image
								// size and the loop goes on.
								Integer quantity = new Integer( ( (Element)imgEl.getElementsByTagName( "quantity" ).item( 0 ) ).getFirstChild().getNodeValue() );
								PrintSize imgSz = new PrintSize( imgEl );
								sizeCounts.put( imgSz, quantity );
							} catch ( Exception e )
							{
								// skip this entry
								System.err.println(e);
							}
						}
					}
					String labname = XmlUtils.getChildText(el, LAB_ID_KEY);
					String description = XmlUtils.getChildText(el, PrintSize.DESCRIPTION_KEY);
					a_size = new PrintPackage(sizeCounts, description, labname);
					
					String sizeId = XmlUtils.getChildText(el, PrintSize.ID_KEY);
					// These fields are required. A missing or malformed value throws out of load,
					// and getPriceLists then drops the whole file.
					double price = Double.parseDouble(XmlUtils.getChildText(el, PrintSize.PRICE_KEY));
					boolean visible = Boolean.valueOf(XmlUtils.getChildText(el, PrintSize.VISIBLE_KEY)).booleanValue();
					int xmin = Integer.parseInt(XmlUtils.getChildText( el, PrintSize.X_PIXEL_MIN_KEY));
					int ymin = Integer.parseInt(XmlUtils.getChildText( el, PrintSize.Y_PIXEL_MIN_KEY));
					double width = Double.parseDouble(XmlUtils.getChildText( el, PrintSize.WIDTH_KEY));
					double height = Double.parseDouble(XmlUtils.getChildText( el, PrintSize.HEIGHT_KEY));
					a_size.id = sizeId;
					a_size.price = price;
					a_size.visible = visible;
					a_size.width = width;
					a_size.height = height;
					a_size.setMinResolution(new Dimension( xmin, ymin ));
					// Set last, because packages rebuilt here are never standard print sizes.
					a_size.standardPrintSize = false;
				}
			} else {
				a_size.setDescription(a_lab_size.getDescription());
				a_size.setOrderMultiple(a_lab_size.getOrderMultiple());
				a_size.setMinResolution(a_lab_size.getMinResolution());
				a_size.setStandardPrintSize(a_lab_size.isStandardPrintSize());
				a_size.setDeprecated(a_lab_size.isDeprecated());
			}
			// Keeps a plain size, or a package only when the current project has a layout with
			// that id. An entry equal to one already kept, meaning the same dimensions and
			// description, is dropped.
			if (!sizes.contains(a_size) && ((a_size instanceof PrintSize && !(a_size instanceof PrintPackage)) 
					|| (a_size instanceof PrintPackage && ImageMain.instance.getProject().getSizeLayout(a_size.getId()) != null))) {
				sizes.add( a_size );
			}
		}
		// add new package sizes
		ArrayList pkgList = ImageMain.instance.getProject().getSizeLayouts();
		// Every package layout of the current project that the list lacks is appended, using the
		// object the project returns for that id.
		for(int p=0; p<pkgList.size(); p++ ) {
			PrintPackage ps = (PrintPackage)pkgList.get(p);
			PrintPackage foundPkg = ImageMain.instance.getProject().getSizeLayout( ps.getId() );
			if( !sizes.contains( foundPkg ) ) {
				sizes.add( foundPkg );
			}
		}
		// Loading ends by saving, so reading a list rewrites its file with the merged sizes.
		save();
	}
	
	/**
	 * A null or unparsable version falls back to 1.0, which makes getFile use the name-based file.
	 */
	public double getVersion() {
		double val;
		try {
			val = Double.parseDouble( version );
		} catch ( Exception e ) {
			e.printStackTrace();
			val = 1.0;
		}
		return val;
	}
	
	public void addSize( PrintSize size ) throws Exception {
		addSize(size, false);
	}
	
	/**
	 * With saving false the file stays stale until a later save. Duplicates are not checked.
	 */
	public void addSize( PrintSize size, boolean saving ) throws Exception {
		sizes.add( size );
		if (saving) {
			save();
		}
	}
	
	public void addSizes( ArrayList newSizes ) throws Exception {
		sizes.addAll(newSizes);
		save();
	}
	
	/**
	 * Removes the first element equal to size, matched by dimensions and description.
	 */
	public void removeSize( PrintSize size, boolean saving ) throws Exception {
		sizes.remove( size );
		if (saving) {
			save();
		}
	}
		
	/**
	 * Removes the file and the cache entry. The object stays usable, and a later save would write
	 * the file again.
	 */
	public void delete() {
		File file = getFile();
		file.delete();
		Map listsForLab = (Map)cache.get( lab );
		if ( listsForLab != null ) {
			listsForLab.remove( id );
		}
	}
	
	/**
	 * Tries the base name, then the base name followed by 1, 2 and so on, until no matching .pl
	 * file exists. If "Default Price List.pl" and "Default Price List1.pl" exist, the result is
	 * "Default Price List2".
	 */
	private static String nextFreeName() {
		String basename = DEFAULT_NAME;
		String fullName = basename;
		File f = new File(SystemPreferences.priceListsDir, fullName+".pl" );
		for ( int i = 1; f.exists(); i++ ) {
			fullName = basename + String.valueOf(i);
			f = new File(SystemPreferences.priceListsDir, fullName+".pl" );
		}
		return fullName;
	}
	
	/**
	 * Because && binds tighter than ||, a package passes only when showPackages is true, and a
	 * plain size passes either way. Hidden sizes and repeats by equals are left out.
	 */
	public ArrayList getVisibleSizes(boolean showPackages) {
		ArrayList returnSizes = new ArrayList();
		Iterator iter = sizes.iterator();
		while ( iter.hasNext() ) {
			PrintSize size = (PrintSize)iter.next();
			if (size.isVisible() && ((returnSizes.contains(size) == false))
			&& (showPackages && size instanceof PrintPackage || !(size instanceof PrintPackage))) {
				returnSizes.add( size );
			}
		}
		return returnSizes;
	}
	
	/**
	 * A size not yet present is appended. An equal one is replaced in place: inserting at its
	 * index and then removing index+1 keeps the order. With [A,B,C] and a new B2 equal to B, the
	 * list goes [A,B2,B,C] and then [A,B2,C].
	 */
	public void mergeSizes(ArrayList newSizes) throws Exception {
		for( int i=0; i < newSizes.size(); i++  ) {
			if( !sizes.contains( newSizes.get( i ) ) ) {
				// was not found insert at end
				sizes.add( newSizes.get( i ) );
			} else {
				// overwrite values with new props
				int index = sizes.indexOf( newSizes.get(i) );
				sizes.add(index,newSizes.get(i) );
				sizes.remove( index+1);
			}
		}
		save();
	}
	
	/**
	 * This returns the live list, and changes made through it are not saved until save runs.
	 */
	public ArrayList getSizes() {	
		return sizes;
	}
	
	public String getName() {
		return name;
	}
	
	public Lab getLab() {
		return lab;
	}
	
	/**
	 * Creates the whole directory path if needed. A list at version 1.2 or later maps to id.pl, an
	 * older one to name.pl.
	 */
	public File getFile() {
		File dir = SystemPreferences.getPriceListsDir();
		if ( !dir.exists() ) {
			dir.mkdirs();
		}		
		return (getVersion() >= DEFAULT_VERSION ? new File(dir, id+".pl") : new File( dir, name+".pl" ));
	}
	
	/**
	 * mkdir creates only the last directory level, unlike getFile's mkdirs.
	 */
	private static File getDirectory() {
		File dir = SystemPreferences.getPriceListsDir();
		if ( !dir.exists() ) {
			dir.mkdir();
		}
		return dir;
	}
	
	/** Saves price list to file
	 */	
	public void save() throws Exception {
		Document doc = toXml();
		OutputStream stream = new FileOutputStream( getFile() );
		((XmlDocument)doc).write( stream );
		stream.flush();
		stream.close();
	}
	
	public String toString() {
		return name;
	}
	
	public String getId() {
		return id;
	}
	/**
	 * The lab-id written comes from this list's lab. load rejects the file for any
	 * other lab. With no lab, no lab-id is written.
	 */
	public Document toXml() throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement( PRICE_LIST_KEY );
		doc.appendChild( root );
		
		Element list = doc.createElement( LIST_KEY );			
		// add price list id
		list.appendChild( XmlUtils.createTextElement( doc, LIST_ID_KEY, getId() ) );
		
		// add price list name
		list.appendChild( XmlUtils.createTextElement( doc, LIST_NAME_KEY, getName() ) );
		
		// add version
		list.appendChild( XmlUtils.createTextElement( doc, VERSION_KEY, version ) );
		
		// add associated lab
		Lab lab = this.lab;
		if ( lab != null ) {
			list.appendChild(XmlUtils.createTextElement( doc, LAB_ID_KEY, lab.getLabId()));

			// add lab name
			list.appendChild(XmlUtils.createTextElement( doc, "lab-name", lab.getLabName()));
		}
		
		// add list-size elements	
		ArrayList l = new ArrayList();
		Iterator iter = sizes.iterator();
		while( iter.hasNext() ) {
			Element elSize = doc.createElement( LIST_SIZE_KEY );  
			PrintSize sz = (PrintSize)iter.next();
			// Sizes are de-duplicated by getId, so only the first size with a given id is written.
			if( !l.contains( sz.getId() ) ) {
				list.appendChild(elSize);
				sz.appendXml( doc, elSize );
				l.add( sz.getId() ); 
			}
		}
		
		root.appendChild( list );
		
		return doc;
	}
	
	public static PriceList create(ArrayList sizes, Lab lab, ImageProject project) throws Exception {
		return PriceList.create(sizes,lab,project,nextFreeName());
	}
	
	/**
	 * Non-package sizes are copied with their id resolved for the project and their price set to
	 * zero. Packages in the input are discarded and replaced by fresh copies of the current
	 * project's layouts, each visible and priced at zero.
	 */
	public static PriceList create(ArrayList sizes, Lab lab, ImageProject project, String name) throws Exception {
		ArrayList finalList = new ArrayList();
		// remove packages
		Iterator iter = sizes.iterator();
		while(iter.hasNext()) {
			PrintSize sz = (PrintSize)iter.next();
			if( !(sz instanceof PrintPackage) ) {
				PrintSize newSz = new PrintSize( sz, project );
				newSz.setPrice( 0 ); // ensure price is zero not the original
				finalList.add( newSz );
			}
		}
		// add packages from this layout
		ArrayList pkgList = ImageMain.instance.getProject().getSizeLayouts();
		for(int p=0; p<pkgList.size(); p++ ) {
			PrintPackage ps = (PrintPackage)pkgList.get(p);
			PrintPackage foundPkg = ImageMain.instance.getProject().getSizeLayout( ps.getId() );
			PrintPackage pp = new PrintPackage( foundPkg.getSizeCounts(), foundPkg.getDescription(), lab.getLabId() );
			pp.id = foundPkg.getId();
			pp.price = 0.0;
			pp.visible = true;
			pp.width = foundPkg.getWidth();
			pp.height = foundPkg.getHeight();
			pp.setMinResolution( foundPkg.getMinResolution() );
			pp.standardPrintSize = false;
			finalList.add(pp);
		}
		
		// The constructor has already saved the file when it returns.
		PriceList priceList = new PriceList( name, lab, finalList );
		
		// When the lab has no cache entry, getPriceLists scans the directory, which by now holds
		// the new file. The put below then swaps that parsed copy for this object under the same
		// id.
		Map listsForLab = (Map)cache.get( lab );
		if ( listsForLab == null ) {
			listsForLab = getPriceLists( lab );
			cache.put( lab, listsForLab );
		}
		listsForLab.put( priceList.getId(), priceList );
		
		return priceList;
	}
	
	/**
	 * Dropping the entry forces getPriceLists to rescan the directory and cache the result again.
	 */
	public static Map reload( Lab lab ) {
		cache.remove( lab );
		Map listsForLab = getPriceLists( lab );
		return listsForLab;
	}
	
	/** Loads all price lists for the supplied lab.
	* Price lists are cached and so should only
	* be loaded once.
	@return Map of PriceList keyed on id
	*/
	public static Map getPriceLists( Lab lab ) {
		// A cached map is returned as it is, so every caller shares and can change it.
		Map listsForLab = (Map)cache.get( lab );
		if ( listsForLab == null ) {
			listsForLab = new HashMap();
		} else {
			return listsForLab;
		}
		
		// Every file in the directory is tried, whatever its extension. Files that fail to parse
		// print a stack trace and are skipped.
		File[] files = getDirectory().listFiles();
		for ( int i=0; i < files.length; i++ ) {
			try {
				Document doc = XmlUtils.parseFile( files[i] );
				PriceList list = new PriceList( doc, lab );
				// The map is keyed by list id, so a later file with the same id replaces the
				// earlier one.
				listsForLab.put(list.getId(), list );
			} catch ( IncorrectLabException e2 ) {
				// list belongs to another lab, skip it
			} catch ( Exception e ) {			
				e.printStackTrace();
			}
		}
		cache.put( lab, listsForLab );
		return listsForLab;
	}
	
	/**
	 * The map is keyed by list id, so the string passed here must be an id.
	 */
	public static PriceList getPriceList( Lab lab, String name ) {
		Map listsForLab = getPriceLists( lab );
		return (PriceList)listsForLab.get( name );
	}
	
	public static PriceList getFirst( Lab lab ) {
		PriceList pl = null;
		Map listsForLab = getPriceLists( lab );
		if ( listsForLab.size() > 0 ) {
			// HashMap iteration order is unspecified, so which list comes back is arbitrary.
			pl = (PriceList)listsForLab.values().iterator().next();
		}
		return pl;
	}
	
	public static boolean hasPriceLists( Lab lab ) {
		Map listsForLab = getPriceLists( lab );
		if ( listsForLab.size() > 0 ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Thrown by load and caught only in getPriceLists, where it means the file is skipped.
	 */
	private static class IncorrectLabException extends Exception {
		public IncorrectLabException() {
			super( "Error: This price list was created for a different labs catalog" );
		}
	}
}
