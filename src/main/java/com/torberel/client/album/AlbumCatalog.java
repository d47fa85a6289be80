/*
 * Keeps the shared album index in step with the disk: each constructor fixes a root directory, the
 * second also loads one album's XML, and both then register every subdirectory of the root as a
 * company. loadAlbum clears the index and reloads from an album name, and saveAlbum loads a page
 * file only for ids not yet indexed.
 */
package com.torberel.client.album;

import com.torberel.utils.SystemPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Indexes the company folders under the album root directory and loads
 * album XML files.
 */
public class AlbumCatalog {

	/**
	 * Static, so every instance shares one index and one loader; the loader is created by the
	 * first constructor to run.
	 */
	private static AlbumDataStore albumIndex;
	private static AlbumXmlLoader fileStore;
	private String rootDir, xmlPath;

	public AlbumCatalog (String startDirectory){
		String sep = File.separator;
		albumIndex = AlbumDataStore.getInstance();
		if (fileStore == null)
			fileStore = new AlbumXmlLoader();
		if (startDirectory.equals(""))
			rootDir = SystemPreferences.getAlbumCompaniesDir().getAbsolutePath();
		else
			rootDir=startDirectory;
		xmlPath = rootDir;
		indexCompanies();
	}

	public AlbumCatalog (String startDirectory, String startAlbum){
		String sep = File.separator;
		albumIndex = AlbumDataStore.getInstance();
		if (fileStore == null)
			fileStore = new AlbumXmlLoader();
		if(startDirectory == null || "".equals(startDirectory))
		{
			 rootDir = SystemPreferences.getAlbumCompaniesDir().getAbsolutePath();
		}
		else 
		{
			rootDir=startDirectory;
		}
		// For rootDir /albums and startAlbum Smith this yields /albums/Smith/Smith.XML with a
		// slash separator.
		xmlPath = new StringBuffer(rootDir).append(sep).append(startAlbum)
				.append(sep).append(startAlbum).append(".XML").toString();
		loadXml(xmlPath);
		indexCompanies();
	}

	private void indexCompanies(){
        File[] children = new File(rootDir).listFiles();
        albumIndex.resetCompanies();
        Map kvps = new HashMap();
        for (int i=0; i<children.length; i++) {
            if (children[i].isDirectory()){
            	kvps.put("CompanyName", children[i].getName());
            	albumIndex.putCompany(children[i].getName(), kvps);
            	// A fresh map follows each put, so every company gets its own map holding only its
            	// CompanyName.
            	kvps = new HashMap();
            }
        }
	}
	
	public String loadAlbum (String albumName){
		String sep = File.separator;
		// clear the index, then load the Album
		albumIndex.clearAll();
		loadXml(new StringBuffer(rootDir).append(sep).append(albumName).append(sep).append(albumName).append(".XML").toString());
		// return the first company key after loading
		Iterator iter = albumIndex.getCompanies().keySet().iterator();
		// Returns the first key in the store's iteration order; if the load leaves no companies,
		// next() throws NoSuchElementException.
		return (String)iter.next();
	}
	
	public void loadXml(String filePath){
		fileStore.loadAlbum(filePath, null);
	}

	public void saveAlbum(String id){
		if (albumIndex.hasKey(id))
			return;
		
		// Everything before the last underscore, so id Wedding_3 gives Wedding; an id with no
		// underscore makes substring throw.
		String xmlID = id.substring(0, id.lastIndexOf("_"));
		fileStore.loadAlbum(new StringBuffer(String.valueOf(AlbumXmlLoader.getDirectory(id))).append(albumIndex.findPageValue(id, "File")).toString(), xmlID);		
	}
}
