/*
 * Holds the local templates folder, the update server base URL and the XML tag names that the
 * template update classes share. The file-name getters pick their names by whether
 * ImageMain.isProductionStudio is set.
 */
package com.torberel.utils.templatesUpdate;

import com.torberel.client.ImageMain;
import com.torberel.utils.WebUtils;
import com.torberel.utils.SystemPreferences;

import java.io.File;

public class TemplatePaths {

	public static String localDir = SystemPreferences.getDigitalTemplatesDir().getAbsolutePath();
	public static String serverDir = WebUtils.updatesBaseUrl;
	public static String rootElementName = "DigitalTemplateVersion";
	public static String idTagName = "ID";
	public static String versionTagName = "VER";
	public static String templateTagName = "TEMPLATE";

public static String getLocalFilePath(){
	if (!ImageMain.isProductionStudio)
		return localDir + File.separator + "localFile.xml";
	return localDir + File.separator + "cisLocalFile.xml";
}

/**
 * The server base and the file name are joined with no separator, so the name follows directly
 * after whatever the base URL ends with.
 */
public static String getServerFilePath(){
	if (!ImageMain.isProductionStudio)
		return serverDir + "serverFile.xml";
	return serverDir + "cisServerFile.xml";
}

public static String getPriorityFilePath(){
	if (!ImageMain.isProductionStudio)
		return serverDir + "priorityFile.xml"; 
	return serverDir + "cisPriorityFile.xml";
}

}
