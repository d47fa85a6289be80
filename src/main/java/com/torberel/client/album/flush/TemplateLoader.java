/*
 * Reads the default print size of a template. loadTemplate parses template.xml inside the template
 * folder with this MetadataReader subclass, whose handleText keeps the text of the
 * DefaultPrintSize element, and then looks that code up among the products of the project's lab.
 * Element starts are ignored.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.utils.PrintSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.xml.sax.Attributes;

public class TemplateLoader extends MetadataReader {

    private String defaultPrintSize = null;

    public void handleElementStart(String elementName, Attributes attributes) {
    }

    /**
     * Each call overwrites the field, so the last DefaultPrintSize text seen is kept.
     */
    public void handleText(String elementName, String text) {
        if ("DefaultPrintSize".equals(elementName)) {
            defaultPrintSize = text;
        }
    }

    public String getDefaultPrintSize() {
        return defaultPrintSize;
    }

    /**
     * templateFn is a folder. Returns null when template.xml is not found (after printing a
     * message) or has no DefaultPrintSize; otherwise it returns whatever getProductByCode gives
     * for that code.
     */
    public static PrintSize loadTemplate(ImageProject imageProject, File templateFn) {
        //metadata parser to pull out default print size
        PrintSize pSize = null;
        try {
            TemplateLoader parser = new TemplateLoader();
            parser.parseStream(new FileInputStream(new File(templateFn, "template.xml")));
            String defSize = parser.getDefaultPrintSize();
            if (defSize != null) {
                pSize = imageProject.getLab().getProductByCode(defSize);
            }
        } catch (FileNotFoundException e) {
            System.err.println(new StringBuffer("Couldn't find the template xml file in ").append(templateFn).toString());
        }
        return pSize;
    }
}
