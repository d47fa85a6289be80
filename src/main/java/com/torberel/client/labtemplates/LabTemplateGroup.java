/*
 * Builds one named group of lab templates from an XML file. The constructor parses the file, takes
 * the group name from the root's GroupName child, and reads each DigitalTemplateThumb element's
 * text as a template file reference. Each reference is looked up by file name in the shared
 * TemplateCatalog, and the matching TemplatePanel is kept only if its lid equals the current lab's
 * id.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.TemplateCatalog;
import com.torberel.client.album.flush.TemplatePanel;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LabTemplateGroup extends com.torberel.client.album.flush.TemplateGroup 
{
    public LabTemplateGroup(File file, TemplateCatalog catalog) throws IOException, ParserConfigurationException, SAXException 
    {
        library = catalog;

        Document doc = XmlUtils.parseFile(file);
        groupName = XmlUtils.getRootChildText(doc, "GroupName");

        NodeList elements = doc.getElementsByTagName("DigitalTemplateThumb");
        templates = new ArrayList();

        int len = elements.getLength();
        // If the lab id is null it becomes "-1", so equals() below always has a non-null receiver.
        String labId = ImageMain.instance.getLab().getLabId();
        labId = labId == null ? "-1" : labId;
        
        for (int i=0; i<len; i++){
            Node node = elements.item(i);

            if (node instanceof Element) {
                // Only ref.getName() is used below, so the lookup goes by the last path component
                // and the templates directory does not affect the match.
                File ref = new File(SystemPreferences.getDigitalTemplatesDir(), XmlUtils.getText((Element)node));
                
                // Only templates belonging to the current lab are listed
                TemplatePanel template = library.findTemplate(ref.getName());
                if (template != null && labId.equals(template.getLid())) {
                    templates.add(template);
                }
            }
        }
        
        // file is set only after a successful parse, because any IOException or SAXException ends
        // the constructor before this line.
        this.file = file;
    }
}
