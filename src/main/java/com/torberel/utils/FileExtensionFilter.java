package com.torberel.utils;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 *  This is a simple file filter that can
 *  be used to filter which files are shown, based on their
 *  file extension. Multiple extensions can be set.
 */
public class FileExtensionFilter extends FileFilter {

	private static String TYPE_UNKNOWN_DESCRIPTION = "Type Unknown";
	private static String HIDDEN_FILE_DESCRIPTION = "Hidden File";

	private Hashtable extensions = null;
	private String description = null;
	private String fullDescription = null;
	private boolean showExtensions = true;

	/**
	 *  Creates a new, empty file filter. Extensions need to be added
	 *  via addExtension().
	 */
	public FileExtensionFilter(){
		extensions = new Hashtable();
	}

	/**
	 *  Creates a new file filter for the specified extension. For example,
	 *  new FileExtensionFilter("gif") will only show gif images.
	 */
	public FileExtensionFilter(String extension){
		this(extension,null);
	}

	/**
	 *  Creates a new file filter for the specified extension, and sets the
	 *  human readable description for the filter.
	 */
	public FileExtensionFilter(String extension, String desc){
		this();
		if(extension!=null) addExtension(extension);
		if(desc!=null) setDescription(desc);
	}

	/**
	 *  Creates a new file filter for the specified extensions. For example,
	 *  a filter for images could be created with:  <br />
	 *  String[] valid_extensions = {"jpg","gif","png","jpeg"}; <br />
	 *  new FileExtensionFilter(valid_extensions);
	 *
	 */
	public FileExtensionFilter(String[] extensions){
		this(extensions,null);
	}

	/**
	 *  Creates a new file filter for the specified extensions, and sets the human
	 *  readable description.
	 */
	public FileExtensionFilter(String[] extensions, String desc){
		this();
		for(int i=0;i<extensions.length;i++){
			addExtension(extensions[i]);
		}
		if(desc!=null) setDescription(desc);
	}

	public boolean accept(File f){
		if(f!=null){
			if(f.isDirectory()){
				return true;
			}
			String extension = getExtension(f);
			if(extension!=null && extensions.get(getExtension(f))!=null) {
				return true;
			};
		}
		return false;
	}

	/**
	 *  Returns the extension of the file passed in, as a string. Returns null
	 *  if no extension exists.
	 */
	public String getExtension(File f){
		if(f!=null) {
			String filename = f.getName();
			int i = filename.lastIndexOf('.');
			if(i>0 && i<filename.length()-1)
				return filename.substring(i + 1).toLowerCase();
		};
		return null;
	}

	/**
	 *  Adds a filetype to this filter. The extension should <em>not</em>
	 *  contain the "."
	 *
	 */
	public void addExtension(String extension){
		if(extensions == null) {
			extensions = new Hashtable(5);
		}
		extensions.put(extension.toLowerCase(), this);
		fullDescription=null;
	}

	/**
	 *  Returns the file description for this filter. If extensions are shown
	 *  or no description has been set, the extensions are listed in brackets
	 *  after the description, for example: <br/>
	 *  <ul>
	 *    <li> Images (.png, .gif, .jpeg)</li>
	 *    <li> (.jpg)</li>
	 *  </ul>
	 */
	public String getDescription(){
		if(fullDescription == null){
			if(description == null || isShowExtensions()){
				fullDescription =  (description == null) ? "(" : description + " (";
				// build the list of extensions
				Enumeration ke = extensions.keys();
				if( ke != null && ke.hasMoreElements() ) {
					fullDescription += "." + (String) ke.nextElement();
					while ( ke.hasMoreElements() ) {
						fullDescription += ", ." + (String) ke.nextElement();
					};
				};
				fullDescription += ")";
			} else {
				fullDescription = description;
			}
		}
		return fullDescription;
	}

	/**
	 *  Sets the description of files accepted by this filter. Set to null
	 *  to have a description generated based on the accepted file types.
	 */
	public void setDescription(String description){
		this.description = description;
		this.fullDescription = null;
	}

	/**
	 *  Sets whether or not the file extensions should be appended to
	 *  the description in brackets.
	 */
	public void setShowExtensions(boolean showExtensions){
		this.showExtensions = showExtensions;
		this.fullDescription = null;
	}

	/**
	 *  Returns true if the file extensions are shown in the description,
	 *  or false otherwise.
	 */
	public boolean isShowExtensions(){
		return showExtensions;
	}

}
