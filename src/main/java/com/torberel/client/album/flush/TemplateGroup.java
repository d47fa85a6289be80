/*
 * Keeps a named, persisted set of templates, stored as an XML file with a GroupName element and
 * one DigitalTemplateThumb element per template. The name-based constructor picks a new file under
 * the Groups folder of the digital templates directory and writes it at once. The file-based
 * constructor reads that format back, resolves each entry through the TemplateCatalog and skips
 * names the catalog does not find. addTemplates and removeTemplates rewrite the whole file after
 * each change, and the protected no-argument constructor leaves every field null for subclasses
 * that override the list and the saving.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.FileUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TemplateGroup {

    protected ArrayList templates = null;
    protected String groupName = null;
    protected File file = null;
    protected TemplateCatalog library = null;

    public TemplateGroup(String groupName, TemplateCatalog library)
            throws IOException, ParserConfigurationException, SAXException {
        this.groupName = groupName;
        templates = new ArrayList();
        this.library = library;

        //save this group
        file = createGroupFile();
        // The file is written as soon as the group is created, so even an empty group has one, and
        // a write failure propagates out of the constructor.
        save();
    }

    public TemplateGroup(File file, TemplateCatalog library)
            throws IOException, ParserConfigurationException, SAXException {
        this.library = library;

        Document document = XmlUtils.parseFile(file);

        groupName = XmlUtils.getRootChildText(document, "GroupName");

        String names = "DigitalTemplateThumb";
        NodeList templateNodes = document.getElementsByTagName(names);
        templates = new ArrayList();
        int size = templateNodes.getLength();
        Node node = null;
        for (int i = 0; i < size; i++) {
            node = templateNodes.item(i);
            if (node instanceof Element) {
                // Only the last path component of the stored text is used for the lookup, which
                // matches the folder name that toXmlDocument writes.
                File f = new File(SystemPreferences.getDigitalTemplatesDir(), XmlUtils.getText((Element) node));
                TemplatePanel template = this.library.findTemplate(f.getName());
                if (template != null) {
                    templates.add(template);
                }
            }
        }
        //save pointer to the file
        this.file = file;
    }

    protected TemplateGroup() {
    }

    public String toString() {
        return groupName;
    }

    public ArrayList getTemplates() {
        return templates;
    }

    /**
     * Names the file after the current time in milliseconds, creating the Groups folder if needed.
     */
    private static File createGroupFile() {
        File parent = new File(SystemPreferences.getDigitalTemplatesDir(), "Groups");
        parent.mkdirs();
        File file = new File(parent,
                new StringBuffer(String.valueOf(System.currentTimeMillis())).
                append(".xml").toString());
        // Re-reads the clock until the name is unused, so two groups created within the same
        // millisecond still get different files.
        while (file.exists()) {
            file = new File(parent,
                    new StringBuffer(String.valueOf(System.currentTimeMillis())).
                    append(".xml").toString());
        }

        return file;
    }

    /**
     * Adds only templates not already in the list (compared with equals), keeps insertion order,
     * then saves; each element must be a TemplatePanel or the cast in toXmlDocument fails during
     * the save.
     */
    public void addTemplates(Object[] ts)
            throws Exception {
        for (int i = 0; i < ts.length; i++) {
            if (!templates.contains(ts[i])) {
                templates.add(ts[i]);
            }
        }
        save();
    }

    public void removeTemplates(Object[] ds)
            throws Exception {
        // removeAll drops every occurrence of each given template and ignores ones that are not
        // present.
        Collection r = Arrays.asList(ds);
        templates.removeAll(r);
        save();
    }

    public void deleteFile() {
        FileUtils.delete(file);
    }

    /**
     * The cast needs the DOM built by toXmlDocument to be Crimson's XmlDocument, so the JAXP
     * factory in use must produce that type; synchronized stops two saves of the same group from
     * interleaving their writes to the file.
     */
    public synchronized void save()
            throws ParserConfigurationException, IOException {
        Document document = toXmlDocument();
        OutputStream old = new FileOutputStream(file);
        try {
            ((XmlDocument) document).write(old);
            old.flush();
        } finally {
            old.close();
        }
    }

    public Document toXmlDocument() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.newDocument();

        Element mainElement = document.createElement("TemplateGroup");

        mainElement.appendChild(XmlUtils.createTextElement(document, "GroupName",
                groupName));

        TemplatePanel template = null;
        int size = templates.size();
        // Templates are written in list order, each as the name of its folder, which is the text
        // the file-based constructor later resolves.
        for (int i = 0; i < size; i++) {
            template = (TemplatePanel) templates.get(i);
            mainElement.appendChild(XmlUtils.createTextElement(document,
                    "DigitalTemplateThumb",
                    template.getFolder().getName()));
        }

        document.appendChild(mainElement);
        return document;
    }

}
