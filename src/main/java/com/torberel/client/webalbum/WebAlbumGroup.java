/*
 * A named, ordered list of ImageData for one web album group that tells registered listeners about
 * changes. Images come from the ImageProject model, found by id or by display name, and an image
 * already in the list is not added again. moveItem reorders an item relative to its drop
 * neighbours. The add, remove and move methods fire onGroupChanged, which WebAlbumPanel uses to
 * refresh its table; setName does not.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageProject;
import com.torberel.client.group.NamedGroup;
import com.torberel.utils.ImageData;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Web Album Group
 */
public class WebAlbumGroup implements NamedGroup
{
  /**
   * Called in registration order, on whichever thread changed the group.
   */
  private ArrayList listeners = new ArrayList();

  public void addListener(WebAlbumGroupModified l) {
    listeners.add(l);
  }
  public void removeListener(WebAlbumGroupModified l) {
    listeners.remove(l);
  }

  private void notifyListeners() {
    Iterator itr = listeners.iterator();
    while (itr.hasNext()) {
      WebAlbumGroupModified l = (WebAlbumGroupModified) itr.next();
      l.onGroupChanged(this);
    }
  }

  /**
   * Name of group
   */
  private String name = null;

  /**
   * Groups are an arraylist of ImageData objects.
   */
  private ArrayList items = new ArrayList();

  /**
   * Reference to model ImageData objects come from.
   */
  private ImageProject model = null;

  /**
   * Constructor
   */
  public WebAlbumGroup(ImageProject model,String name)
  {
    super();
    this.model = model;
    this.name = name;
  }

  /**
   * Add an image.
   *
   * @param imageName Name of image to find in model and then add.
   */
  public void addItemByName(String imageName)
  {
    // The model id lookup comes first; the loop below runs only while it has failed and stops at
    // the first image whose name equals imageName. A name that matches nothing is dropped without
    // notice.
    ImageData image = model.getImageById(imageName);
    // The server lists the names WebAlbumApi.updateAlbumImages sent; the model keys imported
    // images by storage key.
    for (Iterator itr = model.getAllImagesGroup().getImages().iterator(); image == null && itr.hasNext();) {
      ImageData candidate = (ImageData) itr.next();
      if (imageName.equals(candidate.getName())) image = candidate;
    }
    if (image != null) addItem(image);
  }

  public void addItem(ImageData image)
  {
    // contains uses equals, so an image already present is neither added again nor announced.
    if (!items.contains(image)) {
      items.add(image);
      notifyListeners();
    }
  }

  /**
   * Each newly added image notifies listeners once, and one more notification follows the loop
   * even when nothing was added.
   */
  public void addItems(ImageData[] srcImages)
  {
    if (srcImages == null)
    {
      return;
    }
    for (int i=0;i<srcImages.length;i++)
    {
      addItem(srcImages[i]);
    }
    notifyListeners();
  }

  public void removeItemByName(String fullName)
  {
    // Same two-step lookup as addItemByName, but the name fallback searches only this group's
    // items. If neither lookup finds a match, removeItem receives null and listeners are still
    // notified.
    ImageData image = model.getImageById(fullName);
    for (Iterator itr = items.iterator(); image == null && itr.hasNext();) {
      ImageData candidate = (ImageData) itr.next();
      if (fullName.equals(candidate.getName())) image = candidate;
    }
    removeItem(image);
  }

  public void removeItem(ImageData image)
  {
    // Listeners are notified whether or not the image was in the list.
    items.remove(image);
    notifyListeners();
  }

  public void removeItems(ImageData[] srcImages)
  {
    if (srcImages == null)
    {
      return;
    }
    for (int i=0;i<srcImages.length;i++)
    {
      removeItem(srcImages[i]);
    }
  }

  public ArrayList getItems()
  {
    return items;
  }

  public String toString()
  {
    return name;
  }

  public String getName2()
  {
    return name;
  }

  public void setName(String newName)
  {
    name = newName;
  }

  /**
   * Reinserts item between first and second, its neighbours at the drop point: second null
   * appends, first null inserts at the front. item is removed first, so indices come from the
   * shortened list. When second is item itself (dragged down), it goes right after first. Example:
   * [A,B,C,D] moving A with first=C and second=A gives [B,C,D], C is at 1, so A lands at 2:
   * [B,C,A,D].
   */
  public void moveItem(ImageData item,ImageData first,ImageData second) {
    items.remove(item);
    if (second == null) {
      // end
      items.add(item);
    } else {
      // inner or begin
      if (first == null) {
        // begin
        items.add(0,item);
      } else {
        // inner
        int after = 0;
        if (second == item) {
          // dragged down
          after = items.indexOf(first) + 1;
        } else {
          after = items.indexOf(second);
        }
        // indexOf gives -1 when the neighbour is not in the list, and that case falls back to the
        // front.
        if (after < 0) {
          after = 0;
        }
        items.add(after, item);
      }
    }
    notifyListeners();
  }

  public static interface WebAlbumGroupModified {
    void onGroupChanged(WebAlbumGroup group);
  }
}
