package com.torberel.client.album;

import com.torberel.client.ImageMain;

import java.awt.geom.GeneralPath;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The parser that loads the album styles from the configuration xml files.
 * 
 */
public class AlbumXmlLoader extends DefaultHandler {

	/** The sequence of open element IDs as we parse the document. */
	private List openElementIds = new ArrayList();
	/**
	 * Keyed by element depth, holding the ID a known element added to the open IDs, or null
	 * for an unknown element.
	 */
	private Map elementIds = new HashMap(); // depth to element ID
										   // (for matching in endElement)

	private static AlbumDataStore store;

	private String sourcePath; // the source document we're parsing
	
	private int depth;

	/** Constructs a new loader. */
	public AlbumXmlLoader() {
		super();
		// The store is static and shared by every loader. It is reassigned on each construction,
		// and getDirectory depends on it being set.
		store = AlbumDataStore.getInstance();
	}

	/**
	 * Returns the cached path for the given key. Otherwise, parses the album directory xml file 
	 * associated with the given key and populates a path object retrievable by that key.
	 * 
	 * @param key the name of the xml file (full path) and ID of the shape data inside the file 
	 * @return the path stored under the key, or null if none was loaded
	 */
	public GeneralPath getShapePath(String key) {
		// Loading uses the key both as the file to parse and as the leading ID segment of every
		// stored key. The path is then read back under that same key.
		GeneralPath path = store.getPath(key);
		if (path == null) {
			loadAlbum(key, key);
			path = store.getPath(key);
		}
		return path;
	}

