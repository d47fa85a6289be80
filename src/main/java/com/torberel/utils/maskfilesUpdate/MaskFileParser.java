/*
 * Parses an XML file, read from a local path or an http or https URL, and gathers each matching
 * element's ID and VER text into a table keyed by ID. All the work happens in the constructor,
 * after which getEntries returns the filled table. Parse and I/O errors are printed, not thrown,
 * so a failed read leaves the table empty or holding only the entries read before the failure.
 */
package com.torberel.utils.maskfilesUpdate;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MaskFileParser
{
	/**
	 * Maps trimmed ID to trimmed VER; a repeated ID keeps the last VER seen.
	 */
	private Hashtable entries = new Hashtable();
	
	/**
	 * The whole path string is compared, so the same file spelled another way is read with the
	 * mask element tag.
	 */
	public MaskFileParser(String path)
	{
		// The local mask file is written by TemplateXmlWriter, under the template element tag.
		this(path, path.equals(MaskFilePaths.getLocalFilePath()) ? com.torberel.utils.templatesUpdate.TemplatePaths.templateTagName : MaskFilePaths.maskElementTag);
	}

	/**
	 * Reads the ID and VER of each element with the given tag; the template files use the same
	 * layout under their own element tag.
	 */
	public MaskFileParser(String path, String elementTag)
	{
        try {
            DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities.
            documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();

            Document document = null;

            // The prefix test ignores case, so HTTPS: also takes the URL branch; anything else is
            // opened as a file path.
            if(path.toLowerCase().startsWith("http:") || path.toLowerCase().startsWith("https:"))
            {
            	URL url = new URL(path);
            	url.openConnection();
            	document = documentbuilder.parse(url.openStream());
            }
            else
            {
            	File file_object = new File(path);
            	document = documentbuilder.parse(file_object);
            }
            
            // Merges adjacent text nodes, so item(0) below holds each ID or VER text whole.
            document.getDocumentElement().normalize();

            NodeList node_items_list = document.getElementsByTagName( elementTag );

            int num_items = node_items_list.getLength();
            
            for (int i = 0; i < node_items_list.getLength(); i++)
            {
                Node node1 = node_items_list.item(i);
                if (node1.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element mask_element = (Element) node1;

                    // Only the first ID and VER descendants are read; an element missing either,
                    // or with empty text, throws here and the Throwable handler ends the loop.
                    NodeList nodelist_id = mask_element.getElementsByTagName( MaskFilePaths.idTag  );
                    Element element_id   = (Element) nodelist_id.item(0);

                    NodeList textFNList_id = element_id.getChildNodes();
                    String id = textFNList_id.item(0).getNodeValue().trim();
                    
                    NodeList nodelist_ver = mask_element.getElementsByTagName( MaskFilePaths.verTag  );
                    Element element_ver   = (Element) nodelist_ver.item(0);

                    NodeList textFNList_ver = element_ver.getChildNodes();
                    String ver = textFNList_ver.item(0).getNodeValue().trim();            
                    
                    this.entries.put(id,ver);
                }
            }

        } catch (SAXParseException spe)
        {
            // Caught before SAXException, its superclass, so the line number can be shown.
            System.out.println("** Parsing error" + ", line " + spe.getLineNumber() + ", uri " + spe.getSystemId());
            System.out.println(" " + spe.getMessage());
        } catch (SAXException sxe)
        {
            Exception e = sxe.getException();
            if (e == null)
            {
                e = sxe;
            }
            e.printStackTrace();

        } catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

	public Hashtable getEntries()
	{
		return entries;
	}
}
