package com.torberel.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.text.BadLocationException;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Loads HTML content into HTMLDocument instances. When the document
 * declares a different charset, it is read again with that charset.
 */
public class HtmlDocumentLoader {

    /**
     * Shared editor kit used to create empty documents.
     */
    private static HTMLEditorKit editorKit =
            new HTMLEditorKit();

    /**
     * One parser is shared by every loader instance; getParser creates it on first use.
     */
    private static HTMLEditorKit.Parser parser;

    public HtmlDocumentLoader() {
    }

    /**
     * Loads an HTMLDocument from the given Reader.
     */
    public HTMLDocument read(Reader in) throws IOException {
        // Passing true means charset directives in the content never restart the read, since the
        // Reader already decodes characters.
        return parseInto(
                (HTMLDocument) editorKit.createDefaultDocument(), in, true);
    }

    /**
     * Parses the contents of the <code>in</code> into <code>doc</code>,
     * replacing its previous content.
     * The <code>ignoreCharSet</code> flag is passed on to the parser and
     * tells it whether charset directives in the content are ignored.
     */
    public HTMLDocument parseInto(HTMLDocument doc, Reader in,
                                  boolean ignoreCharSet) throws IOException {
        try {
            // Empties the document first, so on the charset retry the text inserted by the first
            // pass is dropped.
            doc.remove(0, doc.getLength());

            HTMLEditorKit.Parser parser = getParser();
            HTMLEditorKit.ParserCallback callback = getParserCallback(doc);
            // With ignoreCharSet false, a charset directive in the content makes the parser throw
            // ChangedCharSetException, which loadInto catches.
            parser.parse(in, callback, ignoreCharSet);

            /* Let the document close any elements still open */
            callback.flush();

            return doc;

        } catch(BadLocationException ex) {
            /* Report insertion failures as an IO Exception */
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Loads an HTMLDocument from the resource at <code>url</code>. Use
     * <code>charset</code> as the specified charset.
     */
    public HTMLDocument loadInto(HTMLDocument doc, URL url, String charset) throws IOException {

        // The first pass honours charset directives. The retry sets this to true, so a second
        // charset change does not restart the loop again.
        boolean ignoreCharSet = false;
        InputStream in = null;

        doc.putProperty("stream", url);
        while (true) {
            /* A new stream is opened on each pass so the content can be
            read again with the charset found on the previous pass */
            try {
                in = url.openConnection().getInputStream();
                // A null charset falls back to the platform default encoding.
                return parseInto(doc, (charset == null) ?
						new InputStreamReader(in) : new InputStreamReader(in, charset),
						ignoreCharSet);
          
               
            } catch (ChangedCharSetException e) {
                // Falls back to "8859_1" when the spec holds no charset value.
                charset = extractCharset(e);
                /* Read again with the declared charset and ignore any
                   further charset directives in the content. */
                ignoreCharSet = true;
            } finally {
                /* The finally closes this pass's stream; the next pass opens another */
                if (in != null) {
                    in.close();
                }
            }
        }
    }

    /**
     * Loads an HTMLDocument from the resource at <code>url</code>.
     */
    public HTMLDocument load(URL url, String charset) throws IOException {
        HTMLDocument doc =
                (HTMLDocument) editorKit.createDefaultDocument();
        return loadInto(doc, url, charset);
    }

    /**
     * Loads an HTMLDocument from the resource at <code>url</code>.
     * No charset specified.
     */
    public HTMLDocument load(URL url) throws IOException {
        return load(url, null);
    }

    /**
     * Loads an HTMLDocument from the resource referenced by the <code>urlStr</code>
     * parameter.
     */
    public HTMLDocument loadUrl(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        return load(url, null);
    }

    /**
     * Returns the shared parser, creating it on first use. Returns null
     * if it cannot be created.
     */
    public synchronized HTMLEditorKit.Parser getParser() {
        try {
            // If creation throws, the error is swallowed and parser stays null, so the next call
            // tries again.
            if (parser == null) {
                Class c;
                c = Class.forName("javax.swing.text.html.parser.ParserDelegator");
                parser = (HTMLEditorKit.Parser) c.newInstance();
            }
            return parser;
        } catch (Throwable e) {
            return parser;
        }
    }

    /**
     *  Fetch a reader to use for parsing. The reader returned is
     *  an HTMLEditorKit.ParserCallback implementation that inserts
     *  the content at the start of the document.
     */
    public synchronized HTMLEditorKit.ParserCallback getParserCallback(HTMLDocument doc) {
        // The reader inserts at offset 0, which is the whole document because parseInto has
        // already emptied it.
        return doc.getReader(0);
    }

    /**
     *  Extract the charset from a ChangedCharSetException.
     */
    private String extractCharset(ChangedCharSetException e) {
        // When keyEqualsCharSet is true the spec is already the charset name; otherwise it is a
        // content-type string.
        String spec = e.getCharSetSpec();
        /* If the spec is the charset itself, just return it */
        if (e.keyEqualsCharSet()) {
            return spec;
        } else {
            /* Drop everything up to the first semicolon.
            Example:
            <meta; charset=Shift_JIS
            Will return Shift_JIS*/
            int index = spec.indexOf(";");
            if (index != -1) {
                spec = spec.substring(index + 1);
            }
        }
        // Lowercasing lets "Charset" or "CHARSET" match, so the returned name is lowercase.
        spec = spec.toLowerCase();

        // Delimiters come back as tokens. For example, " charset=utf-8" gives "charset", "=",
        // "utf-8", and "utf-8" is returned.
        StringTokenizer st = new StringTokenizer(spec, " \t=", true);
        boolean foundCharSet = false;
        boolean foundEquals = false;

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals(" ") || token.equals("\t")) {
                continue;
            }

            if ((!foundCharSet) && (!foundEquals) && token.equals("charset")) {
                foundCharSet = true;

            } else if (!foundEquals && token.equals("=")) {
                foundEquals = true;

            } else if (foundEquals && foundCharSet) {
                return token;

            } else {
                // Any other token resets the state, so the value must follow "charset" and "="
                // directly.
                foundCharSet = false;
                foundEquals = false;
            }
        }
        // This default is used when no charset=value pair is found, as with "text/html".
        return "8859_1";
    }

}
