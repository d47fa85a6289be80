package com.torberel.client;

/**
 * One-shot latch. Once signaled it stays signaled, and later start calls return at once.
 */
public class CompletionHook
{
  boolean signaled = false;

  public synchronized void start()
  {
    while (!signaled)
    {
      // Interrupts are swallowed, and waiting resumes until signal is called.
      try { wait(); }
      catch (InterruptedException e) { }
    }
  }
  
  public synchronized void signal()
  {
    signaled = true;
    notifyAll();
  }
}
