/*
 * Stand-in for org.dm.webkit's description of the element under the mouse (see DMWebKitView).
 */
package org.dm.webkit;

public class WebKitElementInfo {
    public String linkURLString;
}
