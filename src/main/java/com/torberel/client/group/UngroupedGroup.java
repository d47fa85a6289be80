/*
 * Derived group of images that belong to no user group and are not in the trash, computed from the
 * all-images group and the project's group array. Its order follows the all-images group, so moves
 * are delegated there. Adding only notifies listeners, because membership comes from the other
 * groups.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageData;

import java.util.ArrayList;

public class UngroupedGroup extends ImageGroup {

  public UngroupedGroup(ImageProject manager) {
    super("Ungrouped", manager); 
  }
  
  /**
   * Keeps the order of the all-images group. Trashed images are left out even when there are no
   * groups at all.
   */
  public ArrayList getImageNames() {
    ArrayList ungrouped = new ArrayList();
    boolean ungy = false;
    Object [] groups = manager.getGroupsArray();
    ArrayList allImages = manager.getAllImagesGroup().getImageNames();
    // An image is kept only if it is not trashed and no group in getGroupsArray contains it; the
    // inner loop stops at the first match.
    for (int j=0; j<allImages.size(); j++) {
      String cur = (String) allImages.get(j);
      ungy = manager.getImageById(cur).isTrash();
      for (int i=0; i<groups.length && !ungy; i++) {
        if (((ImageGroup) groups[i]).containsImage(manager.getImageById(cur)) ||
           manager.getImageById(cur).isTrash() ) {
          ungy = true; 
        } 
      }
      if (!ungy) {
        ungrouped.add(cur);
      }
    }
    return ungrouped;
  }
  
  /**
   * Updates the inherited images list in place instead of rebuilding it: trashed or grouped images
   * are removed and newly ungrouped ones appended. Listed images keep their positions, so if A and
   * B are listed and C becomes ungrouped, the result is A, B, C even when C comes first in
   * all-images order.
   */
  public ArrayList getImages() {
    boolean ungy = false;
    Object [] groups = manager.getGroupsArray();
    ArrayList allImages = manager.getAllImagesGroup().getImageNames();
    for (int j=0; j<allImages.size(); j++) {
      String cur = (String) allImages.get(j);
      ungy = manager.getImageById(cur).isTrash();
      if (ungy) {
        images.remove(manager.getImageById(cur));
      }
      for (int i=0; i<groups.length && !ungy; i++) {
        if (((ImageGroup) groups[i]).containsImage(manager.getImageById(cur)) ||
           manager.getImageById(cur).isTrash() ) {
          images.remove(manager.getImageById(cur));
          ungy = true; 
        } 
      }
      if (!ungy && !images.contains(manager.getImageById(cur))) {
        images.add(manager.getImageById(cur));
      }
    }
    return images;
  }
  
  
  
  public void refresh() {
    notifyListeners();
  }
  
  public void moveImage(ImageData data, ImageData orig, ImageData dest) {
    manager.getAllImagesGroup().moveImage(data, orig, dest);
  }
  
  public void removeImages(ImageData[] datas) {
    for (int i=0; i< datas.length; i++) {
      images.remove(datas[i]);
    }
    notifyListeners();  
  }
  
  public void removeImage3(ImageData data) {
    removeImages(new ImageData[] {data});
  }
  
  public void addImages(ImageData[] datas) {
    notifyListeners();
  }
  
  public void addImage(ImageData data) {
    notifyListeners();
  }
  
  public boolean isOrderable() {
    return true;
  }
  
}
