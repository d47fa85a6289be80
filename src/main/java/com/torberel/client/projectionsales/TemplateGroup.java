/*
 * Builds a named list of TemplatePanel objects from the projection templates directory. The list
 * comes either from a group XML file or from every template folder found there.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.album.flush.TemplatePanel;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateGroup extends com.torberel.client.album.flush.TemplateGroup {

	/**
	 * With no file, the group is built from the whole templates directory.
	 */
	public TemplateGroup() throws Exception {
		this(null);
	}
	
	/*
	 * Constructor
	 */
	public TemplateGroup(File file) throws Exception {
		if(file != null) {
		
			Document doc = XmlUtils.parseFile(file);
			groupName = XmlUtils.getRootChildText(doc, "GroupName");
			
			// The text of each DigitalTemplateThumb element names a folder under the templates
			// directory. A folder that fails to load throws out of the constructor and aborts the
			// whole group.
			NodeList list = doc.getElementsByTagName("DigitalTemplateThumb");
			templates = new ArrayList<TemplatePanel>();
			
			int count = list.getLength();
			for(int n = 0; n < count; n++) {
				Node node = list.item(n);
				if(node instanceof Element) {
					String name = XmlUtils.getText((Element)node);
					File child = new File(ProjectionSalesPreferences.getTemplatesDir(), name);
					if(child != null)
						addTemplate(child);
				}
			}
			
			this.file = file;
		}
		// Otherwise gather templates from the folder.
		else{
			groupName = "All Frames";
			templates = new ArrayList<TemplatePanel>();
			File templateDir = ProjectionSalesPreferences.getTemplatesDir();
			// listFiles returns null for a missing or unreadable directory, which leaves the group
			// empty.
			File[] files = templateDir.listFiles();
			if(files != null) {
				Arrays.sort(files);
				for(int n = 0; n < files.length; n++) {
					File templateFile = new File(files[n], "template.xml");
					// Only subfolders containing template.xml count. One that fails to load is
					// printed and skipped, so the rest still load.
					if(templateFile.exists()) {
						try {
							addTemplate(files[n]);
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	public void addTemplate(File dir) throws Exception {
		TemplatePanel tp = new TemplatePanel(dir);
		if(tp != null) {
			templates.add(tp);
		}
	}
	
	public String toString() {
		return groupName;
	}
}
