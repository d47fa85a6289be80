/*
 * Image group that accepts an inserted image at any position. It is built either from a name, a
 * project and a type, or loaded from a file; both paths go through the superclass.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageData;

import java.io.File;

public class AlbumGroup extends ImageGroup {
  public static final String ALBUM_PREFIX = "Album - ";
  public static final String EMPTY_TEXT = "";
  public AlbumGroup(String name, ImageProject manager, int type) {
    super(name, manager, type);
  }
  
  public AlbumGroup(File file, ImageProject manager) throws Exception {
    super(file, manager);
  }
  
  protected boolean canInsertImage(ImageData data, int position) {
    return true;
  }  
}
