/*
 * Decides which mask entries need updating by comparing a priority file with a saved file,
 * extracts each entry's zip from the server into the local mask directory, and rewrites the local
 * mask file. findChanged and countEntries each parse a file and store its table through setTable,
 * and removeStaleEntries later edits that stored table and writes it out, so one of them must run
 * first. The other helpers count or list subdirectories of a local path.
 */
package com.torberel.utils.maskfilesUpdate;

import com.torberel.client.ImageMain;
import com.torberel.utils.templatesUpdate.TemplateXmlWriter;
import com.torberel.utils.templatesUpdate.TemplateZipExtractor;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class will perform these tasks listed below; <br>
 * Update its local mask files based on given mask priority file. <br>
 */
public class MaskFileUpdater {

public static void main(String[] args) 	{
	}  
//******************************************************************************************************
private ImageMain imageMain;
//******************************************************************************************************
public MaskFileUpdater(ImageMain mainFrame) {
	this.imageMain = mainFrame;
}
/**
 * Returns null for a null or empty name; otherwise appends the name straight to the server base,
 * e.g. "12" gives serverDir + "12".
 */
public String buildServerPath(String serverDir) {
	String serverPath = null;
	if((serverDir == null) || (serverDir.length() == 0)) {
		return(serverPath);
	}
	else {
		serverPath = MaskFilePaths.serverDir + serverDir;
		return(serverPath);
	}
}
//******************************************************************************************************
public String getLocalDirectory() {
	return(MaskFilePaths.localDir);
}
//******************************************************************************************************
/**
 * @return TRUE only if the entire process executes. FALSE, if an error occurs
 * <p>Removes every entry whose zip file could not be extracted into the local directory
 * from the given table and from the current table, then rewrites the local mask file.</p>
 * @param hash table of entries keyed by server directory name
 */
public boolean removeStaleEntries(Hashtable hash){
	boolean bSuccess = true;
	try{
		Enumeration enu = hash.keys();
		while(enu.hasMoreElements())
		{
			String serverDir =	enu.nextElement().toString();
			String serverZipPath = this.buildServerPath(serverDir);
			// One extraction per key, from buildServerPath(key) into the local mask directory; a
			// key is dropped from both tables when isSuccess reports false.
			TemplateZipExtractor te1 = new TemplateZipExtractor(serverZipPath,this.getLocalDirectory());
			if(!te1.isSuccess())//extraction failed
			{
				hash.remove(serverDir);
				// If no table was stored yet, getTable is null, the call throws, bSuccess becomes
				// false and the local file is not rewritten.
				this.getTable().remove(serverDir);
			}
		}
	}
	catch(Exception e)
	{
		bSuccess = false;
	}
	if(bSuccess)
	{
		// Writes the stored table, minus the removed entries, to the local mask file.
		TemplateXmlWriter txw1 = new TemplateXmlWriter(MaskFilePaths.getLocalFilePath(),this.getTable());
	}
	
	return(bSuccess);
}


// type 0: entries missing from the saved file or newer than there;
// type 1 or 2: entries whose saved value equals the type.
public Hashtable findChanged(String priority, String saved, int type) {
	Hashtable hashPriority = new Hashtable();		
	MaskFileParser mfpPriority = new MaskFileParser(priority);		
	Hashtable hashLocal = mfpPriority.getEntries();
	// The priority table becomes the stored table that removeStaleEntries later edits.
	setTable(hashLocal);
	MaskFileParser mfpSaved = new MaskFileParser(saved);
	Hashtable hashSaved = mfpSaved.getEntries();	
	Enumeration enu = hashLocal.keys();
	while(enu.hasMoreElements()){
		Object key =              enu.nextElement();
		Object priorityVer = hashLocal.get(key);
		if (type == 0) { 
            if (hashSaved.containsKey(key.toString())){
		      Object savedVer = hashSaved.get(key.toString());
              // Example: priority 2.1 against saved 2.0 is included, equal versions are not; a VER
              // that is not a number throws NumberFormatException to the caller.
              if ( Float.parseFloat(priorityVer.toString()) > Float.parseFloat(savedVer.toString()) ) {
		        hashPriority.put(key.toString(),new Boolean(false));
              }            
            } else {
            	hashPriority.put(key.toString(),new Boolean(false));
            }
        }    
		if ((type == 1) || (type == 2)) {
			if (hashSaved.containsKey(key.toString())){
				Object savedVer = hashSaved.get(key.toString());
				// Example: for type 1 a saved VER of 1.0 matches and 1.5 does not; keys missing
				// from the saved file are skipped, and any other type returns an empty table.
				if ( Float.parseFloat(savedVer.toString()) == type ) {
					hashPriority.put(key.toString(),new Boolean(false));
				}            
			} 
		}        
	}
	return(hashPriority);
}
// whatTypeInt 0 counts all entries, 1 only those whose value is 1.
public int countEntries(String file, int whatTypeInt) {
	int count = 0;
	MaskFileParser mfp = new MaskFileParser(file);		
	Hashtable hash = mfp.getEntries();
	setTable(hash);
	Enumeration enu = hash.keys();
	while(enu.hasMoreElements())
	{
		Object key =              enu.nextElement();
		Object value = hash.get(key);	
		if (whatTypeInt == 0) {
			count++; 
        }    
		if (whatTypeInt == 1){
			// VER values such as 1, 1.0 or 01 all count.
			if(Float.parseFloat(value.toString()) == 1.0F) {
				count++; 
            }
		}            
	}
	return count;
}
/**
 * Null until findChanged or countEntries runs; getTable returns this same object, so callers edit
 * it in place.
 */
private Hashtable table = null;
public Hashtable getTable(){
	return table;
}
public void setTable(Hashtable hash){
	table = hash;
}
public boolean fileExists(String path) {
	boolean exists = true;
	try {
		// A null path makes the File constructor throw NullPointerException, which is caught and
		// reported as false.
		File fileObject = new File(path);
		if(fileObject.exists() == false) {
			exists = false;
		}
	}
	catch (Exception e) {
		exists = false;
	}
	return(exists);
}



//-------------------------
public int countNumericDirs(String path) {
	int count = 0;
	try {
		File fileObject = new File(path);
		int totalDigits = 0;
		if (fileObject.isDirectory() == true) {
			int na = 0;
			// If list() returns null on an I/O error, the exception is caught and 0 is returned.
			if(fileObject.list().length > 0) {
				String [] namesArray = fileObject.list();
		    	for (na = 0; na < namesArray.length; na++) {
		    		File objectInDir = new File(fileObject, namesArray[na]);
		    		if(objectInDir.isDirectory() == true) {
		    			String fileName = objectInDir.getName();
		    			int j;
		    			totalDigits = 0;
		    			for (j = 0; j < fileName.length(); j++) {
		    				if (Character.isDigit(fileName.charAt(j)) == true) {
		    					totalDigits++;
		    				}
		    			}
		    			if (totalDigits == fileName.length()) {
		    				count++;
		    			}
		    		}
		      	}
			}
		}
	}
	catch (Exception e) {
		// return the count so far
	}
	return(count);
}
//-------------------------
public Hashtable listSubdirectories(String path) {
	Hashtable hash = new Hashtable();
	File fileObject = new File(path);
	if (fileObject.isDirectory() == true) {
		int na = 0;
		String [] namesArray = fileObject.list();
    	for (na = 0; na < namesArray.length; na++) {
    		File objectInDir = new File(path, namesArray[na]);
    		if(objectInDir.isDirectory() == true) {
    			hash.put(namesArray[na].toString(), "1");
    		}
    	}
	}
	else {
		fileObject.exists();
	}
	return(hash);
}
//******************************************************************************************************
}
