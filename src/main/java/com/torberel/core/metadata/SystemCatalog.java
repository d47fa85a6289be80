/*
 * Reads optional catalog files from the archive when constructed. "folio_catalog.xml" is parsed
 * into a FolioCatalog, and the presence of "proof_info.xml" leads to a ProofInfoReader being
 * built. Each is kept only if it loaded, and hasProofing and hasLooseProofOrdering report those
 * results. Design files live in a local "designs" folder that getDesignsDir creates on demand.
 */
package com.torberel.core.metadata;

import com.torberel.core.design.proof.ProofInfoReader;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public class SystemCatalog extends ContextualMetadataReader
    {
    private static String			DESIGNS_DIR		= "designs";

    private FolioCatalog			folioCatalog;
    private ProofInfoReader	proofInfo;
    
    private boolean					hasFolioCatalog	= false;
    private boolean					hasProofInfo	= false;

    public void 	loadCatalogFiles() 
		{	

		try {	ZipEntry entry = null;

	        	if ((entry = getArchive().getEntry("folio_catalog.xml")) != null) {
	            	InputStream catStrm =  getArchive().getInputStream(entry);
					if (catStrm != null)
							{	folioCatalog = new FolioCatalog(getContext());
								// The folio catalog is kept only when readCatalog returns true;
								// otherwise the field is reset to null.
								hasFolioCatalog = ((folioCatalog != null) &&
										folioCatalog.readCatalog(catStrm));

								if (!hasFolioCatalog) folioCatalog = null; }
								catStrm = null; }	        					        

			// Only the entry's presence is checked here. The reader is kept only if its
			// getDocument() is non-null.
			if (getArchive().getEntry("proof_info.xml") != null) {

	    			proofInfo	= new  ProofInfoReader();
					hasProofInfo = ((proofInfo != null) && (proofInfo.getDocument() != null));

							if (!hasProofInfo) { proofInfo = null; }
							entry = null; } }

					
				    catch (Exception e) {	e.printStackTrace(System.err);
							// An exception in either step clears both results, so a folio catalog
							// read successfully is dropped too.
							proofInfo = null;		hasProofInfo = false;
							folioCatalog	= null;	hasFolioCatalog = false; }}


	//-----------------------------------------------------------------------------------------------

	public SystemCatalog(CatalogArchive arc)
		{ super(arc); 
		loadCatalogFiles();
		}
	
	//-----------------------------------------------------------------------------------------------
	
	public FolioCatalog getFolioCatalog()	{ return folioCatalog; }
	
	
	//-----------------------------------------------------------------------------------------------
	
	public ProofInfoReader getProofInfo()	{ return proofInfo; }
	
	//-----------------------------------------------------------------------------------------------
	
	public boolean hasProofing()		{ return hasFolioCatalog; }  
	
	//-----------------------------------------------------------------------------------------------
	
	public boolean hasLooseProofOrdering()		{ return hasProofInfo; }
	
	//---------------------------------------------------------------------------------------------------
	
	public File getDesignsDir()
	
	{ 
      // Relative to the working directory, and mkdir creates one level only.
      File designsDir = new File(DESIGNS_DIR);

	  if (!designsDir.exists()) { designsDir.mkdir(); } 		// Create if nessessary...

	  // If creation failed, the returned folder does not exist and listDesignFiles returns null.
	  return designsDir;
	   }
	
	//-----------------------------------------------------------------------------------------------

	public File[] listDesignFiles()	{ return getDesignsDir().listFiles(); }
    } // SystemCatalog
