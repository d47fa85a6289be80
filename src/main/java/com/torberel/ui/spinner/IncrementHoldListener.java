/*
 * Mirrors the decrement listener: holding the increment button starts a thread that steps the
 * model up and shows each value every 150 ms, until release clears the shared flag or replaces the
 * thread.
 */
package com.torberel.ui.spinner;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class IncrementHoldListener extends MouseAdapter {
  final SpinnerPanel outer;
  private volatile Thread stepper;

  IncrementHoldListener(SpinnerPanel panel) {
    outer = panel;
  }

  public void mousePressed(MouseEvent e) {
    outer.repeating = true;
    Thread t = new Thread(new Runnable() {
      final IncrementHoldListener outer;

      {
        outer = IncrementHoldListener.this;
      }

      public void run() {
        // The loop runs only while repeating is set and this thread is still the current stepper.
        while (outerOf(outer).repeating && outer.stepper == Thread.currentThread()) {
          // getNextValue moves the model first, and displayValue then sets that value again and
          // shows its formatted text.
          SpinnerPanel.selfOf(outerOf(outer)).displayValue(SpinnerPanel.selfOf(outerOf(outer)).getNextValue());
          try {
            Thread.sleep(150);
          } catch (Exception ee) {
            System.err.println(new StringBuffer(" COULD NOT SLEEP ")
                .append(ee).toString());
          }
        }
      }
    });
    // stepper is set before the thread starts, so its first check succeeds.
    stepper = t;
    t.start();
  }

  public void mouseReleased(MouseEvent e) {
    // Release stops the thread after its current sleep.
    stepper = null;
    outer.repeating = false;
  }

  static SpinnerPanel outerOf(IncrementHoldListener listener) {
    return listener.outer;
  }
}
