package com.torberel.ui.spinner;

import java.util.Arrays;
import java.util.List;

/**
 * Model for data that is gotten from a list.
 */
public class ListSpinnerModel extends AbstractSpinnerModel {
  /**
   * Null after the no-argument constructor, so setList must be called before any value is read.
   */
  private java.util.List values;

  private int index;

  public ListSpinnerModel() {
    super();
    values = null;
    index = 0;
  }

  public ListSpinnerModel(List values) {
    super();
    this.values = values;
    index = 0;
  }

  public ListSpinnerModel(Object[] objects) {
    super();
    this.values = Arrays.asList(objects);
    this.index = 0;

  }

  /**
   * @return the values used by this model
   */
  public List getList() {
    return values;
  }

  /**
   * Returns the next value in the list
   * 
   * @return the next Object in the list if it exists
   */
  public Object getNextValue() {
    // Stops at the ends instead of wrapping; with three items, index 2 stays at 2.
    if (index < values.size() - 1)
      index++;
    return values.get(index);
  }

  /**
   * Returns the previous value in the list
   * 
   * @return the previous Object in the list if it exists
   */
  public Object getPreviousValue() {
    if (index > 0)
      index--;
    return values.get(index);
  }

  /**
   * Returns the current value. Not the next or previous values.
   * 
   * @return object from the list
   */
  public Object getValue() {
    return values.get(index);
  }

  /**
   * Returns the current value.
   * 
   * @return a String formatted from the current 'value'
   */
  public String toString() {
    return getValue().toString();
  }

  /**
   * Sets the list that this object takes its values from.
   * 
   * @param lst
   *          list to set the values from
   */
  public void setList(List lst) {
    // The index is kept, so the new list must have more entries than the current index.
    this.values = lst;
  }

  /**
   * Sets a new value from the stored list. In order to be valid, it must be in the stored list.
   * 
   * @param val
   *          value
   * @return true if successful
   */
  public boolean setValue(Object val) {
    // Matching uses equals and picks the first occurrence when the list holds duplicates.
    int num = values.indexOf(val);
    if (num == -1)
      return false;
    index = num;
    return true;
  }

  public int getMaximumLength() {
    // find the longest length of string
    int longest = 0;
    for (Object value : values) {
      int length = value.toString().length();
      longest = longest < length ? length : longest;
    }
    // No extra room is added here, unlike the number model.
    return longest;
  }
}
