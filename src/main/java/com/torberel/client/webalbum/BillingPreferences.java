package com.torberel.client.webalbum;

import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BillingPreferences {

    private static final String PREFS_FILE_NAME = "PhotographerBillingPreferences.xml";
    private static final String ROOT_TAG = "photographer-billing-preferences";

    /**
     * OrderInfo objects in file order, followed by those added with addOrder; load replaces the
     * list object, so a list obtained from getEntries before reload no longer tracks this
     * instance.
     */
    private ArrayList entries = null;

    public BillingPreferences() {
        load();
    }

    public File getPrefsFile() {
        return SystemPreferences.getWebBillingFile();
    }

    private void load() {
        // The new list is created before the existence check, so a missing file leaves an empty
        // list rather than the previous entries.
        entries = new ArrayList();
        File prefsFile = getPrefsFile();
        if (!prefsFile.exists()) {
            return;
        }

        Document doc = null;
        try {
            doc = XmlUtils.parseFile(prefsFile);
        } catch (Exception e) {
            // A parse failure is printed and leaves the list empty instead of propagating to the
            // constructor or reload.
            System.err.println("Invalid systems prefs xml file!: "+prefsFile.getAbsolutePath()+" "+e);
            e.printStackTrace();
            return;
        }

        if (doc == null) {
            return;
        }

        parseOrders(doc);
    }

    private void parseOrders(Document doc) {
        NodeList rootTags = doc.getElementsByTagName(ROOT_TAG);
        for (int r = 0; r < rootTags.getLength(); r++) {
            Node rootNode = rootTags.item(r);
            if (rootNode instanceof Element) {
                Element rootElement = (Element) rootNode;
                // getElementsByTagName searches all descendants, so order-info elements at any
                // depth under the root are collected, in document order.
                NodeList orderElements = rootElement.getElementsByTagName(OrderInfo.ORDER_INFO);
                for (int j = 0; j < orderElements.getLength(); j++) {
                    Element orderElement = (Element) orderElements.item(j);
                    OrderInfo info = new OrderInfo(doc, orderElement);
                    entries.add(info);
                }
            }
        }
    }

    public void reload() {
        load();
    }

    public ArrayList getEntries() {
        return entries;
    }

    /**
     * Appends only when no entry has an equal id. Entries whose orderId is null are never matched,
     * and addOrder(null) always appends. The timestamp is the current time in milliseconds as a
     * decimal string.
     */
    public void addOrder(String orderId) {
        // check for dups
        boolean skip = false;
        Iterator orderItr = entries.iterator();
        while (orderItr.hasNext()) {
            OrderInfo orderInfo = (OrderInfo) orderItr.next();
            if ((orderInfo.orderId != null) && orderInfo.orderId.equals(orderId)) {
                skip = true;
                break;
            }
        }
        if (!skip) {
            // use the current time as the enc time stamp
            String enctime = String.valueOf(System.currentTimeMillis());
            OrderInfo orderInfo = new OrderInfo(orderId, enctime);
            entries.add(orderInfo);
        }
    }

    public void clearOrders() {
        entries.clear();
    }

    /**
     * Linear search returning the first entry with an equal id, or null when none matches or
     * orderId is null.
     */
    public OrderInfo findOrder(String orderId) {
        Iterator orderItr = entries.iterator();
        while (orderItr.hasNext()) {
            OrderInfo orderInfo = (OrderInfo) orderItr.next();
            if ((orderInfo.orderId != null) && orderInfo.orderId.equals(orderId)) {
                return orderInfo;
            }
        }
        return null;
    }

    /**
     * Writes the whole list and replaces the file's contents; any exception is printed and not
     * rethrown, so callers get no signal of failure.
     */
    public synchronized void save() {
        try {
            Document doc = toDocument();
            File file = getPrefsFile();
            OutputStream out = new FileOutputStream(file);
            ((XmlDocument) doc).write(out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh DOM whose single root holds one order-info child per entry; with no entries
     * the root is written with no children.
     */
    public Document toDocument() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        Element root = doc.createElement( ROOT_TAG );

        if (entries.size() > 0) {
            Iterator orderItr = entries.iterator();
            while (orderItr.hasNext()) {
                OrderInfo orderInfo = (OrderInfo) orderItr.next();
                orderInfo.appendTo(doc, root);
            }
        }
        doc.appendChild(root);
        return doc;
    }
}
