/*
 * Holds the link between a local album name, a remote album id and an album type, and moves it to
 * and from an album-review XML element. The element constructor and appendTo use the same three
 * child tags, so an element written by appendTo can be read back through that constructor.
 */
package com.torberel.client.webalbum;

import com.torberel.utils.XmlUtils;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AlbumReview {

    /**
     * Known values for the album-type field; nothing in this class checks a stored type against
     * them.
     */
    public static final String MATTED_ALBUM_TYPE = "mattedalbum";
    public static final String LIGHT_TABLE_GROUP_TYPE = "lighttablegroup";

    private static final String TAG_LOCAL_ALBUM_NAME = "local-album-name";
    private static final String TAG_REMOTE_ALBUM_ID = "remote-album-id";
    private static final String TAG_ALBUM_TYPE = "album-type";
    private static final String TAG_ALBUM_REVIEW = "album-review";

    private String albumName = null;
    private String remoteAlbumId = null;
    private String albumType = null;

    /**
     * All-or-nothing: the three fields are set only when every child text is non-null and
     * non-empty, so a partial element leaves all three null.
     */
    public AlbumReview(Document document, Element element) {
        String localName = XmlUtils.getChildText(element, TAG_LOCAL_ALBUM_NAME);
        String remoteId = XmlUtils.getChildText(element, TAG_REMOTE_ALBUM_ID);
        String type = XmlUtils.getChildText(element, TAG_ALBUM_TYPE);
        if (localName != null && !"".equals(localName) &&
                remoteId != null && !"".equals(remoteId) &&
                type != null && !"".equals(type)) {
            this.albumName = localName;
            this.remoteAlbumId = remoteId;
            this.albumType = type;
        }
    }

    /**
     * Stores the values unchecked; null or empty values are allowed here, and the getters report
     * either as null.
     */
    public AlbumReview(String albumName, String remoteAlbumId, String albumType) {
        this.albumName = albumName;
        this.remoteAlbumId = remoteAlbumId;
        this.albumType = albumType;
    }

    public String getAlbumName() {
        // Empty and null are both reported as null, so callers need only a null test.
        if (albumName == null || "".equals(albumName)) {
            return null;
        }
        return albumName;
    }

    public String getRemoteAlbumId() {
        if (remoteAlbumId == null || "".equals(remoteAlbumId)) {
            return null;
        }
        return remoteAlbumId;
    }

    public String getAlbumType() {
        if (albumType == null || "".equals(albumType)) {
            return null;
        }
        return albumType;
    }

    public void appendTo(Document document, Element element) throws ParserConfigurationException {
        // An album-review element is always appended, but it stays empty when any field is null;
        // empty strings pass this test and are written, and the reading constructor then discards
        // all three.
        Element albumReviewElement = document.createElement(TAG_ALBUM_REVIEW);
        element.appendChild(albumReviewElement);
        if (albumName == null || remoteAlbumId == null || albumType == null) {
            return;
        }
        albumReviewElement.appendChild(XmlUtils.createTextElement(document, TAG_LOCAL_ALBUM_NAME, albumName));
        albumReviewElement.appendChild(XmlUtils.createTextElement(document, TAG_REMOTE_ALBUM_ID, remoteAlbumId));
        albumReviewElement.appendChild(XmlUtils.createTextElement(document, TAG_ALBUM_TYPE, albumType));
    }
}
