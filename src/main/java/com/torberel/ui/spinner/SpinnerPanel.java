package com.torberel.ui.spinner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import info.clearthought.layout.TableLayout;

/**
 * Creates a spinner with support for holding down the mouse on the increment/decrement buttons,
 * where the default JSpinner only responds to clicks.
 */
public class SpinnerPanel extends JPanel implements ActionListener {
  private JButton incrementButton;

  private JButton decrementButton;

  private JPanel contentPanel;

  /**
   * Same object as this; the hold listeners reach the panel through selfOf.
   */
  private SpinnerPanel self = null;

  private SpinnerModel2 model;

  private SpinnerEditor editor;

  boolean repeating = false;

  public static void main(String[] args) {
    JFrame frame = new JFrame();
    frame.setSize(200, 200);
    frame.setLocation(100, 100);
    // Demo spinner starting at 0, limited to 0..1, stepping by 0.15.
    SpinnerPanel spinner = new SpinnerPanel(new NumberSpinnerModel(0, 0, 1, .15));
    frame.getContentPane().add(spinner);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    frame.setVisible(true);
  }

  public SpinnerPanel() {
    super();
    initialize(new NumberSpinnerModel());
  }

  public SpinnerPanel(SpinnerModel2 model) {
    super();
    initialize(model);
  }

  private void initialize(SpinnerModel2 model) {
    self = this;
    this.model = model;
    // -1 fills the remaining space
    double size[][] = { { TableLayout.FILL, 25 }, { TableLayout.FILL } };
    this.setLayout(new TableLayout(size));
    JPanel subPanel = new JPanel();
    contentPanel = new JPanel();
    contentPanel.setLayout(new GridLayout(1, 1));
    subPanel.setLayout(new GridLayout(2, 1));
    incrementButton = new JButton(new ArrowIcon(ArrowIcon.UP, 7, 4));
    // Press and release listeners rather than action listeners, so holding a button keeps
    // stepping.
    incrementButton.addMouseListener(new IncrementHoldListener(this));
    decrementButton = new JButton(new ArrowIcon(ArrowIcon.DOWN, 7, 4));
    decrementButton.addMouseListener(new DecrementHoldListener(this));
    subPanel.add(incrementButton);
    subPanel.add(decrementButton);
    this.add(contentPanel, "0,0");
    this.add(subPanel, "1,0");
    // The editor is sized from the model's longest value text.
    setEditor(new SpinnerTextField(model.getMaximumLength()));
  }

  /**
   * Only the arrow buttons change; the editor field is never editable.
   */
  public void setEnabled(boolean b) {
    incrementButton.setEnabled(b);
    decrementButton.setEnabled(b);
  }

