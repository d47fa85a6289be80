package com.torberel.core.document.common;

/**
 * This interface describes the status of a document.
 * 
 * 
 */
public interface DocumentStatus
{

    /**
     * This method returns true if the click is valid, or false otherwise.
     * 
     * @return True if the click is valid, or false otherwise.
     */
    public boolean isValid();

    /**
     * This method returns true if the click is ready, or false otherwise.
     * 
     * @return True if the click is ready, or false otherwise.
     */
    public boolean isReady();

    /**
     * This method returns true if the click is locked, or false otherwise.
     * 
     * @return True if the click is locked, or false otherwise.
     */
    public boolean isLocked();

}
