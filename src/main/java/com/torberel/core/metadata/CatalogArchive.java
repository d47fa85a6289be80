/*
 * Opens "lab.zip" from the working directory as a ZipArchive and builds a SystemCatalog while it
 * is open. It also provides lookup, extraction and directory cleanup helpers over such archives.
 * The constructor opens the archive, passes this object to SystemCatalog, then closes it again;
 * getArchive reopens it on demand for later callers. Open and load failures are printed and leave
 * the affected field null rather than throwing.
 */
package com.torberel.core.metadata;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.cytania.uio.io.IOutils;

public class CatalogArchive{

	
private static final String ARCHIVE_DIR_PREFIX	= "./";

private static final String ARCHIVE_FILE =  "lab.zip";

private static final String CATALOG_FILE	= "lab.xml";

/**
 * Chunk size for the copy loop and output buffer in extractEntry.
 */
static final int		BUFFER_SIZE		= 2048;

	private ZipArchive		archive;
	private SystemCatalog	catalog;

	public CatalogArchive()
	{ 
	  archive = null;
	  catalog = null;

      
      // The archive has to be open while the catalog is built; closeArchive then nulls it so that
      // getArchive reopens it later.
      openSystemArchive(); 
      loadCatalog(CATALOG_FILE); 
	  
      closeArchive(); }


	public static File findCacheDir()
	{
		File dir = null;

		if (dir == null)
		{
			// When both properties are set, "lax.dir" takes precedence over the deployment cache
			// directory.
			String dirName = System.getProperty("lax.dir");

			if (dirName != null) dir = new File(dirName);
		}

		if (dir == null)
		{
			String dirName = System.getProperty("deployment.user.cachedir");

			if (dirName != null) dir = new File(dirName);
		}

		if (dir == null) // fall back to the working directory
		{
			dir = new File((new File("temp.zip")).getAbsolutePath()).getParentFile();
		}

		return dir;

	}

	
	
	
	/**
	 * Can still return null when lab.zip is missing from the working directory.
	 */
	public ZipArchive getArchive()			{ if (archive == null) {  openSystemArchive(); }
	                                         return archive; }

//---------------------------------------------------------------------------------------------------
public SystemCatalog getCatalog()				{ return catalog; }

//---------------------------------------------------------------------------------------------------

private boolean openArchive(String fileName)
	{
	String arch_fileIn = "./" + fileName;

       try { 
            File arch_FILE = new File(arch_fileIn);
            // A missing file leaves archive as it was, so the result reflects any archive already
            // open.
            if (arch_FILE.exists()) { archive = new ZipArchive(arch_FILE); }

    }
		catch (Exception e) {
			archive = null; 
            System.err.println("CatalogManager: could not open system-archive - " + arch_fileIn);
			e.printStackTrace(System.err);
                        }
		    
		return ((archive != null)); }

	//-----------------------------------------------------------------------------------------------
public boolean openSystemArchive()		{ return openArchive(ARCHIVE_FILE); }

	//---------------------------------------------------------------------------------------------------
	public void closeArchive()
	{ try { archive.close();
		    // archive is nulled on both paths so that getArchive opens a fresh one next time.
		    archive = null; }
	
		
		catch (Exception e) {	archive = null;
					// Also reached when no archive is open, because archive.close() then throws
					// NullPointerException.
					System.err.println("CatalogManager: could not shut system archive");
					e.printStackTrace(System.err); }}

	//---------------------------------------------------------------------------------------------------
	private void loadCatalog(String file)
	{ try
	{	catalog = new SystemCatalog(this); }

		catch (Exception e) {	catalog = null;
								System.err.println("CatalogManager: could not open system catalog");
								e.printStackTrace(System.err); }}

	//-----------------------------------------------------------------------------------------------
	public void printArchiveContents()
	{ System.out.println("================================================================");
	Enumeration entries = archive.entries();
	while (entries.hasMoreElements())
	      {
	        ZipEntry entry = (ZipEntry)entries.nextElement();
		
		// Entries whose names end in "lpt" are read as nested zips and their inner names are
		// listed before the outer entry is printed.
		if (entry.getName().endsWith("lpt"))
		{	try {	ZipInputStream contentStrm =
			            	new ZipInputStream(archive.getInputStream(entry));

		    	System.out.println("\t-----------------------------------------------------------");

			ZipEntry innerEntry;
			while ((innerEntry = contentStrm.getNextEntry()) != null)
			{System.out.println("\t" + "'" + innerEntry.getName() + "'");}

			System.out.println("\t-----------------------------------------------------------");

			contentStrm.close(); }

	    	catch (Exception e) {}}
		
	        System.out.println(entry);}
 
	    System.out.println("================================================================"); }

