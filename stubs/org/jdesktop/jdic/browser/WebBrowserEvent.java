/*
 * Stand-in for the JDIC embedded browser (org.jdesktop.jdic.browser), which no registry serves.
 * Only the members this program uses; see WebBrowser.
 */
package org.jdesktop.jdic.browser;

import java.util.EventObject;

public class WebBrowserEvent extends EventObject {
    private final Object data;

    public WebBrowserEvent(WebBrowser source, Object data) {
        super(source);
        this.data = data;
    }

    /** The page URL, title or status text the event is about. */
    public Object getData() {
        return data;
    }
}
