package com.torberel.utils;

import javax.swing.SwingUtilities;

/**
 * Runs a job on its own thread and then calls done() on the event dispatch thread. The thread is
 * created in the constructor but starts only when execute() is called.
 */
public class SwingWorkers
{
    /** A class to do long-running jobs outside of the Java Swing event loop.
     * This class lets the programmer perform a long-running task in a background thread,
     *  then call back into the Swing loop through done() to handle the results. */
    public static abstract class SwingWorker
    {
	private Object result;
	private Thread worker;

	protected synchronized Object getResult()
	{
	    return result;
	}
	
	private synchronized void setResult(Object result)
	{
	    this.result = result;
	}

	/** Return the result of the background operation. */
	public abstract Object doInBackground();

	/** Called on the event dispatch thread after doInBackground has returned its result.
	 * The implementor should override done() to update the GUI
	 * with the result of the background operation. */
	public void done()
	{
	}

	/** Kill this SwingWorker's running background thread.
	 * This currently implemented simply by interupting the running thread. */
	public void cancel()
	{
	    Thread worker = threadVar.getThread();
	    if(worker != null)
		worker.interrupt();
	    threadVar.clear();
	}

        /* Return the value returned from the background operation.
	 * blocks and interruptable */
	public Object get()
	{
	    // Re-reads the thread after each join. Once the worker has cleared it, the stored result
	    // is returned. If the waiting thread is interrupted, its interrupt flag is set again and
	    // null is returned.
	    while (true)
	    {
		Thread t = threadVar.getThread();
		if (t == null)
		    return getResult();
		try
		{
		    t.join();
		}
		catch (InterruptedException e)
		{
		    Thread.currentThread().interrupt(); // propagate
		    return null;
		}
	    }
	}

	/** Internal class to manage the SwingWorker's worker thread. */
	private static class ThreadVar
	{
	    private Thread thread;
	    ThreadVar(Thread t)
	    {
		thread = t;
	    }
	    synchronized Thread getThread()
	    {
		return thread;
	    }
	    synchronized void clear()
	    {
		thread = null;
	    }
	}
	
	private ThreadVar threadVar;
	public SwingWorker()
	{
	    final Runnable doneRunnable = new Runnable()
	    {
		    public void run()
		    {
			done();
		    }
		};
	    Runnable doWorkRunnable = new Runnable()
	    {
		    public void run()
		    {
			try
			{
			    SwingWorker.storeResult(SwingWorker.this, doInBackground());
			}
			finally
			{
			    // Cleared in finally, so get() stops waiting even when doInBackground throws.
			    SwingWorker.this.threadVar.clear();
			}
			// Reached only when doInBackground returned normally. If it throws, done() is never
			// scheduled.
			SwingUtilities.invokeLater(doneRunnable);
		    }
		};
	    Thread t = new Thread(doWorkRunnable);
	    threadVar = new ThreadVar(t);
	}
	
	public void execute()
	{
	    // The thread is cleared once the job ends or cancel() runs, so a later call does nothing.
	    Thread t = threadVar.getThread();
	    if (t != null)
		t.start();
	}

	static ThreadVar getThreadVar(SwingWorker worker)
	{
	    return worker.threadVar;
	}
    
	static void storeResult(SwingWorker worker, Object o)
	{
	    worker.setResult(o);
	}
    }
}
