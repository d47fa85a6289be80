/*
 * While the decrement button is held down, a background thread steps the panel's model down and
 * shows the result every 100 ms, until the button is released. The panel's repeating flag, which
 * the increment listener also uses, and this listener's stepper field both stop the loop.
 */
package com.torberel.ui.spinner;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DecrementHoldListener extends MouseAdapter {
  final SpinnerPanel outer;
  private volatile Thread stepper;

  DecrementHoldListener(SpinnerPanel panel) {
    outer = panel;
  }

  public void mousePressed(MouseEvent e) {
    outer.repeating = true;
    Thread t = new Thread(new Runnable() {
      final DecrementHoldListener outer;

      {
        outer = DecrementHoldListener.this;
      }

      public void run() {
        // The thread stops when the flag clears or when stepper no longer names it, so a thread
        // left from an earlier press exits once a newer press replaces it.
        while (outerOf(outer).repeating && outer.stepper == Thread.currentThread()) {
          // This runs off the event thread; displayValue is synchronized on the panel.
          SpinnerPanel.selfOf(outerOf(outer)).displayValue(
              SpinnerPanel.selfOf(outerOf(outer)).getPreviousValue());
          try {
            Thread.sleep(100);
          } catch (Exception ee) {
            System.err.println(new StringBuffer(" COULD NOT SLEEP ").append(ee).toString());
          }
        }
      }
    });
    // stepper is assigned before start, so the new thread passes its own identity check on the
    // first pass.
    stepper = t;
    t.start();
  }

  public void mouseReleased(MouseEvent e) {
    // Clearing both the thread reference and the flag ends the loop within one sleep period.
    stepper = null;
    outer.repeating = false;
  }

  static SpinnerPanel outerOf(DecrementHoldListener listener) {
    return listener.outer;
  }
}
