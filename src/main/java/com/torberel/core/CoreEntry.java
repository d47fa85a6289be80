/*
 * Holds an entry's id, owner, revision, title, description and comment. Every constructor goes
 * through initialize with revision 1, and the comment stays null until setComment.
 */
package com.torberel.core;

/**
 * Encapsulates ones core data.
 *
 */

public class CoreEntry {

  protected long id;
  protected long ownerId;
  protected long revision;
  protected String description = null;
  protected String title = null;
  protected String comment = null;


  public CoreEntry(String id) {
    // Parses a decimal id, so "42" gives id 42 with owner 0 and a null title and description;
    // non-numeric text throws NumberFormatException.
    initialize(Long.valueOf(id).longValue(), 1, 0 /*ownerId*/, null, null);
  }

  public CoreEntry(long id) {
    initialize(id, 1, 0 /*ownerId*/, null, null);
  }

  public CoreEntry(long ownerId, String title, String description) {
    // The id is the current time in milliseconds, so entries created in the same millisecond share
    // an id.
    initialize(System.currentTimeMillis(), 1, ownerId, title, description);
  }

  /**
   * Takes revision before owner, unlike the owner-first constructor.
   */
  private void initialize(long id, long revision, long ownerId, String title, String description) {
    this.title = title;
    this.description = description;
    this.ownerId = ownerId;
    this.id = id;
    this.revision = revision;
  }


  public Long getId() {
    return new Long(this.id);
  }

  public String getIdString() {
    return String.valueOf(this.id);
  }

  public String getTitle(){
     return this.title;
  }

  public void setTitle(String title){
     this.title = title;
  }

  public Long getIdLong(){
    return new Long(this.id);
  }

  public String getComment(){
     return this.comment;
  }

  public void setComment(String comment){
    this.comment = comment;
   }
  /**
    * @return A header title for the entry.
    */
   public String getHeading(){
     return this.title;
   }

  public String getIdText(){
    return String.valueOf(this.id);
  }

}
