/*
 * Stand-in for org.dm.webkit's wrapper of a native DOM element (see DOMDocument).
 */
package org.dm.webkit.dom;

import org.w3c.dom.Element;

public abstract class ElementWrapper extends NodeWrapper implements Element {
}
