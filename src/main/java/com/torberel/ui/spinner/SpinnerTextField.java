/*
 * Read-only text editor for SpinnerPanel. Every change to its document pushes the new text to the
 * panel's commitValue. saveText holds the last accepted text so that revertText can restore it.
 * Text is rewritten only when it differs from what is shown.
 */
package com.torberel.ui.spinner;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SpinnerTextField extends JTextField implements SpinnerEditor, DocumentListener
{
  private SpinnerPanel spinner;
  private String saveText;
  
  public SpinnerTextField(int maxLength)
  {
    // maxLength is used as the column count.
    super(maxLength);
    // The user cannot type here; the text changes only through showValue and revertText.
    super.setEditable(false);
    super.setHorizontalAlignment(RIGHT);
    // Until rememberText is first called, a revert restores empty text.
    saveText = "";
    getDocument().addDocumentListener(this);
  }
  
  public void changedUpdate(DocumentEvent e)
  {
    // Events before setSpinner are ignored.
    if(spinner != null)
      spinner.commitValue(getText());
  }
  
  public void insertUpdate(DocumentEvent e) 
  {
    if(spinner != null)
      spinner.commitValue(getText());
  }
  
  public void removeUpdate(DocumentEvent e)
  {
    // setText fires a remove before the insert, so commitValue first sees "". A NumberSpinnerModel
    // fails to parse that text and a ListSpinnerModel does not find it in its list, so neither
    // changes its value.
    if(spinner != null)
      spinner.commitValue(getText());
  }
  
  public void rememberText()
  {
    saveText = getText();
  }
  
  public Object getTextValue()
  {
    return getText();
  }
  
  public JComponent asComponent()
  {
    return (JComponent) this;
  }
  
  public void revertText()
  {
    setTextIfChanged(saveText);
  }
  
  public void setSpinner(SpinnerPanel spinner)
  {
    this.spinner = spinner;
  }
  
  public void showValue(Object value)
  {
    setTextIfChanged(value.toString());
  }
  
  /**
   * Sets the text only if it differs from the current text.
   */
  private void setTextIfChanged(String value)
  {
    // Skipping equal text avoids a remove/insert pair of events that would run back into
    // commitValue.
    if(!value.equals(this.getText()))
      setText(value);
  }
}
