package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageData;
import com.torberel.utils.MonthNames;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An image group is a set of images.  Every image can belong to many image groups
 * simultaneously.  Whenever the group changes in some way, groupListeners will be 
 * notified to allow them to respond to the change.
 * 
 */
public class ImageGroup implements Comparable, NamedGroup {
	public static final String ALL_IMAGES = "All Images";
	public static final String TRASH = "Trash";
	public static final String UNGROUPED = "Ungrouped";
	public static final String ORDERED_IMAGES = "Ordered Images";
	public static final String LAST_ACCESSED_GROUP = "LastAccessedGroup";
	public static final String COMPOSITE_IMAGES = "Composite Images";
	
	public static final String GROUP_ELEMENT = "lab-prints-group";
	public static final String IMAGE_LIST_TAG = "image-list";
	public static final String IMAGE_NAME_TAG = "image-name";
	public static final String GROUP_NAME_TAG = "image-group-name";
	public static final String MUTEX_GROUPS_TAG = "mutex-groups";
	public static final String MUTEX_TAG = "mutex";
	
	public static final int UNSPECIFIED = 0;
	
	/**
	 * Dirty flag for this group.
	 */
	public boolean dirty = false; 
	
	/**
	 * The objects observing this ImageGroup.
	 */
	private ArrayList listeners = new ArrayList();
		
	/**
	 * The ImageProject object that owns this group.
	 */
	protected ImageProject manager;
	
	/**
	 * The array holding the images found in this group.  If a sorted representation is 
	 * needed, then it will use comparators to return the sorted list.
	 */
	protected ArrayList images = null;
	
	/**
	 * The name of this group.
	 */
	private String name = null;
	
	/**
	 * A TreeSet of ImageGroup objects that are mutually exclusive with this group. For networked
	 * ImageGroups, it may be the case that we only store the string names. If so, resolve with
	 * the resolveMutexNames() method.
	 */
	private Set mutexGroups = new TreeSet();
	
	/**
	 * A TreeSet of Strings that match with the mutexGroups. This is needed in order to resolve
	 * the networked ImageGroups. This is populated during XML loading.
	 */
	private Set pendingMutexNames = new TreeSet();
	
	/**
	 * Create a group based on an XML schema file. 
	 */
	public ImageGroup(File groupFile, ImageProject manager) throws Exception {
		this(XmlUtils.parseFile(groupFile), manager);
	}
	
	public ImageGroup(String name, ImageProject manager) {
		// The default initial capacity is 5.
		this(name, manager, 5);
	}
	
	public ImageGroup(String name, ImageProject manager, int imageCount) { 
		this.name = name;
		this.manager = manager;
		this.images = new ArrayList(imageCount);
	}
	
	public ImageGroup(Document groupDoc, ImageProject manager) {
		this.manager = manager;
		this.images = new ArrayList();
		// The document's first child must be the group element; any other node there fails the
		// cast.
		Element rootElt = (Element)groupDoc.getFirstChild();
		this.name = XmlUtils.getChildText(rootElt, GROUP_NAME_TAG);
		
		NodeList imageList = groupDoc.getElementsByTagName(IMAGE_NAME_TAG);
		for (int i = 0; i < imageList.getLength(); i++) {
			// Unknown ids yield null, and insertImage ignores null. mutexGroups is still empty at
			// this point, so loading removes nothing from other groups.
			ImageData iData = manager.getImageById(XmlUtils.getText((Element)imageList.item(i)));
			addImage(iData);
		}
		
		NodeList mutexList = groupDoc.getElementsByTagName(MUTEX_TAG);
		for (int i = 0; i < mutexList.getLength(); i++) {
			// Only the names are kept, because the other groups may not exist yet.
			// resolveMutexNames turns them into groups later.
			pendingMutexNames.add(XmlUtils.getText((Element)mutexList.item(i)));
		}
		
		this.manager = manager;
	}
	
	/**
	 * The lock is held during callbacks. A listener that adds or removes listeners from
	 * onGroupChanged breaks the iteration.
	 */
	public void notifyListeners() {
		synchronized(listeners) {
			Iterator iter = listeners.iterator();
			while (iter.hasNext()) {
				((ImageGroupListener)iter.next()).onGroupChanged(this);
			}
		}
	}

	/**
	 * 
	 * @param listener ImageGroupListener
	 */
	public void addListener(ImageGroupListener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
	}
	
