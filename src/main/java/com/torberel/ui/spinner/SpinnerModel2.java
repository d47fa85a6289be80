package com.torberel.ui.spinner;

import javax.swing.event.ChangeListener;

/**
 * Interface for SpinnerModels. Allows sharing of spinner models in multiple views.
 */
public interface SpinnerModel2 {
  /**
   * Adds a change listener to this model. These listeners will be notified when the underlying data
   * of the model is changed
   */
  void addChangeListener(ChangeListener changeListener);

  /**
   * Returns the value that is one step higher than the current value.
   */
  Object getNextValue();

  /**
   * Returns the value that is one step lower than the current value.
   */
  Object getPreviousValue();

  /**
   * Returns the value of this model. Is updated when nextValue and previousValue are called.
   * 
   * @return the current value of this model
   */
  Object getValue();

  /**
   * Removes a ChangeListener from this model
   */
  void removeChangeListener(ChangeListener changeListener);

  /**
   * Sets the value of the model.
   * 
   * @param newVal
   *          new value to set
   * @return successful
   */
  boolean setValue(Object newVal);
  
  /**
   * Returns the maximum length of string that this model can return from its 
   * getValue() method.
   */
  int getMaximumLength();
}