	//-----------------------------------------------------------------------------------------------
   
	public ZipEntry findEntry(ZipEntry ent, String upName)
	{
		boolean continueSearch = true;
		Enumeration entries = getArchive().entries();

		while (continueSearch && entries.hasMoreElements())
	         {
	         ent = (ZipEntry)entries.nextElement();
                
		 // Only the last path segment is compared: "a/b/lab.xml" matches upName "lab.xml". The
		 // first match wins, and null means none matched.
		 int index = ent.getName().lastIndexOf('/');
                 String name = ent.getName().substring(index + 1);

	         if (name.equals(upName))  continueSearch = false;
	         }
	    return (continueSearch ? null : ent);
	    }
	//-----------------------------------------------------------------------------------------------
	public boolean extractEntry(ZipEntry ent,  File dir)
		   {
			// ent is read as a nested zip whose entries are unpacked into dir. Example: inner
			// entries "x/" then "x/a.txt" produce dir/x/a.txt.
			boolean status = true;
			BufferedOutputStream writer = null;
			FileOutputStream fstream = null;
			File root = null, parent = dir;
			ZipInputStream contentStrm = null;

			try {	contentStrm =
							new ZipInputStream(archive.getInputStream(ent));

				while ((ent = contentStrm.getNextEntry()) != null)
				{	if (ent.isDirectory())
					{	root = new File(dir, ent.getName());
						// Rejects directory entries that resolve outside dir, such as "../x/". The
						// exception is caught below and the method returns false.
						if (!isWithinDir(dir, root))
						{	throw new IOException("Archive entry outside target directory: " + ent.getName()); }
						// Files are placed in the most recent directory entry created, under their
						// last name segment only.
						parent = root;
						root.mkdir();
						continue; }
		
				    File entryFile = new File(parent, ent.getName().substring(
				            				    ent.getName().lastIndexOf("/") + 1));
				    if (!isWithinDir(dir, entryFile))
				    {	throw new IOException("Archive entry outside target directory: " + ent.getName()); }
				    fstream = new FileOutputStream(entryFile);
		
				    writer = new BufferedOutputStream(fstream, BUFFER_SIZE);

					int count = 0;
					byte rbuf[] = new byte[BUFFER_SIZE];
		
					while ((count = contentStrm.read(rbuf, 0, BUFFER_SIZE)) != -1)
					{	writer.write(rbuf, 0, count); }
		
					writer.flush();
		
					// Nulling both prevents the finally block from closing them a second time.
					writer.close(); fstream = null; writer = null; }

	    	}

		catch (Exception e)
		   { status = false;
			 e.printStackTrace(System.err); }

		finally
		   { IOutils.closeStream(writer != null ? writer : fstream);
			 IOutils.closeStream(contentStrm); }
		
		return status;

		   } // extractEntry()

	private static boolean isWithinDir(File dir, File target) throws IOException
	{
		// A null dir means the current directory.
		File base = (dir != null) ? dir : new File("");
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops "/tmp/out2" from counting as inside "/tmp/out".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	//----------------------------------------------------------------------------------------------------
	public static boolean clearDirectory(File dir)
	{
	    // Deletes the contents but keeps dir itself. Failures are collected into the result while
	    // the remaining entries are still tried; a missing dir returns true.
	    boolean status = true;
	    if (dir.exists())
	    {
	        File[] files = dir.listFiles();
	        for (int i = 0; i < files.length; i++)
	        {
	            if (files[i].isDirectory())
	            {
	                status &= deleteDirectory(files[i]);
	            }
	            else
	            {
	                status &= files[i].delete();
	            }
	        }
	    }

	    return status;
	}
	
	//-----------------------------------------------------------------------------------------------
	public static boolean deleteDirectory(File dir)
	{	boolean status = true;

		// Depth-first: children are removed before dir, since a non-empty directory cannot be
		// deleted. A null or missing dir returns true.
		if ((dir != null) && dir.exists())
		{
		   	File[] files = dir.listFiles();

		    if (dir.listFiles() != null)
		    {
		    	for (int i = 0; i < files.length; i++)
		    	{
		    		if (files[i].isDirectory())
		    		{ status &= deleteDirectory(files[i]); }

		    		else
		    		{ status &= files[i].delete(); }}}

		    status &= dir.delete();}

		return status; }
	
	
	
} // CatalogArchive
