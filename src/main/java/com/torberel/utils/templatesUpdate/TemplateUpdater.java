/*
 * Compares a local template XML list with a server list to choose templates, then downloads and
 * unzips each one into the local templates folder and rewrites the local list.
 * findChangedTemplates or countTemplates must run first, because each parses a list and stores it
 * as the shared templates table. updateTemplates later removes failed downloads from that table
 * and writes it back through TemplateXmlWriter. The remaining methods inspect folders on disk.
 */
package com.torberel.utils.templatesUpdate;

import com.torberel.client.ImageMain;
import com.torberel.utils.maskfilesUpdate.MaskFileParser;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

public class TemplateUpdater {

	private ImageMain imageMain;

	public static void main(String args[]){
	}

	public TemplateUpdater(ImageMain imageMain){
			this.imageMain = imageMain;
	}

	/**
	 * Joins the server base URL and the name with no separator; a null or empty name gives null.
	 */
	public String buildServerPath(String dirName){

		if (dirName != null && dirName.length() != 0)
			return TemplatePaths.serverDir + dirName;
		else
			return null;
	}

	public String getLocalPath(){
		return TemplatePaths.localDir;
	}

	/**
	 * Any entry whose extraction fails is removed from both the given table and the stored
	 * templates, so the rewritten local list leaves it out. An exception thrown in the loop makes
	 * the method return false without writing the list. If the stored templates are null,
	 * TemplateXmlWriter skips the write.
	 */
	public boolean updateTemplates(Hashtable updateTemplates) {

		boolean xmlTargetSuccess = false;

		try{

		Enumeration iTmpList = updateTemplates.keys();

			while(iTmpList.hasMoreElements()){

				String tmpName = iTmpList.nextElement().toString();

				String srcTmpPath = buildServerPath(tmpName);
				String trgTmpPath = getLocalPath();


				TemplateZipExtractor tExtr = new TemplateZipExtractor(srcTmpPath, trgTmpPath);

					if (tExtr.isSuccess()){


                        try {
                        // A failed browser reload is only printed, so it never counts as a failed
                        // template.
                        imageMain.getProofDialog().getTemplateBrowser().reload();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

				}
					else{
                		updateTemplates.remove(tmpName);
                		getTemplates().remove(tmpName);
                		xmlTargetSuccess = true;
                    }


			}

			xmlTargetSuccess = true;

		}
		catch(Exception e){

				xmlTargetSuccess = false;
		}

		if (xmlTargetSuccess)
			new TemplateXmlWriter(TemplatePaths.getLocalFilePath(), getTemplates());
		else
			return false;

		return true;
	}


	/**
	 * Level 0 picks local entries that are missing on the server or have a higher local version,
	 * e.g. local 2.0 against server 1.5. Level 1 or 2 picks entries whose server version equals
	 * the level, e.g. server "1" parses to 1.0 and matches level 1. Each picked name maps to
	 * Boolean false, and a non-numeric version throws NumberFormatException out of this method.
	 */
	public Hashtable findChangedTemplates(String sourceXmlPath, String targetXmlPath, int level){

			Hashtable updateTemplates = new Hashtable();

			Hashtable local = new MaskFileParser(sourceXmlPath, TemplatePaths.templateTagName).getEntries();
			setTemplates(local);
			Hashtable server = new MaskFileParser(targetXmlPath, TemplatePaths.templateTagName).getEntries();

			//iterating source templates
			Enumeration iTmpList = local.keys();
			while (iTmpList.hasMoreElements()){

				Object nextTemplate = iTmpList.nextElement();

				Object lVer = local.get(nextTemplate);

				if (level == 0){


						if (server.containsKey(nextTemplate.toString())){

						Object sVer = server.get(nextTemplate.toString());

							if (Float.parseFloat(lVer.toString()) > Float.parseFloat(sVer.toString())){

								updateTemplates.put(nextTemplate.toString(), new Boolean(false));

							}

						}
						else{
							updateTemplates.put(nextTemplate.toString(), new Boolean(false));

						}
				}


				if (level == 1 || level == 2){

					if (server.containsKey(nextTemplate.toString()) && Float.parseFloat(server.get(nextTemplate.toString()).toString()) == level){
						updateTemplates.put(nextTemplate.toString(), new Boolean(false));

					}

				}



			}

	return updateTemplates;

	}

private Hashtable templates = null;

		public Hashtable getTemplates(){
			return this.templates;

		}

		public void setTemplates(Hashtable temp){
			this.templates = temp;
		}


	/**
	 * Parses the list and stores it as the shared templates. Level 0 counts every entry, level 1
	 * counts only entries whose version parses to 1, and any other level returns 0.
	 */
	public int countTemplates(String path, int level){

		int tCount = 0;

		Hashtable local = new MaskFileParser(path, TemplatePaths.templateTagName).getEntries();
		setTemplates(local);

			//iterating templates
			Enumeration iTmpList = local.keys();
			while (iTmpList.hasMoreElements()){

				Object nextTemplate = iTmpList.nextElement();
				Object localVer = local.get(nextTemplate);

				if (level == 0)
					tCount++;

				if (level == 1 && Float.parseFloat(localVer.toString()) == 1)
					tCount++;


			}

		return tCount;
	}


     public boolean fileExists(String fileName){

   try{
    File target = new File(fileName);

      return target.exists();
    }
   catch(Exception e){

 return false;

   }

     }


/**
 * Counts subfolders whose names are all digits, e.g. "1042" counts but "v12" does not. An
 * exception returns the count reached so far.
 */
public int countNumericDirs(String rootPath){

    	int dirCount = 0;

    	try{
    		File rootDir = new File(rootPath);

    		if (rootDir.isDirectory()){

    			if (rootDir.list().length > 0){

					String tempList[] = rootDir.list();

					for(int i=0; i<tempList.length;i++){
						File tempTemplate = new File(rootDir, tempList[i]);

        				if (tempTemplate.isDirectory()){
            				File dirTemplates = tempTemplate;
            				String tmpName = dirTemplates.getName();

            				int numbers = 0;

	    					for(int p=0; p<tmpName.length(); p++){// iterating file chars

            					if(Character.isDigit(tmpName.charAt(p)) == true){
             						numbers++;
                                }

	    					}

    					if (numbers == tmpName.length()){
    							dirCount++;
    					}

        				}

					}

				}

    	}
    	}
    	catch(Exception pdf){

			return dirCount;
    	}

        return dirCount;


    }

/**
 * Maps each subfolder name to "1"; a path that is not a folder gives an empty table.
 */
public Hashtable listSubdirectories(String rootPath){

		Hashtable subDirList = new Hashtable();

		File rootDir = new File(rootPath);
		String dirName = null;

			if (rootDir.isDirectory()){
				String dirList[] = rootDir.list();

					for(int i=0; i<dirList.length;i++){
						dirName = dirList[i];
						File subDir = new File(rootPath,dirName);

						if(subDir.isDirectory()){
							subDirList.put(dirName.toString(), "1");
						}
					}

			}
			else{
			return subDirList;
			}

		return subDirList;
	}


}
