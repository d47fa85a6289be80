/*
 * Binds one order option to a Swing check box or radio button and keeps a list of dependent
 * Activatable items in step with it. A click runs actionPerformed, which sets every dependent to
 * the opposite of this button's selection, notifies the option and, when selected, opens the
 * option's selection with the print size's dimensions. setActive, applyState and setLocked enable,
 * grey or force the button. In button-group cases they cast dependents to OptionToggle, so
 * dependents added there must be OptionToggles.
 */
package com.torberel.utils.order;

import com.torberel.utils.PrintSize;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

public class OptionToggle implements Activatable, ActionListener {
  /**
   * Captured once from a fresh check box so the background can be restored after it has been
   * greyed.
   */
  private final Color defaultBackground = new JCheckBox().getBackground();
  protected OrderOption2 option = null;
  protected JToggleButton toggle = null;
  protected ArrayList dependents = new ArrayList();
  protected PrintSize context = null;
  private boolean wasSelected = false; // used for locking

  public OptionToggle(final OrderOption2 opt, final PrintSize context) {
    this.option = opt;
    this.context = context;
    createToggle();
  }

  protected void createToggle() {

    // Button group 0 means the option stands alone and gets a check box; any other group gets a
    // radio button.
    if (option.getServiceInfo().getButtonGroup() == 0) {

      toggle = new JCheckBox(option.getLabel());
    } else {
      toggle = new JRadioButton(option.getLabel());
    }

    toggle.addActionListener(this);

    // Runs last because applyState reads the toggle and its dependents.
    updateEnabled(true);
  }
  /**
   * Selection seen at the last click, or cleared by setActive; it lets setActive deselect options
   * whose selection mode is nonzero even when the button no longer reports selected.
   */
  boolean lastSelected = false;
  public void actionPerformed(ActionEvent ae) {
    Activatable act;
    for (Iterator dtor = dependents.iterator(); dtor.hasNext();) {
      act = (Activatable) dtor.next();
      // Selecting this button deactivates each dependent, and deselecting it reactivates them.
      act.setActive(!toggle.isSelected());
    }

     option.notifyItemChanged(context);

    lastSelected = toggle.isSelected();

    if (lastSelected) {
      option.openSelection(option.getServiceInfo().getExclusiveIds(),
                           context.formatDimensions(), this);
    }
  }

  public void addDependent(final Activatable act) {
    dependents.add(act);
  }

  public boolean isActive() {
    return toggle.isSelected();
  }

  public void setActive(final boolean state) {
    // Deselects when deactivating while selected, or when the option's selection mode is nonzero
    // and the last click left it selected; the dependents are then reactivated because nothing
    // blocks them any more.
    if ( (!state && isActive()) ||
        (option.getSelectionMode() != 0 && !state &&
         lastSelected)) {
      toggle.setSelected(false);
      lastSelected = false;
      Activatable act;
      for (Iterator itor = dependents.iterator(); itor.hasNext();) {
        act = (Activatable) itor.next();
        act.setActive(true);
      }
    }

    updateEnabled(state);

    // The option's own enabled state follows only when the service info does not disable it at
    // size level.
    if (!option.getServiceInfo().isDisabledOnSizeLevel()) {
      option.updateEnabled(state);
    }

  }

  public OrderOption2 getOption() {
    return option;
  }

  public void updateEnabled(final boolean state) {
    applyState(state, true);
  }

  /**
   * state true enables the button; on false, grey chooses whether the background turns light grey.
   */
  public void applyState(final boolean state, final boolean grey) {


    // A nonzero unselectable button group makes the button fixed, so it is never enabled here.
    boolean fixed = option.getServiceInfo().getUnselectableButtonGroup() != 0;

    // When disabling a grouped, non-fixed button, it is left untouched unless some dependent with
    // selection mode 0 is active. A required dependent is remembered only if it fails that active
    // test.
    if (option.getServiceInfo().getButtonGroup() != 0 &&
        !fixed && state == false) {
      Iterator itor;
      OptionToggle nextTog;
      OptionToggle requiredTog = null;
      boolean nodependentactive = true;

      for (itor = dependents.iterator(); itor.hasNext(); ) {
        nextTog = (OptionToggle) itor.next();
        if (nextTog.getOption().getSelectionMode() == 0 && nextTog.isActive()) {
          nodependentactive = false;
        } else if (nextTog.getOption().isRequired()) {
          requiredTog = nextTog;
        }
      }

      if (nodependentactive) {
        return;
      }

      if (requiredTog != null) {
        // setSelected fires no action event, so selecting the required dependent does not run its
        // actionPerformed.
        if (toggle.isSelected()) {
          requiredTog.getToggle().setSelected(true);
        }
      }
    }

    // When enabling a grouped button, an active dependent in an unselectable group keeps it
    // disabled.
    if (option.getServiceInfo().getButtonGroup() != 0 && state == true) {
      Iterator itor;
      for (itor = dependents.iterator(); itor.hasNext(); ) {
        OrderOption2 nextOpt = ((OptionToggle) (itor.next())).getOption();
        if (nextOpt.getServiceInfo().getUnselectableButtonGroup() != 0 && nextOpt.isActive()) {
          return;
        }
      }
    }

    if (state && !fixed) {
      toggle.setBackground(defaultBackground);
      toggle.setEnabled(state);
    } else {
      toggle.setEnabled(false);
      // A fixed, selected button keeps its normal background so it still reads as chosen.
      if (fixed && toggle.isSelected()) {
        toggle.setBackground(defaultBackground);
      } else if (grey) {
        toggle.setBackground(Color.lightGray);
      }

    }

  }

  public void deselectDependents() {
    Activatable act;
    // Nothing to clear when this button is not selected.
    if (!toggle.isSelected()) {
      return;
    }

    for (Iterator itor = dependents.iterator(); itor.hasNext(); ) {
      act = (Activatable) itor.next();
      act.setActive(false);
    }

  }

  public JToggleButton getToggle() {
    return toggle;
  }

  public ArrayList getDependents() {
    return dependents;
  }

  public PrintSize getContext() {
    return context;
  }

  public void setLocked(boolean lock) {
    if (lock) {
      wasSelected = toggle.isSelected();
      // Locking forces selection and disables without greying; for a fixed option, every dependent
      // is also disabled and greyed.
      toggle.setSelected(true);
      applyState(false, false);
      if (option.getServiceInfo().getUnselectableButtonGroup() != 0) {
        OptionToggle dep;
        for (Iterator itor = dependents.iterator(); itor.hasNext(); ) {
          dep = (OptionToggle) itor.next();
          dep.getToggle().setEnabled(false);
          dep.getToggle().setBackground(Color.lightGray);
        }
        return;
      }
    } else {
      // Unlocking re-enables first, then restores the selection saved at lock time.
      updateEnabled(true);
      toggle.setSelected(wasSelected);
    }
  }
}
