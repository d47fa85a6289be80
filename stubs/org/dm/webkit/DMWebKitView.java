/*
 * Stand-in for the native WebKit view of org.dm.webkit, whose Mac library no registry serves.
 * WebKit is a renderer and is not rebuilt: this plain view draws a notice and does not load
 * pages, so the WebKit browser path (used only on a Mac) runs without the native library.
 */
package org.dm.webkit;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.HyperlinkListener;

public class DMWebKitView extends Canvas {

    /** Set when the native view must be resized on the next paint. */
    public boolean needResize;
    private int newWebViewCreatingPolicy;
    private String url;
    protected final List<HyperlinkListener> hyperlinkListeners = new ArrayList<>();

    public DMWebKitView() {
        setBackground(Color.white);
    }

    /** Sends a command to the native view (4 stop, 5 back, 6 forward, 7 cursor); none here. */
    public void sendMessage(int message) {
    }

    public void setNewWebViewCreatingPolicy(int policy) {
        newWebViewCreatingPolicy = policy;
    }

    public int getNewWebViewCreatingPolicy() {
        return newWebViewCreatingPolicy;
    }

    public void reload() {
    }

    /** Called when a page load starts. */
    public void startURLLoading(String url) {
        this.url = url;
        repaint();
    }

    public void runJS(String script) {
    }

    public void reRenderDocument() {
    }

    public void mouseDidMoveOverElement(Object info) {
    }

    public String getHTMLSource() {
        return "";
    }

    public void addHyperlinkListener(HyperlinkListener l) {
        hyperlinkListeners.add(l);
    }

    public void paint(Graphics g) {
        g.setColor(Color.gray);
        g.drawString("The WebKit view needs its native library.", 10, 20);
        if (url != null) {
            g.drawString(url, 10, 40);
        }
    }
}
