/*
 * Stand-in for the JDIC embedded browser (org.jdesktop.jdic.browser), which no registry serves.
 * The native browser is not rebuilt: pages are shown in a Swing HTML pane. Links the user clicks
 * and forms the user submits are first announced to the before-navigate listeners, which may
 * cancel them with stop(); loads report their start, end or error to the browser listeners.
 */
package org.jdesktop.jdic.browser;

import java.awt.BorderLayout;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.DocumentParser;
import javax.swing.text.html.parser.ParserDelegator;

public class WebBrowser extends JPanel {

    /** Told of a navigation the user starts, before it is loaded; stop() cancels it. */
    public interface WebBrowserBeforeNavigateFiredListener {
        void webBrowserBeforeNavigateFired(URL url);
    }

    private final JEditorPane pane = new JEditorPane();
    private final List<WebBrowserListener> listeners = new ArrayList<>();
    private final List<WebBrowserBeforeNavigateFiredListener> beforeListeners = new ArrayList<>();
    private final List<URL> history = new ArrayList<>();
    private int historyIndex = -1;
    private volatile boolean stopped;
    private URL currentUrl;
    /** Loads one page at a time, in the order asked, so the last page asked for is the one shown. */
    private final java.util.concurrent.ExecutorService loader = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "WebBrowser loader");
        t.setDaemon(true);
        return t;
    });

    public WebBrowser() {
        super(new BorderLayout());
        HTMLEditorKit kit = new HTMLEditorKit() {
            @Override
            protected Parser getParser() {
                return OwnParser.INSTANCE;
            }

            @Override
            public javax.swing.text.Document createDefaultDocument() {
                // read whole on the loader thread, so a load ends when its page is in
                javax.swing.text.AbstractDocument doc = (javax.swing.text.AbstractDocument) super.createDefaultDocument();
                doc.setAsynchronousLoadPriority(-1);
                return doc;
            }
        };
        kit.setAutoFormSubmission(false);
        pane.setEditorKit(kit);
        pane.setEditable(false);
        pane.addHyperlinkListener(e -> {
            if (e instanceof FormSubmitEvent) {
                FormSubmitEvent f = (FormSubmitEvent) e;
                String url = f.getURL().toExternalForm();
                userNavigate(url + (url.indexOf('?') < 0 ? "?" : "&") + f.getData());
            } else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                userNavigate(e.getURL().toExternalForm());
            }
        });
        add(new JScrollPane(pane), BorderLayout.CENTER);
    }

    /**
     * Swing's HTML parser keeps caches in its shared DTD that threads parsing at once can spoil;
     * the browser parses with a DTD of its own, on its one loader thread.
     */
    private static final class OwnParser extends ParserDelegator {
        static final OwnParser INSTANCE = new OwnParser();
        private final DTD dtd;

        private OwnParser() {
            try {
                dtd = createDTD(DTD.getDTD("stand-in browser"), "html32");
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void parse(java.io.Reader r, HTMLEditorKit.ParserCallback cb, boolean ignoreCharSet) throws java.io.IOException {
            new DocumentParser(dtd).parse(r, cb, ignoreCharSet);
        }
    }

    public void addWebBrowserListener(WebBrowserListener l) {
        listeners.add(l);
    }

    public void addWebBrowserBeforeNavigateListener(WebBrowserBeforeNavigateFiredListener l) {
        beforeListeners.add(l);
    }

    private void userNavigate(String spec) {
        try {
            URL url = new URL(spec);
            stopped = false;
            for (WebBrowserBeforeNavigateFiredListener l : new ArrayList<>(beforeListeners)) {
                l.webBrowserBeforeNavigateFired(url);
            }
            if (!stopped) {
                setURL(url, null);
            }
        } catch (java.net.MalformedURLException ex) {
            fire(2, spec);
        }
    }

    public void setURL(URL url) {
        setURL(url, null);
    }

    /** Loads the page in the background; the frame name is not used by this stand-in. */
    public void setURL(URL url, String frame) {
        if (url == null) {
            return;
        }
        if (historyIndex < 0 || !url.equals(history.get(historyIndex))) {
            while (history.size() > historyIndex + 1) {
                history.remove(history.size() - 1);
            }
            history.add(url);
            historyIndex = history.size() - 1;
        }
        load(url);
    }

    private void load(URL url) {
        currentUrl = url;
        fire(0, url);
        loader.execute(() -> {
            try {
                pane.setPage(url);
                fire(1, url);
            } catch (Exception ex) {
                fire(2, url);
            }
        });
    }

    private void fire(int kind, Object data) {
        WebBrowserEvent e = new WebBrowserEvent(this, data);
        SwingUtilities.invokeLater(() -> {
            for (WebBrowserListener l : new ArrayList<>(listeners)) {
                if (kind == 0) {
                    l.downloadStarted(e);
                } else if (kind == 1) {
                    l.downloadCompleted(e);
                    l.documentCompleted(e);
                    Object title = pane.getDocument().getProperty("title");
                    l.titleChange(new WebBrowserEvent(this, title));
                } else {
                    l.downloadError(e);
                }
            }
        });
    }

    public URL getURL() {
        return currentUrl;
    }

    public void setContent(String html) {
        pane.setContentType("text/html");
        pane.setText(html);
    }

    public String getContent() {
        return pane.getText();
    }

    public void back() {
        if (historyIndex > 0) {
            load(history.get(--historyIndex));
        }
    }

    public void forward() {
        if (historyIndex < history.size() - 1) {
            load(history.get(++historyIndex));
        }
    }

    public void refresh() {
        if (currentUrl != null) {
            pane.getDocument().putProperty(javax.swing.text.Document.StreamDescriptionProperty, null);
            load(currentUrl);
        }
    }

    /** Cancels the navigation being announced to the before-navigate listeners. */
    public void stop() {
        stopped = true;
    }
}
