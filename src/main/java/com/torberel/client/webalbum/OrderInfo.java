/*
 * Holds one billed order's id and encryption timestamp and converts it to and from an order-info
 * XML element. The Element constructor reads the oid and enc-timestamp child texts and keeps them
 * only if both are non-empty. appendTo writes them back only if both are set, so a half-filled
 * record becomes an empty order-info element. hasEncFile checks for a non-empty file named after
 * the id in the cdata storage directory.
 */
package com.torberel.client.webalbum;

import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OrderInfo {

    public static final String ORDER_INFO = "order-info";

    private static final String CDATA_TAG = "cdata";
    private static final String OID_TAG = "oid";
    private static final String ENC_TIMESTAMP_TAG = "enc-timestamp";

    private static final String ENC_EXTENSION = ".enc";


    /**
     * Public and mutable; BillingPreferences reads it directly for its duplicate check and lookup.
     */
    public String orderId = null;
    public String encTimestamp = null;


    /**
     * If either child text is missing or empty, both fields stay null, and findOrder can never
     * match this entry.
     */
    public OrderInfo(Document doc, Element orderInfoElement) {
        String oid = XmlUtils.getChildText(orderInfoElement, OID_TAG);
        String timestamp = XmlUtils.getChildText(orderInfoElement, ENC_TIMESTAMP_TAG);
        if ((oid != null) && !"".equals(oid)
                && timestamp != null && !"".equals(timestamp)){
            this.orderId = oid;
            this.encTimestamp = timestamp;
        }
    }

    public OrderInfo(String id, String timestamp) {
        this.orderId = id;
        this.encTimestamp = timestamp;
    }

    /**
     * Example: orderId 1234 looks for 1234.enc in the cdata directory; a missing file or one of
     * zero length counts as absent.
     */
    public boolean hasEncFile() {
        File cdataDir = SystemPreferences.getCdataStorageDir();
        File encFile = new File(cdataDir, orderId + ENC_EXTENSION);
        if ((!encFile.exists()) || (encFile.length() == 0)) {
            return false;
        }
        return true;
    }

    /**
     * The element is attached to root before the null check, so every entry produces exactly one
     * order-info element even when its fields are null.
     */
    public void appendTo(Document doc, Element root) throws ParserConfigurationException {
        Element orderInfoElement = doc.createElement(ORDER_INFO);
        root.appendChild(orderInfoElement);
        if ((orderId != null) && (encTimestamp != null)) {
            orderInfoElement.appendChild(XmlUtils.createTextElement(doc, OID_TAG, orderId));
            orderInfoElement.appendChild(XmlUtils.createTextElement(doc, ENC_TIMESTAMP_TAG, encTimestamp));
        }

    }

}
