/*
 * Runs one low-priority background thread per composite template that saves layer content from a
 * freshly re-read copy of the template, and lets callers wait for those threads, optionally behind
 * a modal progress bar. Threads are keyed by template id, and flushComposite first waits for any
 * earlier thread of the same template, so flushes of one template run in turn. Each thread has a
 * weight (its masked-layer count) and a progress counter, both keyed by the Thread object.
 * showFlushProgress sums the weights into the bar maximum and hands the running list to
 * ProgressMonitorThread, which polls the counters until the finalizing flag is cleared.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.XmlUtils;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import org.w3c.dom.Element;

public class CompositeFinalizer
{
  /**
   * Holds the latest flush thread started for each template id; entries are overwritten rather
   * than removed, so finished threads stay here until replaced.
   */
  private Map threadsByCompositeId = new HashMap();
  /**
   * Threads that a flushComposite call is currently blocked on; synchronized because other threads
   * query it through isCurrentThreadWaiting.
   */
  private List activeThreads = Collections.synchronizedList(new LinkedList());
  /**
   * Thread to masked-layer count, summed into the progress-bar maximum by showFlushProgress.
   */
  private Map threadWeights = new HashMap();
  /**
   * Thread to steps done; synchronized because flush threads write it while the monitor thread
   * reads it.
   */
  private Map threadProgress = Collections.synchronizedMap(new HashMap());
  /**
   * True only while showFlushProgress is joining threads; ProgressMonitorThread reads it to know
   * when to stop polling.
   */
  private boolean finalizing = false;

  /**
   * True when the calling thread is a flush thread that another flushComposite call is waiting
   * for.
   */
  public boolean isCurrentThreadWaiting()
  {
    return activeThreads.contains(Thread.currentThread());
  }

  /**
   * Counts only when called on a thread that has an entry, i.e. a flush thread whose bookkeeping
   * has not been cleared; any other caller changes nothing.
   */
  public void incrementProgress()
  {
    Integer prog = (Integer) threadProgress.get(Thread.currentThread());
    if (prog != null)
    {
      threadProgress.put(Thread.currentThread(), new Integer(prog.intValue() + 1));
    }
  }

  public void flushComposite(final CompositeEditor composite) throws Exception
  {
    final TemplatePanel2 template = composite.getComposite();
    // Waits for an earlier flush of the same template; join is retried after an interrupt so the
    // loop leaves only once that thread is dead.
    Thread t = (Thread) threadsByCompositeId.get(template.getTemplateId());
    if (t != null)
    {
      activeThreads.add(t);
      while (t.isAlive())
      {
        try
        {
          t.join();
        } catch (InterruptedException ignore)
        {
        }
      }
      // Clears the old thread's bookkeeping; its map entry by template id is replaced further
      // down.
      activeThreads.remove(t);
      threadWeights.remove(t);
      threadProgress.remove(t);
    }
    //make sure every image area has a mask file
    Iterator layers = template.getLayers().iterator();
    while (layers.hasNext())
    {
      ImageLayer layer = (ImageLayer) layers.next();
      ArrayList areas = layer.getImageAreas();
      for (int i = 0; i < areas.size(); i++)
      {
        AlbumImage imageArea = (AlbumImage) areas.get(i);
        if (imageArea.getMaskFile() == null)
        {
          imageArea.createTempMaskFile();
        }
      }
    }
    template.markModified();
    // The background thread works on a separate template object built from the first
    // DigitalTemplate element of the template file, not on the one being edited.
    final TemplatePanel2 newTemplate = TemplatePanel2.fromElement((Element) XmlUtils.parseFile(template.getTemplateFile()).getElementsByTagName("DigitalTemplate").item(0), composite, true);
    newTemplate.setDirectory(template.getDirectory());
    Thread flushThread = new Thread()
    {
      public void run()
      {
        // Failures are only reported to the user, since no caller receives this thread's result;
        // dispose runs after a normal return or either caught failure.
        try
        {
          composite.saveLayerContent(newTemplate);
        } catch (Exception ex)
        {
          ex.printStackTrace();
          String error = "<html>There was an error trying to update this composite's "
                + "<p>high-resolution image. Please note that the composite information " + " <p>was saved successfully, so you should not loose any of <p>" + "your modifications, but an order of this composite may not <p>print correctly at"
                + " the lab. Please try to close " + ImageMain.appName + ", <p>" + "re-open this composite image, and then save it again. If <p>"
                + "this continues to be a problem, please report the following <p>" + "error to Acme Photo: <p><p>" + ex.toString();
          SwingUtils.showMessageSync(composite, error, "Error Updating High-Resolution Image", JOptionPane.WARNING_MESSAGE);
        } catch (OutOfMemoryError err)
        {
          err.printStackTrace();
          composite.reportMemoryError(true);
        }
        newTemplate.dispose();
      }
    };

    threadsByCompositeId.put(template.getTemplateId(), flushThread);
    // Example: two running flushes with 3 and 2 masked layers give a progress-bar maximum of 5 in
    // showFlushProgress.
    threadWeights.put(flushThread, new Integer(composite.countMaskedLayers(newTemplate)));
    threadProgress.put(flushThread, new Integer(0));
    // Minimum priority lets interactive threads run ahead of the background save.
    flushThread.setPriority(Thread.MIN_PRIORITY);
    flushThread.start();
  }

  /**
   * Waits only for threads alive at the moment of the call; flushes started later are not
   * included.
   */
  public void joinAll()
  {
    List running = runningThreads();
    joinThreads(running);
  }

  public void showFlushProgress(Frame owner)
  {
    List running = runningThreads();
    int totalWeight = 0;
    for (Iterator it = running.iterator(); it.hasNext();)
    {
      Thread t = (Thread) it.next();
      Integer weight = (Integer) threadWeights.get(t);
      if (weight != null)
      {
        totalWeight += weight.intValue();
      }
    }
    // Modal dialog with closing disabled; it is shown from the monitor thread so this method can
    // go on joining.
    final JDialog dialog = new JDialog(owner);
    final JProgressBar progress = new JProgressBar(0, totalWeight);
    dialog.getContentPane().add(progress);
    dialog.setTitle("Finalizing Composites");
    dialog.setModal(true);
    dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    progress.setValue(0);

    dialog.setSize(250, 50);
    dialog.setResizable(false);
    dialog.setLocationRelativeTo(owner);
    Thread dialogThread = null;
    // With nothing running no dialog is shown. The flag is cleared under the monitor thread's own
    // lock, the same one it reads under, so after all joins the monitor leaves its loop and
    // disposes the dialog.
    if (running.size() > 0)
    {
      finalizing = true;
      dialogThread = new ProgressMonitorThread(this, running, progress, dialog);
      dialogThread.start();
      joinThreads(running);
      synchronized (dialogThread)
      {
        finalizing = false;
      }
    }
  }

  /**
   * Snapshot of live threads, at most one per template id because the map keeps only the latest.
   */
  private List runningThreads()
  {
    List running = new ArrayList();
    Iterator ids = threadsByCompositeId.keySet().iterator();
    while (ids.hasNext())
    {
      Object id = ids.next();
      Thread t = (Thread) threadsByCompositeId.get(id);
      if (t.isAlive())
      {
        running.add(t);
      }
    }
    return running;
  }

  /**
   * Interrupts are printed and the join retried, so this returns only after every listed thread
   * has died.
   */
  private void joinThreads(List running)
  {
    for (int i = 0; i < running.size(); i++)
    {
      Thread t = (Thread) running.get(i);
      while (t.isAlive())
      {
        try
        {
          t.join();
        } catch (InterruptedException ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }

  static boolean isFinalizing(CompositeFinalizer finalizer)
  {
    return finalizer.finalizing;
  }

  /**
   * Gives the monitor thread the live synchronized map itself, so it sees counts as flush threads
   * update them.
   */
  static Map getThreadProgress(CompositeFinalizer finalizer)
  {
    return finalizer.threadProgress;
  }
}