  public boolean isEnabled() {
    if (incrementButton.isEnabled() && decrementButton.isEnabled())
      return true;
    else
      return false;
  }

  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    // the "inc" and "dec" commands step the value
    if (cmd.equals("inc")) {
      displayValue(getNextValue());
    } else if (cmd.equals("dec")) {
      displayValue(getPreviousValue());
    }
  }

  /* (non-Javadoc)
   * @see SpinnerWidget#addChangeListener(javax.swing.event.ChangeListener)
   */
  public void addChangeListener(ChangeListener changeListener) {
    model.addChangeListener(changeListener);
  }

  /**
   * Call this method to commit what is in the text box to the model. If the new value was not
   * appropriate then the value is reverted.
   */
  public void commitEditorText() {
    Object val = editor.getTextValue();
    // On rejection the editor goes back to the last accepted text.
    if (this.model.setValue(val)) {
      // set the new value as the oldValue
      // for reverting later.
      editor.rememberText();
    } else {
      editor.revertText();
    }

  }

  /* (non-Javadoc)
   * @see SpinnerWidget#asComponent()
   */
  public JComponent asComponent() {
    return this;
  }

  protected void fireStateChanged() {
    if (model instanceof AbstractSpinnerModel) {
      ((AbstractSpinnerModel)model).fireStateChanged();
    }

  }

  public ChangeListener[] getChangeListeners() {
    if (model instanceof AbstractSpinnerModel) {
      return ((AbstractSpinnerModel)model).getChangeListeners();
    } else {
      return null;
    }
  }

  public JComponent getEditorComponent() {
    return editor.asComponent();
  }

  public SpinnerModel2 getModel() {
    return model;
  }

  public Object getNextValue() {
    return model.getNextValue();
  }

  public Object getPreviousValue() {
    return model.getPreviousValue();
  }

  /**
   * Use this method to synchronize the value displayed in the component and
   * the spinner's model.  If the component has been edited the changes
   * will be propagated to the model and returned.
   * 
   * @return The current model value (possibly after applying edits
   */
  public Object syncValue() {
    Object val = editor.getTextValue();
    // Editor text is compared with the model value as objects, so for a number model a String
    // never equals the Number and the text is always applied.
    if (!val.equals(model.getValue())) {
      displayValue(val);
    }
    return model.getValue();
  }

  /* (non-Javadoc)
   * @see SpinnerWidget#removeChangeListener(javax.swing.event.ChangeListener)
   */
  public void removeChangeListener(ChangeListener changeListener) {
    model.removeChangeListener(changeListener);
  }

  /**
   * Replaces the editor, shows the model's current value in it and updates the UI.
   */
  protected void setEditor(SpinnerEditor editor) {
    if (this.editor != null)
      contentPanel.remove(this.editor.asComponent());
    contentPanel.add(editor.asComponent());
    this.editor = editor;
    editor.setSpinner(this);
    // The editor is wired to this panel before the first value is shown, so that display is also
    // committed back to the model.
    displayValue(model.getValue());
    updateUI();
  }

  public void setModel(SpinnerModel2 model) {
    this.model = model;
    displayValue(model.getValue());
  }

  /**
   * Call this method to update the value, and have it recorded in all appropriate places. It should
   * only be called when user interaction has occured, for example, spinner buttons have been
   * pressed and the value has been incremented/decremented. In contrast, see commitValue which is
   * only called from other parts of the program under special conditions.
   */
  public synchronized void displayValue(Object val) {
    if (model.setValue(val)) {
      // The editor shows the model's formatted text, not val itself; for example 0.3 with step
      // 0.15 displays as "0.3".
      editor.showValue(model.toString());
      editor.rememberText();
    } else {
      editor.revertText();
    }

  }

  /**
   * Call this method from outside the component to set this spinner's value.
   */
  public void commitValue(Object val) {
    // Unlike displayValue, this never rewrites the editor text and leaves it as is when the model
    // rejects the value.
    if (model.setValue(val))
      // set the new value as the oldValue
      // for reverting later.
      editor.rememberText();
  }

  static SpinnerPanel selfOf(SpinnerPanel panel) {
    return panel.self;
  }

  /**
   * Triangle icon drawn on the arrow buttons.
   */
  private class ArrowIcon implements Icon {
    private int width;

    private int height;

    private int direction;

    public static final int UP = 1;

    public static final int DOWN = 5;

    public ArrowIcon(int direction, int width, int height) {
      super();
      this.direction = direction;
      this.width = width;
      this.height = height;
    }

    public int getIconHeight() {
      return this.height;
    }

    public int getIconWidth() {
      return this.width;
    }

    /**
     * Paints a filled triangle pointing down, or up when the direction is UP.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
      GeneralPath triangle = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
      triangle.moveTo(x, y);
      triangle.lineTo(x + width, y);
      // The path is built pointing down; UP rotates it 180 degrees about its centre.
      triangle.lineTo((width / 2f) + x, y + height);
      if (direction == UP) {
        triangle.transform(AffineTransform.getRotateInstance(Math.PI, x + (width / 2d), y
            + (height / 2d)));
      }
      g.setColor(Color.black);
      Graphics2D graphics2D = (Graphics2D)g;
      // Antialiasing needs a Graphics2D; the cast assumes one.
      graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      graphics2D.fill(triangle);
    }

  }
}
