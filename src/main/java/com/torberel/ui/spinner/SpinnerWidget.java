package com.torberel.ui.spinner;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * Interface to a generic spinner component.
 */
public interface SpinnerWidget {
  /**
   * Enables or disables the control as a whole; isEnabledState reports that state.
   */
  public void setEnabledState(boolean state);

  public boolean isEnabledState();

  public void addChangeListener(ChangeListener changeListener);

  /**
   * Call this method to commit what is in the text box to the model. If the new value was not
   * appropriate then the value is reverted.
   */
  public void commitEdit();

  public JComponent asComponent();

  public ChangeListener[] getChangeListeners();

  /**
   * Returns the current model
   * 
   * @return SpinnerModel2 of this spinner
   */
  public SpinnerModel2 getModel();

  /**
   * Returns the current value.
   * 
   * @return an Object value of the current data in the spinner
   */
  public Object getValue();

  public Object getNextValue();

  public Object getPreviousValue();

  public void removeChangeListener(ChangeListener changeListener);

  public void setModel(SpinnerModel2 model);

  /**
   * Sets the value as after user interaction; commitEdit instead takes the editor's current text.
   */
  public void displayValue(Object val);
}
