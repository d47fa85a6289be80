/*
 * Both base locations are computed when the class loads; each path getter picks a cis-prefixed
 * file name when ImageMain.isProductionStudio is true.
 */
package com.torberel.utils.maskfilesUpdate;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.MaskSettingsDialog;
import com.torberel.utils.WebUtils;

import java.io.File;

/**
 * This class is where we have the local and server locations 
 * of the mask files and the XML tag names used in them.	
 */
public class MaskFilePaths
{
	public static String localDir  = MaskSettingsDialog.getMaskDir().getAbsolutePath();
	/**
	 * Server file names are appended to this with no separator in between, unlike the local path,
	 * which inserts File.separator.
	 */
	public static String serverDir = WebUtils.updatesBaseUrl;
	
	public static String maskVersionTag = "MaskFileVersion";
	public static String idTag      = "ID";
	public static String verTag     = "VER";
	public static String maskElementTag = "MASKFILE";

	public static String getLocalFilePath()
	{		
		if(ImageMain.isProductionStudio == false)
			return(localDir + File.separator + "maskLocalFile.xml");
		else
			return(localDir + File.separator + "cisMaskLocalFile.xml");		
	}

	public static String getServerFilePath()
	{
		// For example, outside production studio this gives serverDir followed directly by
		// maskServerFile.xml.
		if(ImageMain.isProductionStudio == false)
			return(serverDir + "maskServerFile.xml");
		else
			return(serverDir + "cisMaskServerFile.xml");
	}
	
	public static String getPriorityFilePath()
	{
		if(ImageMain.isProductionStudio == false)
			return(serverDir + "maskPriorityFile.xml");
		else
			return(serverDir + "cisMaskPriorityFile.xml");
	}
}
