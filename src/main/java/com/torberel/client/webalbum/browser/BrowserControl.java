package com.torberel.client.webalbum.browser;

import java.net.URL;

/**
 * <p>Title: BrowserControl</p>
 * <p>Description: Common interface of the embedded browser implementations.
 * </p>
 *
 */

public interface BrowserControl {
    /**
     * Navigation operations shared by the browser implementations. Listener methods are declared
     * on each class, not here.
     */
    public void forward();
    public void back();
    public void refresh();
    public void stop();

    public void loadUrl(String url);
    public void setURL(URL url);
    public String getHtml();

}
