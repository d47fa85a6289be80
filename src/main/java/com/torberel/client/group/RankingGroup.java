package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageData;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.XmlUtils;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

 /**
  * Provide several groups for ranking images using keystrokes.
  * RankingGroup provides the keystroke-to-ranking group mapping, and
  * the small and large group icons.
 */
public class RankingGroup
    extends ImageGroup {
  /**
   * A group name is this prefix plus a level name, for example "Ranking - Yes". getDisplayName
   * strips it off again.
   */
  public static final String RANKING_PREFIX = "Ranking - ";
  public static final String RANKING_SUFFIX = "";

  /**
   * LEVEL_NAMES, SMALL_ICONS, LARGE_ICONS and RANK_KEY_CODES are parallel arrays indexed by
   * rankIndex. That index is also saved as group-index, so reordering them changes what saved
   * files mean.
   */
  private static final String[] LEVEL_NAMES ={"Yes", "No", "Maybe"};
  private static final ImageIcon[] SMALL_ICONS ={
  ResourceLoader.loadImageIcon("Star16.png"), // yes - 16x16 image
      ResourceLoader.loadImageIcon("RedX16.png"), // no - 16x16 image
      null, // maybe - no icon
  };
  private static final ImageIcon[] LARGE_ICONS ={
  ResourceLoader.loadImageIcon("Star24.png"), // yes - 24x24 image
      ResourceLoader.loadImageIcon("RedX20.png"), // no - 20x20 image
      null, // maybe - no icon
  };
  // number keys and keypad numbers that mark each ranking group
  public static final int RANK_KEY_CODES[][] ={
  {KeyEvent.VK_3, KeyEvent.VK_NUMPAD3}, // yes
      {KeyEvent.VK_1, KeyEvent.VK_NUMPAD1}, // no
      {KeyEvent.VK_2, KeyEvent.VK_NUMPAD2}, // maybe
  };
  /**
   * This must be the position of "Maybe" in LEVEL_NAMES.
   */
  private static final int MAYBE_INDEX = 2;
  private static final String GROUP_INDEX_TAG = "group-index";

  /**
   * Stays -1 until a constructor sets it. The icon and key accessors index arrays with it.
   */
  private int rankIndex = -1;

  /**
   * rankIndex must be 0 to 2, otherwise LEVEL_NAMES throws ArrayIndexOutOfBoundsException.
   */
  public RankingGroup(int rankIndex, ImageProject imageProject) {
    // Append a prefix and suffix to the LevelName.
    super(toRankingName(LEVEL_NAMES[rankIndex]), imageProject);
    // Set up subclass specific stuff
    this.rankIndex = rankIndex;
    // If this is the maybe group then linkage needs to be a little different.
    if (isMaybe()) {
      // The maybe group starts out containing every image of the project.
      ArrayList allImagesList = imageProject.getAllImagesGroup()
          .getImages();
      for (int i = 0; i < allImagesList.size(); i++) {
        addImage( (ImageData) allImagesList.get(i));
      }
    }
  }

  /**
   * Loads the ranking group from xml file.
   * @param groupFile A file object containing the file name of the xml file
   * from which to load.
   * @param imageProject The ImageProject object to associate with the group.
   * @throws Exception The exception thrown.  Probably a parse exception of
   * some sort.
   */
  public RankingGroup(File groupFile, ImageProject imageProject)
      throws Exception {
    this(XmlUtils.parseFile(groupFile), imageProject);
  }

  /**
   * Reads group-index from the document's first child. Text that is missing or not an integer
   * makes new Integer throw NumberFormatException.
   */
  public RankingGroup(Document groupDoc, ImageProject imageProject) {
    super(groupDoc, imageProject);

    Element groupElem = (Element)groupDoc.getFirstChild();

    // Set the ranking image, e.g., yes, no, or maybe
    String rankIndexStr = XmlUtils.getChildText(groupElem, GROUP_INDEX_TAG);
    rankIndex = new Integer(rankIndexStr).intValue();
  }

  public static Set createRankingGroups(ImageProject imageProject) {
    // A TreeSet orders by compareTo, so the groups come out in LEVEL_NAMES order: Yes, No, Maybe.
    Set rankingGroups = new TreeSet();

    // Create a ranking group for each level
    for (int i = 0; i < LEVEL_NAMES.length; i ++) {
      RankingGroup rankingGroup = new RankingGroup(i, imageProject);
      rankingGroups.add(rankingGroup);
    }

    // Cross-link each ranking group with every other
    linkAll(rankingGroups, true);

    return rankingGroups;
  }

  /**
   * setMutex is called for every ordered pair of distinct groups, so each pair is set in both
   * directions. Three groups give six calls.
   */
  public static void linkAll(Set rankingGroups, boolean setValue) {
    // Cross-link each ranking group with every other
    Iterator itr = rankingGroups.iterator();
    while (itr.hasNext()) {
      ImageGroup group1 = (ImageGroup) itr.next();
      Iterator itr2 = rankingGroups.iterator();
      while (itr2.hasNext()) {
        ImageGroup group2 = (ImageGroup) itr2.next();
        if (group2 != group1) {
          setMutex(group2, group1, setValue);
        }
      }
    }
  }

  public static String toRankingName(String levelName) {
    return RANKING_PREFIX + levelName;
  }

  /**
   * Always true - ranking groups can be used in ordering
   */
  public boolean isOrderable() {
    return true;
  }

  public void refresh() {
    notifyListeners();
  }

  public boolean isMaybe() {
    return rankIndex == MAYBE_INDEX;
  }

  /**
   * Example: "Ranking - Maybe" gives "Maybe". If the prefix is not found, the name is returned
   * from its start. With an empty suffix, the name is kept to its end.
   */
  public String getDisplayName()
  {
    String prefix = RANKING_PREFIX;
    String suffix = RANKING_SUFFIX;
    String ranking = getName2();
    int start = -1;
    if (!prefix.equals(""))
    {
      start = ranking.indexOf(RANKING_PREFIX);
    }
    if (start == -1)
    {
      start = 0;
    } else
    {
      start += RANKING_PREFIX.length();
    }
    int end = -1;
    if (!suffix.equals(""))
    {
      end = ranking.indexOf(RANKING_SUFFIX);
    }
    if (end == -1)
    {
      end = ranking.length();
    }
    return ranking.substring(start, end);
  }

  public ImageIcon getSmallIcon() {
    return SMALL_ICONS[rankIndex];
  }

  public ImageIcon getLargeIcon() {
    return LARGE_ICONS[rankIndex];
  }

  public int[] getRankKeys() {
    return RANK_KEY_CODES[rankIndex];
  }

  /**
   * Either the top-row digit or the keypad digit for this level matches.
   */
  public boolean matchesKey(int keyCode) {
    int rankKeys[] = RANK_KEY_CODES[rankIndex];
    boolean found = false;

    for (int i = 0; i < rankKeys.length; i ++) {
      if (rankKeys[i] == keyCode) {
        found = true;
        break;
      }
    }

    return found;
  }

  public ArrayList getImageNames() {
    ArrayList result = new ArrayList();
    ImageData imageData = null;

    // Return the list of images as a list of images filenames
    for (Iterator itr = images.iterator(); itr.hasNext(); ) {
      imageData = (ImageData) itr.next();
      // Skip holes and anything in the TrashGroup
      if ((imageData == null) || imageData.isTrash()) {
        continue;
      }
      result.add(imageData.getStorageKey());
    }

    return result;
  }

  public ArrayList getImages() {
    ArrayList result = new ArrayList();
    ImageData imageData = null;

    // Return the list of images
    for (Iterator itr = images.iterator(); itr.hasNext(); ) {
      imageData = (ImageData) itr.next();
      // Skip holes and anything in the TrashGroup
      if ((imageData == null) || imageData.isTrash()) {
        continue;
      }
      result.add(imageData);
    }

    return result;
  }

  /**
   * Adds group-index under the first lab-prints-group element, which the Document constructor
   * reads back.
   */
  public Document toXml()
      throws ParserConfigurationException {
    Document doc = super.toXml();
    Element torbeRel = (Element)
        doc.getElementsByTagName("lab-prints-group").item(
        0);
    Element rankRepr = XmlUtils.createTextElement(doc,
                                                  GROUP_INDEX_TAG, new Integer(
        rankIndex));
    torbeRel.appendChild(rankRepr);
    return doc;
  }

   /**
    * Order independently derived RankingGroups identically
    */
  public int compareTo(Object obj) {
    int result = -1;

    // First check if this is trying to compare with itself
    if (this == obj) {
      result = 0;
    }
    else if (obj instanceof RankingGroup) {
      // Cast the obj to type RankingGroup
      RankingGroup rg = (RankingGroup) obj;
      for (int i = 0; i < LEVEL_NAMES.length; i ++) {
        String rank = RankingGroup.toRankingName(LEVEL_NAMES[i]);
        if (rank.equals(this.getName2())) {
          result = -1;
          break;
        }
        if (rank.equals(rg.getName2())) {
          result = 1;
          break;
        }
      }
    }

    return result;
  }

  static String[] getLevelNames() {
    return LEVEL_NAMES;
  }

  /**
   * Ranking groups sort before any other object and among themselves in LEVEL_NAMES order. Two
   * objects that are not ranking groups compare as equal.
   */
  public static class RankedComparator
      implements Comparator {

    public int compare(Object object1, Object object2) {
      int result = 0;

      if ( (object1 instanceof RankingGroup) &&
          (object2 instanceof RankingGroup)) {
        // Cast object1 and object2 to types RankingGroup
        RankingGroup rg1 = (RankingGroup) object1;
        RankingGroup rg2 = (RankingGroup) object2;
        for (int i = 0; i < RankingGroup.getLevelNames().length; i ++) {
          String rank = RankingGroup.toRankingName(RankingGroup.getLevelNames()[
              i]);
          if (rank.equals(rg1.getName2())) {
            result = -1;
            break;
          }
          if (rank.equals(rg2.getName2())) {
            result = 1;
            break;
          }
        }
      } else if (object1 instanceof RankingGroup) {
        result = -1;
      } else if (object2 instanceof RankingGroup) {
        result = 1;
      }

      return result;
    }
  }

}
