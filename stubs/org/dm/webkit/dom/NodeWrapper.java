/*
 * Stand-in for org.dm.webkit's wrapper of a native DOM node (see DOMDocument).
 */
package org.dm.webkit.dom;

import org.w3c.dom.Node;

public abstract class NodeWrapper implements Node {

    public abstract void printNode();

    public abstract void testNode(DOMDocument doc);
}
