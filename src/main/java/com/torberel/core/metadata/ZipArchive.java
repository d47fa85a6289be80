/*
 * ZipFile over the given file, plus findEntryStream. That method reads entry ent as a nested zip
 * and scans it for an inner entry whose last path segment equals upName; for example, "img/a.jpg"
 * matches "a.jpg". On a match it returns the open ZipInputStream, positioned at that entry's data,
 * for the caller to read and close. Otherwise it closes the stream and returns null.
 */
package com.torberel.core.metadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipArchive extends java.util.zip.ZipFile
{
   public ZipArchive(File file) throws IOException { super(file); }

   public InputStream findEntryStream(ZipEntry ent, String upName)
	   {
	   	InputStream res = null;
	   	ZipInputStream strm = null;
	   	
	   	try { strm = new ZipInputStream(getInputStream(ent));
	         
	         boolean continueSearch = true;
	         while (continueSearch && ((ent = strm.getNextEntry()) != null))
	             {
	             String name = ent.getName();
	             int index = name.lastIndexOf('/');
	             name = name.substring(index + 1);
	             if (continueSearch = !name.equals(upName))
	                {  }
	             else { res = (InputStream)strm; }}}

	    	catch (IOException e)
			   { e.printStackTrace(); }
	    	finally
			   { if (res == null && strm != null)
			        { try { strm.close(); } catch (IOException e) { e.printStackTrace(); } } }
		
		return res; }

   } // ZipArchive
