/*
 * Virtual group listing every template image not in the trash, recomputed from the project's full
 * image list each time it is read. Reordering is applied both here and in the all-images group, so
 * the two stay in step. Order changes and renames only notify this group's listeners, which then
 * read the list again.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.client.OrderProcessor;
import com.torberel.utils.ImageData;

import java.util.ArrayList;

public class CompositeGroup extends ImageGroup implements ImageProject.OrderListener {

  public CompositeGroup(ImageProject manager) {
    super ("Composite Images", manager);
  }
  
  /**
   * Each storage key is collected once, in project order, and null entries are skipped.
   */
  public ArrayList getImageNames() {
    ArrayList names = new ArrayList();
    ImageData cur = null;
    ArrayList allImages = manager.getAllImages();
    for (int i = 0; i < allImages.size(); i++) {
      cur = (ImageData) allImages.get(i);
      if (cur == null) {
        continue;
      }
      if ((cur.isTemplate()) && (!cur.isTrash()) && (!names.contains(cur.getStorageKey()))) {
        names.add(cur.getStorageKey());
      }
    }
    return names;
  }
  
  
  public ArrayList getImages() {
    ImageData cur = null;
    ArrayList allImages = manager.getAllImages();
    images = new ArrayList();
    for (int i = 0; i < allImages.size(); i++) {
      cur = (ImageData) allImages.get(i);
      if (cur == null) {
        continue;
      }
      // The list is rebuilt from the full image list on each read.
      if ((cur.isTemplate()) && (!cur.isTrash()) && (!images.contains(cur))) {
        images.add(cur);
      }
    }
    return images;
  }
  
  public void refresh() {
    notifyListeners();
  }
   
  /**
   * The same move is applied to the all-images group too.
   */
  public void moveImage(ImageData data, ImageData orig, ImageData dest) {
    super.moveImage(data, orig, dest);
    manager.getAllImagesGroup().moveImage(data, orig, dest);
  }
  public void moveImages(ArrayList datas, ImageData orig, ImageData dest) {
    super.moveImages(datas, orig, dest);
    manager.getAllImagesGroup().moveImages(datas, orig, dest);
  }
  
  /**
   * Removal only edits the cached list. The next getImages rebuild brings back any template image
   * that is still outside the trash.
   */
  public void removeImages(ImageData[] datas) {
    for (int i=0; i< datas.length; i++) {
      images.remove(datas[i]);
    }
    notifyListeners();  
  }
  
  public void removeImage2(ImageData data) {
    removeImages(new ImageData[] {data});
  }
  
  public void onGroupRenamed(String newName) {
    notifyListeners();
  }
  
  public boolean isOrderable() {
    return true;
  }

  public void onOrderChanged(OrderProcessor newOrder) {
    notifyListeners();    
  }
}
