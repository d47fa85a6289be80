/*
 * Stand-in for org.dm.webkit's native page loader (see DMWebKitView): tells the view that the
 * load of the URL started; the native load itself is not rebuilt.
 */
package org.dm.webkit;

public class Loader extends Thread {
    private final String url;
    private final DMWebKitView view;

    public Loader(String url, DMWebKitView view) {
        this.url = url;
        this.view = view;
    }

    public void run() {
        view.startURLLoading(url);
    }
}
