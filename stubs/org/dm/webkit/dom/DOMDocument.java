/*
 * Stand-in for org.dm.webkit's bridge to the native page DOM (see DMWebKitView). Without the
 * native view there is no document, so both elements are null.
 */
package org.dm.webkit.dom;

import org.dm.webkit.DMWebKitView;
import org.w3c.dom.Element;

public class DOMDocument {

    public DOMDocument(DMWebKitView view) {
    }

    public ElementWrapper getBodyElement() {
        return null;
    }

    public Element getDocumentElement() {
        return null;
    }
}
