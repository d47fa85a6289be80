/*
 * Stand-in for org.dm.webkit's native loader of HTML text (see DMWebKitView): tells the view that
 * a load started at the base URL; the native rendering is not rebuilt.
 */
package org.dm.webkit;

public class LoaderFromMemory extends Thread {
    private final String baseURL;
    private final DMWebKitView view;

    public LoaderFromMemory(String text, String baseURL, DMWebKitView view) {
        this.baseURL = baseURL;
        this.view = view;
    }

    public void run() {
        view.startURLLoading(baseURL);
    }
}