	/**
	 * Attempts to load the album descriptions and data from the given path.
	 * @param path the xml file to parse
	 * @param name the ID that prefixes the keys of the parsed elements, or null
	 */
	public void loadAlbum(String path, String name) {

		File xmlFile = new File(path);
		// Reset per load, since one loader instance can parse several files in turn.
		depth = 0;
		// If file doesn't exist, try another one
		if (!xmlFile.exists()) {
        // The fallbacks are tried in order in the same directory as the requested file.
        xmlFile = new File(xmlFile.getParentFile(), "AlbumSample.xml");
		}
		if (!xmlFile.exists()) {
     xmlFile = new File(xmlFile.getParentFile(), "GenericMats.xml");
		}
		if (!xmlFile.exists()) {
			// The warning is posted to the event thread because loading may run elsewhere. This
			// return happens before anything is added to openElementIds.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(ImageMain.instance, 
									"<html>The files for the album company used for creating your album <p>design could not be " +
									"found. We recommend that you check for <p>program updates to " +
									"receive the album company files. If this <p>does not work, " +
									"please contact customer support",
									"Could not locate album company file", 
									JOptionPane.WARNING_MESSAGE);
				}
			});
			return;
		}

		// With a null name, stored keys begin directly with the first known element's ID.
		if (name != null)
			openElementIds.add(name);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// These stop the parser from reading external entities named in the album file. A
			// parser that rejects either feature still parses, with its own defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ex) {
			// the parser does not support these features; parse with its defaults
		}
		try {
			SAXParser parser = factory.newSAXParser();
			// Set before parsing so AlbumCompany elements can record it. This is the requested
			// path even when a fallback file is the one parsed.
			this.sourcePath = path;
			parser.parse(xmlFile, this);
		} catch (Throwable th) {
			// Any failure ends the parse but keeps whatever the store received before it.
			th.printStackTrace();
		}

		// Cleared so the next load on this instance starts with no prefix.
		openElementIds.clear();

	}

	/**
	 * Called by the SAX Parser to indicate that parsing has started.
	 * 
	 */
	public void startDocument() throws SAXException {

	}

	/**
	 * Called by the SAX Parser to indicate that parsing is complete.
	 * 
	 */
	public void endDocument() throws SAXException {

	}

	/**
	 * Called by the SAX Parser to indicate that an element has been found
	 * in the document.
	 * 
	 */
	public void startElement(String ns, String localName, String qName,
			org.xml.sax.Attributes attributes) throws SAXException {

		Map<Object, Object> attributeMap = new HashMap();
		attributeMap = attributesToMap(attributes);
		
		// Returns the joined key, e.g. open IDs "co.xml" and "Co1" with ID="Mat3" give
		// "co.xml_Co1_Mat3". It also returns the element's own ID, or "" if it has none.
		String[] ids = extractIds(attributes);
		String id = ids[0];
		String openId = ids[1];
		String tagName = localName;
		if (tagName.equals("")) {
			tagName = qName;
		}

		// Only known tags add their ID to the prefix of descendant keys.
		boolean known = dispatchElement(tagName, id, attributeMap);
		if (known)
			openElementIds.add(openId);

		// Recorded by depth for every tag, known or not, so endElement can find the ID to drop.
		elementIds.put(Integer.valueOf(depth), known ? ids[1] : null);
		++depth;
	}

	/**
	 * Handles given core element data for given ID based on tag name
	 * @param tagName
	 * @param id
	 * @param attributeMap
	 * @return true if the tag name is a known element, false otherwise
	 */
	public boolean dispatchElement(String tagName, String id, Map attributeMap) {

		if (tagName.equals("MatImage")) {
			// A MatImage must carry a Shape attribute. A Custom shape's File is resolved against
			// the company file's directory and loaded by a separate loader, so this parse's open
			// IDs and sourcePath stay intact.
			if (((String)attributeMap.get("Shape")).equalsIgnoreCase("Custom")) {
				String filePath = getDirectory(id) + attributeMap.get("File");
				GeneralPath path = new AlbumXmlLoader().getShapePath(filePath);
				attributeMap.remove("File");
				// The File value becomes a GeneralPath, or null if none was loaded.
				attributeMap.put("File", path);
				
			}
			store.putUnderscoreMap(id, attributeMap);
			return true;
		}
		else if (tagName.equals("AlbumMat")) {
			store.addOrderedMap(id, attributeMap);
			return true;
		}
		else if (tagName.equals("AlbumCompany")) {
			// Stores the source path under the company key, which getDirectory reads back.
			store.putSetting(id, sourcePath);
			store.putCompany(id, attributeMap);
			return true;
		}
		else if (tagName.equals("CoverSpineTitle")) {
			store.putCoverSpineTitle(id, attributeMap);
			return true;
		}
		else if (tagName.equals("CoverColor")) {
			store.putCoverColor(id, attributeMap);
			return true;
		}
		else if (tagName.equals("AlbumModel")) {
			store.putPrefixMap(id, attributeMap);
			return true;
		}
		else if (tagName.equals("AlbumSize")) {
			store.putExtra(id, attributeMap);
			return true;
		}
		else if (tagName.equals("AlbumSizeDescription")) {
			store.addPageMap(id, attributeMap);
			return true;
		}
		else if (tagName.equals("CoverDesign")) {
			store.putCoverDesign(id, attributeMap);
			return true;
		}
		else if (tagName.equals("CoverTitle")) {
			store.putCoverTitle(id, attributeMap);
			return true;
		}
		else if (tagName.equals("CoverMaterial")) {
			store.putCoverMaterial(id, attributeMap);
			return true;
		}
		else if (tagName.equals("InsertColor")) {
			store.putInsertColor(id, attributeMap);
			return true;
		}
		else if (tagName.equals("DefaultMats")) {
			store.putIdTable(id, attributeMap);
			return true;
		}
		else if (tagName.equals("Shape")) {
			store.startPath(id);
			return true;
		}
		else if (tagName.equals("Segment")) {
			store.addPathSegment(id, attributeMap);
			return true;
		}
		else if (tagName.equals("CoverTextColor")) {
			store.putCoverTextColor(id, attributeMap);
			return true;
		}
		else if (tagName.equals("LinerColor")) {
			store.putLinerColor(id, attributeMap);
			return true;
		}
		else return false;

	}
	
	/**
	 * Called by the SAX Parser to indicate that an element has finished.
	 */
	public void endElement(String ns, String localName, String qName)
			throws SAXException {
		String tagName = localName;
		if ("".equals(tagName)) {
			tagName = qName;
		}
		--depth;
		String id = (String) elementIds.remove(Integer.valueOf(depth));
		// Removes only the entry this element added, which is the last one open.
		if (id != null) {
			openElementIds.remove(openElementIds.size() - 1);
		}
	}

	/**
	 * @param attributes
	 * @return attributes object as a map
	 * 
	 */
	private Map attributesToMap(org.xml.sax.Attributes attributes) {
		// The local name is empty when the parser is not namespace aware, so the qualified name is
		// used instead.
		Map map = new HashMap(attributes.getLength());
		// fills in the attributes map
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				String name = attributes.getLocalName(i);
				if ("".equals(name)) {
					name = attributes.getQName(i);
				}
				Object value = attributes.getValue(i);
				map.put(name, value);
			}
		}
		return map;
	}
	
	/**
	 * @param attributes
	 * @return a String array containing: [0] a key construct for hash map puts and [1] the current element's id
	 */
	private String[] extractIds(org.xml.sax.Attributes attributes) {
		String[] ids = new String[2];
		// the ID for storing into the model
		String id = "";
		String openId = "";

		// building a unique key from the open element IDs
		Iterator it = openElementIds.iterator();
		while (it.hasNext()) {
			// Each open ID is followed by "_". An element with no ID attribute yields a key ending
			// in "_".
			id = id.concat(it.next() + "_");
		}

		// appends the element's own ID attribute
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				String name = attributes.getLocalName(i);
				if ("".equals(name)) {
					name = attributes.getQName(i);
				}
				// If several attributes are named ID, all are appended to the key and the last one
				// becomes the open ID.
				if(name.equals("ID")) {
					id = id.concat(attributes.getValue(i));
					openId = attributes.getValue(i);
				}
			}
		}
		ids[0] = id;
		ids[1] = openId;
		return ids;
	}
	
	/**
	 * @param id
	 * @return the containing directory of the resource of the given id
	 */
	public static String getDirectory(String id) {
		String idBase = id;
		int ixToId = id.indexOf("_");
		// The part before the first "_" is looked up. With a null load name, that part is the
		// enclosing AlbumCompany's ID.
		if(ixToId > 0) {
			idBase = id.substring(0, ixToId);
		}
		String matSource = store.getSetting(idBase);
		// A setting must exist for that part. "/data/albums/co.xml" gives "/data/albums/", and a
		// path with no separator gives "".
		return matSource.substring(0, matSource.lastIndexOf(File.separator) + 1);
	}

}
