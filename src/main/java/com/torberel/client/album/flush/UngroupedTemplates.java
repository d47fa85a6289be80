package com.torberel.client.album.flush;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Class represents ungrouped templates in the library.
 */
public class UngroupedTemplates extends TemplateGroup {
    //VARIABLES
    private CompositeEditor album = null;

    /**
     * Creates "Ungrouped Templates" group.
     *
     * @param   album       a composite editor instance
     */
    public UngroupedTemplates(CompositeEditor album) {
        // Uses the protected no-argument constructor, so templates, groupName and file stay null.
        // Members come only from getTemplates.
        this.album = album;
    }

    /**
     * This method returns this group name. For ungrouped templates it's
     * "Ungrouped Templates".
     *
     * @return  group name of this group instance
     */
    public String toString() {
        return "Ungrouped Templates";
    }

    /**
     * This method returns list of templates without group association.
     *
     * @return  an arraylist of ungrouped templates
     */
    public ArrayList getTemplates() {
        // Computed on every call: all library templates minus those in any group, with removeAll
        // matching by equals. The result is a new list, so changing it leaves the library list
        // untouched.
        ArrayList allTemplates = album.getGroupFolders().getTemplates();
        ArrayList ungroupedTemplates = new ArrayList(allTemplates);
        ArrayList groups = album.getTemplateGroups();
        TemplateGroup tg = null;
        for (int i = 0; i < groups.size(); i++) {
            tg = (TemplateGroup) groups.get(i);
            ungroupedTemplates.removeAll(tg.getTemplates());
        }
        return ungroupedTemplates;
    }

    /**
     * DO NOTHING.
     *
     * @param   templates   templates to add
     */
    public void addTemplates(Object[] templates) throws Exception {
    }

    /**
     * Reserved.
     *
     * @param   templates   templates to remove
     */
    public void removeTemplates(Object[] templates) throws Exception {
        //DO NOTHING NOW
    }

    /**
     * Does not save ungrouped templates to the file system.
     */
    public synchronized void save()
            throws ParserConfigurationException, IOException {
    }

    /**
     * Returns a new empty XML document.
     *
     * @return  a new empty document.
     */
    public Document toXmlDocument() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }
}
