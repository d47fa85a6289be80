/*
 * Polls the finalizer's per-thread progress every 100 ms and sets the bar to the sum, while a
 * separate thread shows the modal dialog because showing it blocks. Polling stops once the
 * finalizer clears its flag, and disposing the dialog then ends that blocked show.
 */
package com.torberel.client.album.flush;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

final class ProgressMonitorThread extends Thread
{
  final CompositeFinalizer owner;
  private final List threads;
  private final JProgressBar progressBar;
  private final JDialog dialog;

  ProgressMonitorThread(CompositeFinalizer owner, List threads, JProgressBar progressBar, JDialog dialog)
  {
    this.owner = owner;
    this.threads = threads;
    this.progressBar = progressBar;
    this.dialog = dialog;
  }

  public void run()
  {
    Thread dialogShower = new Thread()
    {
      public void run()
      {
        dialog.show();
      }
    };
    dialogShower.start();

    boolean finalizing = true;
    while (finalizing)
    {
      synchronized (this)
      {
        // Read under this object's lock, the same lock showFlushProgress holds when clearing the
        // flag.
        finalizing = CompositeFinalizer.isFinalizing(owner);
      }
      if (finalizing)
      {
        int currentProgress = 0;
        for (int i = 0; i < threads.size(); i++)
        {
          Thread t = (Thread) threads.get(i);
          // Threads without an entry count as zero; e.g. progress 2 and 1 with one missing gives a
          // bar value of 3.
          if (CompositeFinalizer.getThreadProgress(owner).get(t) != null)
          {
            currentProgress += ((Integer) CompositeFinalizer.getThreadProgress(owner).get(t)).intValue();
          }
        }
        progressBar.setValue(currentProgress);
        dialog.repaint();
        synchronized (this)
        {
          try
          {
            // wait releases the lock, so the finalizer can clear the flag during the pause.
            this.wait(100);
          } catch (InterruptedException ignore)
          {

          }
        }
      }
    }
    dialog.dispose();
  }
}