	/**
	 * 
	 * @param listener ImageGroupListener
	 */
	public void removeListener(ImageGroupListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * 
	 * @param listener ImageGroupListener
	 * @return boolean
	 */
	public boolean hasListener(ImageGroupListener listener) {
		return listeners.contains(listener);
	}
	
	/**
	 *  
	 * @param groupFile File
	 * @param manager ImageProject
	 */
	public void loadFromFile(File groupFile, ImageProject manager) {
		// A missing file changes nothing, and a parse error is printed with the group left as it
		// was. On success the image list is replaced wholesale, unknown ids are dropped and mutex
		// names are not read. Lookups use the manager argument.
		if (groupFile.exists()) {
			try {
				Document groupDoc = XmlUtils.parseFile(groupFile);
				Element rootElt = (Element)groupDoc.getFirstChild();
				name = XmlUtils.getChildText(rootElt,GROUP_NAME_TAG);
							
				NodeList imageList = groupDoc.getElementsByTagName(IMAGE_NAME_TAG);
				ArrayList temp = new ArrayList();
				ImageData iData = null;
				for (int i = 0; i < imageList.getLength(); i++) {
					iData = manager.getImageById(XmlUtils.getText((Element)imageList.item(i)));
					if (iData != null) {
						temp.add(iData);
					} 
				}
				images = temp;
				notifyListeners();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (ParserConfigurationException pce) {
				pce.printStackTrace();
			} catch (SAXException saxe) {
				saxe.printStackTrace();
			}
		}
	}
	
	/**
	 * An ImageGroup is read only if the images cannot be added, moved or deleted from this 
	 * group ever.  This should be overriden by subclasses that are read-only.
	 */
	public boolean isReadOnly() {
		return false;
	}
	
	public boolean isOrderable() {
		return false;
	}
	
	/**
	 * Mutex is a symmetrical relationship, so will apply to both groups.
	 * @param g1 ImageGroup
	 * @param g2 ImageGroup
	 * @param bool boolean
	 */
	public static void setMutex(ImageGroup g1, ImageGroup g2, boolean bool) {
		// mutexGroups is a TreeSet ordered by name, so two groups with the same name count as one
		// entry.
		if (bool) { 
			g1.mutexGroups.add(g2);
			g2.mutexGroups.add(g1);
		} else {
			g1.mutexGroups.remove(g2);
			g2.mutexGroups.remove(g1);
		}
	}

	/**
	 * Return true if the two ImageGroups are mutually exclusive.
	 * @param group ImageGroup
	 * @return boolean
	 */
	public boolean isMutexWith(ImageGroup group) {
		return mutexGroups.contains(group);
	}
	
	/**
	 * Return true if there are set mutex relationships for this ImageGroup.
	 * @return boolean
	 */
	public boolean hasMutex() {
		if (mutexGroups.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * When an ImageGroup has been populated from a remote source, the image data should have 
	 * populated a String mutex list. This method translates those Strings into references to 
	 * actual ImageGroups.
	 */
	public void resolveMutexNames() {
		// Call this only after all groups are loaded so the names can be found. The pending set is
		// cleared, so a second call adds nothing.
		Iterator iter = pendingMutexNames.iterator();
		while (iter.hasNext()) {
			mutexGroups.add(manager.findGroupByName((String)iter.next()));
		}
		pendingMutexNames.clear();
	}
	
	
	/**
	 * Add the images not yet in this ImageGroup to the end of the list, and remove them from 
	 * the mutually exclusive groups.
	 * @param imagesToAdd ImageData[]
	 */
	public void addImages(ImageData[] imagesToAdd) {
		// Images already present are skipped. If at least one image was added, listeners are
		// notified first, then every given image is removed from each mutex group.
		boolean changed = false;
		for (int i = 0; i < imagesToAdd.length; i++) {
			// This is the same lock that containsImage and removeImages take.
			synchronized(manager) {
				if (!containsImage(imagesToAdd[i])) {
					images.add(imagesToAdd[i]);
					changed = true;
				}
			}
		}
		
		if (changed) {
			notifyListeners();
			
			Iterator iter = mutexGroups.iterator(); 
			while (iter.hasNext()) {
				ImageGroup group = (ImageGroup)iter.next();
				group.removeImages(imagesToAdd);
			}
		}
	}

	/**
	 * Add the image to the end of this ImageGroup.
	 * @param imageToAdd ImageData
	 */
	public void addImage(ImageData imageToAdd) {
		addImage(imageToAdd, true);
	}
	
	/**
	 * 
	 * @param imageToAdd ImageData
	 * @param notify boolean
	 */
	public void addImage(ImageData imageToAdd, boolean notify) {
		insertImage(imageToAdd, notify, images.size()); 
	}
	
	public void insertImage(ImageData iData, boolean notify, int pos) {
		if (iData == null) return;
		
		if (!canInsertImage(iData, pos)) return;

		// A position past the end is padded with nulls. Example: size 2 and pos 5 puts nulls at
		// 2-4 and the image at 5. Readers such as getImageNames and toXml skip these nulls, and a
		// negative pos throws.
		if (pos > images.size()) {
			for (int i = images.size(); i < pos; i++) {
				images.add(i, null); // pad with nulls up to the insert position
			}	
		}
		
		images.add(pos, iData);
		
		// Mutex groups lose the image, each notifying its own listeners.
		Iterator iter = mutexGroups.iterator(); 
		while (iter.hasNext()) {
			ImageGroup group = (ImageGroup)iter.next();
			group.removeImage(iData);
		}
		
		if (notify) notifyListeners();
	}
	
	/**
	 * By default an image that is already in the group cannot be inserted again; subclasses may
	 * change this.
	 */
	protected boolean canInsertImage(ImageData iData, int pos) {
		return (! containsImage(iData));
	}

	public String getName() {
		return this.name;
	}

	public String getName2() {
		return getName();
	}
	
	public String toString() {
		return this.name;
	}
	
	
	/**
	 * sortField 0 sorts by name, 1..EXIF_DATE_KEY_COUNT sorts by that EXIF date key, and
	 * isDescending == 1 reverses the order.
	 */
	public void sortImages(int sortField, int isDescending) {
		Collections.sort(images, new CompareImages(sortField, isDescending));
		notifyListeners();
	}
	
	
	/**
	 * Remove the List of images from this ImageGroup.
	 * @param imagesToRemove ImageData[]
	 */
	public void removeImages(ImageData[] imagesToRemove) { 
		if (imagesToRemove == null) return;
		
		boolean changed = false;
		for (int i = 0; i < imagesToRemove.length; i++) {
			synchronized(manager) {
				if (containsImage(imagesToRemove[i])) {
					// Removes only the first equal entry.
					images.remove(imagesToRemove[i]);
					changed = true;
				}
			}
		}
		if (changed) notifyListeners();
	}

	/**
	 * Remove the image from this ImageGroup.
	 * @param imageToRemove ImageData
	 */
	public void removeImage(ImageData imageToRemove) {
		removeImage(imageToRemove, true);
	}
	
	/**
	 * 
	 * @param imageToRemove ImageData
	 * @param notify boolean
	 */
	public void removeImage(ImageData imageToRemove, boolean notify) {
		// An image that is absent leaves the list unchanged, but listeners are still notified.
		images.remove(imageToRemove);
		if (notify) notifyListeners();
	}
	
	/**
	 * Returns true if this group contains the image.
	 * @param image ImageData
	 * @return boolean
	 */
	public boolean containsImage(ImageData image) {
		synchronized(manager) {
			return images.contains(image);
		}
	}
	
	/**
	 * Returns an ArrayList of the image names that are present in this group.
	 * @return ArrayList
	 */
	public ArrayList getImageNames() {
		ArrayList temp = new ArrayList();
		Iterator iter = images.iterator();
		while (iter.hasNext()) {
			ImageData iData = (ImageData)iter.next();
			if (iData != null) {
				// Storage keys are returned, and null padding is skipped.
				temp.add(iData.getStorageKey());
			}
		}
		return temp;
	}
	
	/**
	 * Returns an ArrayList of the images that are present in this group. Subclasses may 
	 * return images not literally present in the group.
	 * @return ArrayList
	 */
	public ArrayList getImages() {
		// This is the live list: changing it changes the group without notifying listeners.
		return images;
	}
	
	/**
	 * Returns the ImageData objects that belong in this group for the given project.
	 * @return ArrayList
	 */
	public ArrayList getImagesFor(ImageProject imageProject) {
		return getImages();
	}
	
	/**
	 * Ordering and equality both use the name only.
	 */
	public int compareTo(Object o) {
		ImageGroup imgGrp = (ImageGroup)o;
		return name.compareTo(imgGrp.name);
	}
	
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof ImageGroup) {
			ImageGroup imgGrp = (ImageGroup)o;
			equal = this.name.equals(imgGrp.name);
		}
		return equal;
	}
	
	/**
	 * Move the image up or down in the sequence, placing it between before and after.
	 * @param image ImageData
	 * @param before ImageData
	 * @param after ImageData
	 */
	public void moveImage(ImageData image, ImageData before, ImageData after) {
		// The image is removed before the index is looked up. A null before puts it first, a null
		// after puts it last, and an index that is not found becomes 0. When after is the image
		// itself, it goes just past before.
		images.remove(image);
		if (before == null) {
			images.add(0, image);
		} else if (after == null) {
			images.add(image);
		} else {
			int newIndex;
			if (after == image) {
				newIndex = images.indexOf(before) + 1;
			} else {
				newIndex = images.indexOf(after);
			}
			if (newIndex < 0) newIndex = 0;
			images.add(newIndex, image);
		}
		notifyListeners();
	}
	
	/**
	 * Move the images up or down in the sequence, placing them between before and after.
	 * @param imageList ArrayList
	 * @param before ImageData
	 * @param after ImageData
	 */
	public void moveImages(ArrayList imageList, ImageData before, ImageData after) {
		// The moved images keep their list order. The "after is the image" case compares against
		// the first moved image.
		for (int i=0; i<imageList.size(); i++) {
			images.remove(imageList.get(i));
		}
		if (before == null) {
			images.addAll(0, imageList);
		} else if (after == null) {
			images.addAll(imageList);
		} else {
			int newIndex;
			if (after == imageList.get(0)) {
				newIndex = images.indexOf(before) + 1;
			} else {
				newIndex = images.indexOf(after);
			}
			if (newIndex < 0) newIndex = 0;
			images.addAll(newIndex, imageList);
		}
		notifyListeners();
	}
	
	/**
	 * Returns a Document object representing the group.
	 * @return Document
	 * @throws ParserConfigurationException
	 */
	public Document toXml() throws ParserConfigurationException { 
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = dbf.newDocumentBuilder();
		
		// New document & root element
		Document groupDoc = docBuilder.newDocument();
    	Element rootElt = groupDoc.createElement(GROUP_ELEMENT);
    	groupDoc.appendChild(rootElt);
    	
    	// Group name element
    	rootElt.appendChild(XmlUtils.createTextElement(groupDoc, GROUP_NAME_TAG, name));
    	
    	// Image name list
		Element imageList = groupDoc.createElement(IMAGE_LIST_TAG);
		rootElt.appendChild(imageList);
		
		ImageData iData = null;
		Iterator iter = images.iterator();
		while (iter.hasNext()) {
			iData = (ImageData)iter.next();
			if (iData == null) {
				System.err.println("iData is null!! Group is holding a null image?!");
				continue;
			}
			imageList.appendChild(XmlUtils.createTextElement(groupDoc, IMAGE_NAME_TAG, 
													  iData.getStorageKey()));
		}
		
    	// Mutex group names
		Element mutexGroupList = groupDoc.createElement(MUTEX_GROUPS_TAG);
		// Only resolved mutex groups are written; names still pending are not.
		Iterator mutexIter = mutexGroups.iterator();
		while (mutexIter.hasNext()) {
			ImageGroup mutexGroup = (ImageGroup)mutexIter.next();
			mutexGroupList.appendChild(XmlUtils.createTextElement(groupDoc, MUTEX_TAG, mutexGroup.name));
		}
		rootElt.appendChild(mutexGroupList);
		
		return groupDoc;
	}
	
	public static interface ImageGroupListener {
		public void onGroupChanged(ImageGroup changedGroup);
	}
	
	public static class CompareImages implements Comparator {
		private int sortField = 0;
		private int descending = 0;
		
		public CompareImages(int sortField, int isDescending) {
			this.sortField = sortField;
			this.descending = isDescending;
		}
		
		public int compare(Object o1, Object o2) {
			// Anything that is not an ImageData, including padding nulls, compares as equal.
			if (!(o1 instanceof ImageData) || !(o2 instanceof ImageData)) {
				return 0;
			}
			
			int result = 0;
			ImageData iData1 = (ImageData)o1;
			ImageData iData2 = (ImageData)o2;
			if (sortField == 0) { 
				result = new MonthNames.CompareStrings().compare(iData1.toString(), iData2.toString()); // sort by name
			} else if (sortField >= 1 && sortField <= ImageData.EXIF_DATE_KEY_COUNT) {
				Object obj1 = iData1.getExifValue(ImageData.EXIF_DATE_KEYS[sortField - 1]);
				Object obj2 = iData2.getExifValue(ImageData.EXIF_DATE_KEYS[sortField - 1]);
				if (obj1 instanceof Comparator && obj2 instanceof Comparator) {
					result = ((Comparator)obj1).compare(obj1, obj2);
				} else if (obj1 instanceof Comparable && obj2 instanceof Comparable) {
					result =((Comparable)obj1).compareTo(obj2);
				} else {
					result = 0;
				}
			}
			
			// if it's descending reverse the value, otherwise do nothing
			if (descending == 1) result = -result; 
			
			return result;
		}
	}
}
