/*
 * Stand-in for org.dm.webkit's script builder (see DMWebKitView): the script that highlights a
 * word in the page.
 */
package org.dm.webkit;

public class TestDOMSupport {
    private final String text;

    public TestDOMSupport(String text) {
        this.text = text;
    }

    public String getQuery() {
        return "window.find(\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
    }
}
