/*
 * Holds ruler and guide settings as a preferences node whose section is named RulerPrefs.
 * initDefaults registers a typed default for each key. readElement reads the same keys from the
 * first RulerPrefs element found under the given element, and converts each one to the class
 * listed with it.
 */
package com.torberel.client.album.flush.prefs;

import org.w3c.dom.Element;

public class RulerPrefs extends PrefsNode
{
  public static final String ROOT_TAG = "RulerPrefs";

  //tags
  public static final String RULER = "Ruler";
  public static final String LAYER_GUIDES = "LayerGuides";
  public static final String CUSTOM_GUIDES = "CustomGuides";
  public static final String SNAP_TO_GRID = "SnapToGrid";
  public static final String DEFAULT_GUIDES = "DefaultGuides";
  public static final String INCHES_SELECTED = "InchesSelected";
  public static final String VALUE = "Value";
  public static final String SNAP_TO_GRID_DEFAULT_VALUE = "SnapToGridDefaultValue";
  public static final String LIMIT_BOUNDS = "limit-bounds";
  public static final String UNIT_OF_MEASURE = "unit-of-measure";

  public RulerPrefs()
  {
  }

  public String getSectionName()
  {
    return ROOT_TAG;
  }

  public void initDefaults()
  {
    putDefault(RULER, new Boolean(true));
    putDefault(LAYER_GUIDES, new Boolean(true));
    putDefault(CUSTOM_GUIDES, new Boolean(true));
    putDefault(SNAP_TO_GRID, new Boolean(true));
    putDefault(DEFAULT_GUIDES, new Boolean(false));
    putDefault(INCHES_SELECTED, new Boolean(true));
    // VALUE and SNAP_TO_GRID_DEFAULT_VALUE are the only numeric keys, with defaults of 0.0 and 10;
    // every other default is a Boolean.
    putDefault(VALUE, new Double(0));
    putDefault(SNAP_TO_GRID_DEFAULT_VALUE, new Integer(10));
    putDefault(LIMIT_BOUNDS, new Boolean(true));
  }

  protected void readElement(Element e)
  {
    // getElementsByTagName searches all descendants, not only direct children. item(0) gives null
    // when no RulerPrefs element exists, and that null is then passed to each read.
    Element element = (Element) e.getElementsByTagName(ROOT_TAG).item(0);

    // Each key is read as the same class its default uses in initDefaults, so VALUE is read as a
    // Double and the snap grid value as an Integer.
    readValueAndStore(element, RULER, Boolean.class, true);
    readValueAndStore(element, LAYER_GUIDES, Boolean.class, true);
    readValueAndStore(element, CUSTOM_GUIDES, Boolean.class, true);
    readValueAndStore(element, SNAP_TO_GRID, Boolean.class, true);
    readValueAndStore(element, DEFAULT_GUIDES, Boolean.class, true);
    readValueAndStore(element, INCHES_SELECTED, Boolean.class, true);
    readValueAndStore(element, VALUE, Double.class, true);
    readValueAndStore(element, SNAP_TO_GRID_DEFAULT_VALUE, Integer.class, true);
    readValueAndStore(element, LIMIT_BOUNDS, Boolean.class, true);
  }
}
