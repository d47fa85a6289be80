package com.torberel.core.design;

import com.torberel.core.CoreEntry;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.XmlWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Design - document data abstraction for clients.
 */

public abstract class Design {

    /**
     * state only ever holds one of these two values, so isClean and isDirty are always opposites.
     */
    private final static int STATE_CLEAN = 0;

    private final static int STATE_DIRTY = 1;

    private String name = null;

    private String stamp = null;

    private File designPath = null;

    private File dataFile = null;

    public AbstractDesign document = null;

    private int pageCount = 0;

    private int revision = 0;

    private String label = null;

    protected Set pages = null;

    private int state = STATE_CLEAN;

    /**
     * 700 * 1024 * 1024 = 734,003,200 bytes. This is computed in int, which fits below
     * 2,147,483,647, and then widened to long.
     */
    private long sizeLimit = 700 * 1024 * 1024;

    public String getDocumentId() {
        // document must be set first, or this throws NullPointerException.
        return document.getName();
    }
    
    /**
     * Returns the user assigned name of the design
     * 
     * @return string name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the user assigned name
     * 
     * @param name
     *            the string name to set
     */
    protected void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the stamp
     * 
     * @param stamp
     *            The stamp to set
     */
    protected void setStamp(String stamp) {
        this.stamp = stamp;
    }

    /**
     * Design Page Count
     * 
     * @return the integer value
     */
    public int getPageCount() {
        return pageCount;
    }

    /**
     * Sets the page count
     * 
     * @param pageCount
     *            The total count.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * Gets the revision count
     * 
     * @return The revision count
     */
    public int getRevision() {
        return revision;
    }

    /**
     * Sets the current revision count
     * 
     * @param revision
     *            The current revision value
     */
    public void setRevision(int revision) {
        this.revision = revision;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public abstract boolean isEditable();

    public abstract boolean isLocked();

    public abstract boolean isPrintable();

    /**
     * Constructor method for setting the user assigned design name
     * 
     * @param name
     */
    public Design(String name) {
        this.init(name);
    }

    /**
     * Constructor method taking a design file; the name is left unset
     * 
     * @param desPath
     *            A file object pointing to the design
     */
    public Design(File desPath) throws FileNotFoundException {
        this.init(null);
    }

    private final void init(String name) {
        this.name = name;
        // Creation time in milliseconds, kept as a decimal string.
        this.stamp = String.valueOf(System.currentTimeMillis());
        // LinkedHashSet keeps pages in insertion order and drops duplicates. addPage relies on
        // both.
        this.pages = new LinkedHashSet();
    }

    /**
     * Returns the String object repreesentation of this design
     */
    public String toString() {
        return this.name;
    }

    public boolean equals(Object o) {
        // Any object whose toString matches name counts as equal, not only another Design. A null
        // argument throws, and a null name never matches.
        return o.toString().equals(name);
    }

    public abstract boolean isExportable();

    /**
     * Opens the design file at the given path
     * 
     * @param path
     *            Design directory
     * @return true if the file was sucessfully opened
     */
    public abstract boolean openFile(File path);

    /**
     * Reads the metadata specific to the type of design
     * 
     * @param writer the target for the metadata
     * @throws IOException
     */
    public abstract void readMetadata(XmlWriter writer) throws IOException;

    /**
     * Writes meta information of the design
     * 
     * @param reader the metadata source
     */
    public abstract void writeMetadata(MetadataReader reader)
            throws IOException;

    public File getDataFile() {
        return dataFile;
    }

    public void setDataFile(File dataFile) {
        this.dataFile = dataFile;
    }

    public File getDesignPath() {
        return designPath;
    }

    public void setDesignPath(File designPath) throws NullPointerException {
        // Rejects null here instead of storing it.
        if (designPath == null)
            throw new NullPointerException("design-path is null");

        this.designPath = designPath;
    }

    public String getStamp() {
        return stamp;
    }

    public final long getSizeLimit() {
        return sizeLimit;
    }

    public final void setSizeLimit(long sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public final int getState() {
        return this.state;
    }

    public final boolean isClean() {
        if (state == STATE_CLEAN)
            return true;

        return false;
    }

    public final boolean isDirty() {
        if (state == STATE_DIRTY)
            return true;

        return false;
    }

    /**
     * Package-private, so only classes in this package can change the state.
     */
    final void markClean() {
        state = STATE_CLEAN;
    }

    final void markDirty() {
        state = STATE_DIRTY;
    }

    final void addPage(CoreEntry entry) {
        pages.add(entry);
        // The count is re-derived from the set, overriding any setPageCount value. Adding the same
        // entry twice leaves it at 1.
        pageCount = pages.size();
    }

    final Set getPages() {
        // Returns the set itself. Changes made through it do not update pageCount.
        return pages;
    }

}
