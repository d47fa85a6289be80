/*
 * Contract for the component that shows a SpinnerPanel's value and holds its remembered text for
 * reverting.
 */
package com.torberel.ui.spinner;

import javax.swing.JComponent;

public interface SpinnerEditor {
  Object getTextValue();

  void showValue(Object val);

  void rememberText();

  void revertText();

  void setSpinner(SpinnerPanel spinner);

  JComponent asComponent();
}
