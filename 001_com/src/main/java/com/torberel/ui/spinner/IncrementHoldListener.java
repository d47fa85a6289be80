package com.torberel.ui.spinner;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Steps the spinner up repeatedly while a button is held.
 */
final class IncrementHoldListener extends MouseAdapter {
  final SpinnerPanel outer;

  IncrementHoldListener(SpinnerPanel p0) {
    outer = p0;
  }

  /**
   * Pressing starts a thread that steps up at once and then every 150 ms until a release clears
   * the panel's repeating flag, which both arrow listeners share.
   */
  public void mousePressed(MouseEvent e) {
    outer.repeating = true;
    new Thread(new Runnable() {
      final IncrementHoldListener outer;

      {
        outer = IncrementHoldListener.this;
      }

      public void run() {
        while (outerOf(outer).repeating) {
          SpinnerPanel.selfOf(outerOf(outer)).displayValue(SpinnerPanel.selfOf(outerOf(outer)).getNextValue());
          try {
            Thread.sleep(150);
          } catch (Exception ee) {
            System.err.println(new StringBuffer(" COULD NOT SLEEP ")
                .append(ee).toString());
          }
        }
      }
    }).start();
  }

  public void mouseReleased(MouseEvent e) {
    outer.repeating = false;
  }

  static SpinnerPanel outerOf(IncrementHoldListener p0) {
    return p0.outer;
  }
}
